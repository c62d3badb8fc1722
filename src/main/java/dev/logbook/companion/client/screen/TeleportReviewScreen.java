/*
 * Runs a two-step, server-checked teleport for the player to the focused evidence event: first a
 * preview request, then a teleport request that carries the token the preview returned. The
 * constructor captures the connection generation and session, and finds the snapshot row whose
 * record has this event's id. method_25426 lays out the panel and sends the first preview.
 * method_25393 polls the engine's uiState entries "teleportPreview" and "teleport", matching them
 * by request id; it copies the token, expiry and landing, and enables or disables the two action
 * buttons. A change of connection generation sends the player to DockedInspectorScreen instead of
 * the parent screen.
 */
package dev.logbook.companion.client.screen;

import co.playcdu.logbook.companion.core.EvidenceText;
import co.playcdu.logbook.companion.core.Models;

import dev.logbook.companion.client.CompanionClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

import org.lwjgl.glfw.GLFW;

public final class TeleportReviewScreen extends CompanionBaseScreen {
  private final class_437 parent;
  private final Map<String, Object> event;
  /**
   * Connection generation at construction; any later mismatch fails valid() and makes method_25393
   * and method_25419 leave for DockedInspectorScreen.
   */
  private final long generation;
  private final String session;
  private final String eventId;
  /**
   * Snapshot record key for eventId, or -1 when no record matched; valid() needs row >= 1, so an
   * unmatched event can never be previewed or sent.
   */
  private final int row;
  /**
   * Id of the sent teleport request; once non-empty, preview() and submit() both refuse to run
   * again on this screen.
   */
  private String requestId = "";
  /**
   * Id of the latest preview request; uiState entries carrying any other id are ignored.
   */
  private String previewId = "";
  private String token = "";
  private String message = "Finding a safe landing near this recorded activity…";
  /**
   * Epoch millis taken from the server's expiresAtMillis; 0 means there is no proposal, which
   * keeps every expiry check off.
   */
  private long expiresAt;
  /**
   * Makes the automatic preview happen only on the first method_25426 call; later calls rebuild
   * the widgets without sending another request.
   */
  private boolean initialPreview;
  private Map<String, Object> landing = Map.of();
  private CompanionTheme.Button travel;
  private CompanionTheme.Button refresh;
  private Readout readout;
  private String reviewBody = "";
  /**
   * Last review text pushed to the readout and tooltip, so they are reset only when the text
   * changes.
   */
  private String announcedReview = "";
  private int x;
  private int y;
  private int w;
  private int h;
  private int scroll;
  /**
   * Wrapped body lines, drawn 11 pixels apart in the scroll area.
   */
  private List<class_5481> lines = List.of();

  /**
   * Widget over the scroll area whose press action does nothing; it carries the review as its
   * message and tooltip, and draws only a gold border when method_25370 is true.
   */
  private final class Readout extends class_4185 {
    Readout(int x, int y, int w, int h, String body) {
      super(
          x,
          y,
          w,
          h,
          class_2561.method_43470(
              body + " Page Up and Page Down scroll the destination review."),
          button -> {},
          field_40754);
      method_47400(
          class_7919.method_47407(
              class_2561.method_43470(
                  "Page Up / Page Down or mouse wheel to read the full destination review.")));
    }

    public void method_48579(class_332 graphics, int mouseX, int mouseY, float deltaTicks) {
      paint(graphics);
    }

    public void renderWidget(class_332 graphics, int mouseX, int mouseY, float deltaTicks) {
      paint(graphics);
    }

    private void paint(class_332 graphics) {
      if (method_25370()) {
        CompanionTheme.border(
            graphics,
            method_46426(),
            method_46427(),
            method_25368(),
            method_25364(),
            CompanionTheme.GOLD);
      }
    }
  }

  public TeleportReviewScreen(class_437 parent) {
    super(class_2561.method_43470("Teleport to recorded evidence"));
    this.parent = parent;
    var engine = CompanionClient.engine();
    generation = engine.connectionGeneration();
    event = CompanionClient.focusedEvidence();
    eventId = Models.string(event, "event_id");
    var snapshot = engine.state().snapshot();
    session = snapshot == null ? "" : snapshot.session();
    // Linear search through the records; the first record with a matching eventId wins.
    int found = -1;
    if (snapshot != null)
      for (var record : snapshot.records().entrySet())
        if (record.getValue().eventId().equals(eventId)) {
          found = record.getKey();
          break;
        }
    row = found;
  }

  protected void method_25426() {
    // Panel is at most 430 by 330 and otherwise the screen size minus 24, centred; a 300-wide
    // screen gives w = 276 and x = 12.
    w = Math.min(430, field_22789 - 24);
    h = Math.min(330, field_22790 - 24);
    x = (field_22789 - w) / 2;
    y = (field_22790 - h) / 2;
    List<class_5481> prepared = new ArrayList<>();
    String body = "Recorded activity: " + EvidenceText.location(event) + "\n" + EvidenceText.summary(event)
        + "\nServer: " + Models.string(event, "server_id")
        + "\nDimension: " + Models.string(event, "dimension")
        + "\nLocation kind: " + EvidenceText.locationKind(event)
        + "\nUTC: " + EvidenceText.utc(event)
        + "\n\nOnly your player moves, to the server-proposed landing shown above. No movement occurs while finding a landing."
        + "\nThe server checks already loaded terrain nearby, then rechecks the exact reviewed landing on confirmation."
        + " Refreshing an expired proposal requires a new review.";
    // The -1 limit keeps empty pieces, such as the one between "\n\n", and each becomes " " so the
    // blank line still takes a wrapped row.
    for (String line : body.split("\n", -1))
      prepared.addAll(field_22793.method_1728(class_2561.method_43470(line.isEmpty() ? " " : line),
          w - 28));
    lines = List.copyOf(prepared);
    // Three equal buttons at x+12, x+16+bw and x+20+2bw; with w = 430, bw = 132 and the last
    // button ends at x+416.
    int bw = (w - 32) / 3;
    method_37063(new CompanionTheme.Button(x + 12, y + h - 32, bw, 20, "Back", false,
        this::method_25419));
    refresh = method_37063(new CompanionTheme.Button(x + 16 + bw, y + h - 32, bw, 20, "Find landing",
        false, this::preview));
    reviewBody = body;
    readout = method_37063(new Readout(x + 10, y + 86, w - 20, h - 155, body));
    travel = method_37063(new CompanionTheme.Button(x + 20 + bw * 2, y + h - 32, bw, 20,
        "Teleport me", true, this::submit));
    if (!initialPreview) {
      initialPreview = true;
      preview();
    }
    // Syncs button states and the readout right away instead of waiting for the first tick. The new
    // readout and travel button have no review text yet, so the last one is forgotten.
    announcedReview = "";
    method_25393();
  }

  private boolean valid() {
    var engine = CompanionClient.engine();
    var snap = engine.state().snapshot();
    // The row is rechecked against eventId because the snapshot can replace records while the
    // screen is open.
    return engine.connectionGeneration() == generation && engine.feature("teleport")
        && engine.feature("teleport_preview") && snap != null && session.equals(snap.session())
        && row >= 1
        && snap.records().containsKey(row)
        && snap.records().get(row).eventId().equals(eventId)
        && EvidenceText.hasKnownLocation(event);
  }

  private void submit() {
    // Sending needs an unexpired token from a ready preview and no earlier teleport request.
    if (!valid() || !requestId.isEmpty() || token.isEmpty() || System.currentTimeMillis() >= expiresAt) return;
    var result = CompanionClient.engine().request("teleport", Map.of(
        "session", session, "row", row, "token", token));
    message = result.message();
    if (result.sent()) {
      requestId = result.requestId();
      // Clearing the token keeps a second submit from reusing it.
      token = "";
      message = "Travel requested. Waiting for the server result…";
    }
    method_25393();
  }

  private void preview() {
    if (!valid() || !requestId.isEmpty()) return;
    // Old proposal state is dropped before asking again, so a stale token can't be sent while the
    // new preview is pending.
    previewId = "";
    token = "";
    landing = Map.of();
    expiresAt = 0;
    var result = CompanionClient.engine().request("teleport_preview", Map.of(
        "session", session, "row", row));
    message = result.message();
    if (result.sent()) {
      previewId = result.requestId();
      message = "Finding a safe loaded landing near the recorded activity…";
    }
  }

  public void method_25393() {
    // Before the first method_25426 there are no widgets to update.
    if (travel == null) return;
    if (generation != CompanionClient.engine().connectionGeneration()) {
      field_22787.method_1507(new DockedInspectorScreen());
      return;
    }
    boolean current = valid();
    if (!current) {
      previewId = "";
      token = "";
      landing = Map.of();
      expiresAt = 0;
      message = "Destination unavailable: the snapshot, connection or permission changed.";
    }
    Object rawPreview = CompanionClient.engine().uiState().get("teleportPreview");
    String previewState = "";
    // A preview entry counts only while valid and only if its id is the one this screen sent.
    if (current && !previewId.isEmpty() && rawPreview instanceof Map<?, ?> pv
        && previewId.equals(pv.get("id"))) {
      previewState = String.valueOf(pv.get("state"));
      // After travel is requested, preview messages no longer overwrite the server's teleport
      // result.
      if (requestId.isEmpty()) {
        if (pv.get("message") instanceof String s) message = s;
        // A proposal is accepted only if token and expiresAtMillis are present with the right
        // types.
        if (previewState.equals("ready") && pv.get("token") instanceof String t
            && pv.get("expiresAtMillis") instanceof Number expiry) {
          token = t;
          expiresAt = expiry.longValue();
          Map<String, Object> shown = new LinkedHashMap<>();
          // Copies just the keys present among dimension and x, y, z, for display.
          for (String key : List.of("dimension", "x", "y", "z"))
            if (pv.containsKey(key)) shown.put(key, pv.get(key));
          landing = Map.copyOf(shown);
        }
      }
    }
    // The expiresAt > 0 check stops the no-proposal value 0 from counting as expired.
    boolean expired = expiresAt > 0 && System.currentTimeMillis() >= expiresAt;
    if (requestId.isEmpty() && (!previewState.equals("ready") || expired)) token = "";
    if (expired && requestId.isEmpty())
      message = "Landing proposal expired. Find a fresh landing and review it before travelling.";
    travel.field_22763 = requestId.isEmpty() && current && previewState.equals("ready")
        && !token.isEmpty() && !expired;
    // Refresh stays enabled when previewState is empty, such as after an id mismatch.
    refresh.field_22763 = requestId.isEmpty() && valid() && !previewState.equals("pending");
    Object rawResult = CompanionClient.engine().uiState().get("teleport");
    // The teleport result message is shown only for this screen's own request id.
    if (!requestId.isEmpty() && rawResult instanceof Map<?, ?> r
        && requestId.equals(r.get("id")) && r.get("message") instanceof String s)
      message = s;
    String destination = landing.isEmpty()
        ? "No proposed landing. "
        : "Proposed landing: " + EvidenceText.location(landing) + ". Dimension: "
            + Models.string(landing, "dimension") + ". ";
    String expiry = expired && requestId.isEmpty()
        ? "Proposal expired. "
        : travel.field_22763 ? "Approval expires shortly; review and confirm before travelling. " : "";
    String review = destination + expiry + message;
    if (!review.equals(announcedReview)) {
      announcedReview = review;
      readout.method_25355(class_2561.method_43470(
          review + " " + reviewBody + " Page Up and Page Down scroll the destination review."));
      travel.method_47400(class_7919.method_47407(class_2561.method_43470(review)));
    }
  }

  @Override
  protected void renderCompanion(class_332 g, int mouseX, int mouseY, float delta) {
    CompanionTheme.box(g, x, y, w, h, 0xF7101E29);
    CompanionTheme.border(g, x, y, w, h, CompanionTheme.GOLD);
    CompanionTheme.text(g, "LOGBOOK / TRAVEL REVIEW", x + 12, y + 12, CompanionTheme.GOLD);
    CompanionTheme.box(g, x + 10, y + 31, w - 20, 47, CompanionTheme.RAISED);
    CompanionTheme.text(g, CompanionTheme.fit(
        landing.isEmpty() ? "PROPOSED LANDING / awaiting server"
            : "LANDING / " + EvidenceText.location(landing),
        w - 40), x + 20, y + 39, CompanionTheme.TEAL);
    CompanionTheme.text(g, CompanionTheme.fit(
        landing.isEmpty() ? "Preview makes no movement" : Models.string(landing, "dimension"),
        w - 40), x + 20, y + 52, CompanionTheme.TEXT);
    String review = !requestId.isEmpty()
        ? "Travel submitted / server result below"
        : expiresAt > 0
            ? "Review expires in "
                + Math.max(0, (expiresAt - System.currentTimeMillis() + 999) / 1000) + "s"
            : "The server will propose an exact destination";
    CompanionTheme.text(g, CompanionTheme.fit(review, w - 40), x + 20, y + 65, CompanionTheme.MUTED);
    // Clips the body lines to the scroll area, which stops 69 pixels above the bottom to leave
    // room for the message and buttons.
    g.method_44379(x + 10, y + 86, x + w - 10, y + h - 69);
    // Clamps scroll each frame, since the key and wheel handlers only bound it below; 30 lines
    // with h = 330 allow at most 330 - 170 = 160.
    scroll = Math.max(0, Math.min(scroll, Math.max(0, lines.size() * 11 - (h - 160))));
    int start = scroll / 11;
    // Draws only the visible lines plus two more, so partly shown lines at the edges still appear.
    int end = Math.min(lines.size(), start + ((h - 155) / 11) + 2);
    for (int i = start; i < end; i++)
      g.method_51430(field_22793, lines.get(i), x + 14, y + 89 + i * 11 - scroll, CompanionTheme.MUTED,
          false);
    g.method_44380();
    List<class_5481> rendered = field_22793.method_1728(class_2561.method_43470(message), w - 28);
    // Only the first two wrapped lines of the message fit above the buttons.
    for (int i = 0; i < Math.min(2, rendered.size()); i++)
      g.method_51430(field_22793, rendered.get(i), x + 14, y + h - 63 + i * 11, CompanionTheme.TEAL, false);
    renderChildren(g, mouseX, mouseY, delta);
  }

  public boolean method_25401(double mouseX, double mouseY, double amount) {
    // 22 pixels per wheel unit; a positive amount scrolls back up.
    scroll = Math.max(0, scroll - (int) (amount * 22));
    return true;
  }

  public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount,
      double verticalAmount) {
    // The vertical amount alone drives scrolling.
    return method_25401(mouseX, mouseY, verticalAmount);
  }

  @Override
  public boolean method_25404(int keyCode, int scanCode, int modifiers) {
    if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
      // 66 pixels is six 11-pixel lines.
      scroll += 66;
      return true;
    }
    if (keyCode == GLFW.GLFW_KEY_PAGE_UP) {
      scroll = Math.max(0, scroll - 66);
      return true;
    }
    return super.method_25404(keyCode, scanCode, modifiers);
  }

  @Override
  public void method_25419() {
    field_22787.method_1507(generation == CompanionClient.engine().connectionGeneration()
        ? parent
        : new DockedInspectorScreen());
  }

  public boolean method_25421() {
    return false;
  }
}
