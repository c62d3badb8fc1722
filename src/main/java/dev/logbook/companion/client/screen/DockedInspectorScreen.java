/*
 * Builds a side dock over the game world for investigating received evidence: searching around the
 * player, listing events, summarising actors, mapping positions, reading one event and driving an
 * area rewind job. Init reads the engine's UI state, sizes the dock against the right edge, adds
 * the header and tab buttons, then the current tab's widgets. Tick polls the engine again,
 * discards per-connection state when the connection generation moves, reprocesses rows when a new
 * events list arrives, and re-evaluates every gated button's enabled state and tooltip. Render
 * draws each tab's text from the same state. The query string, the selection pair (index plus
 * event ID), the shared scroll offset and the row-derived caches in prepareLocalViews link all
 * five tabs.
 */
package dev.logbook.companion.client.screen;

import co.playcdu.logbook.companion.core.ClientEngine;
import co.playcdu.logbook.companion.core.EvidenceText;
import co.playcdu.logbook.companion.core.InvestigationScope;
import co.playcdu.logbook.companion.core.Models;
import co.playcdu.logbook.companion.core.RewindEvidence;

import dev.logbook.companion.client.CompanionClient;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

import org.lwjgl.glfw.GLFW;

/** In-world docked inspector: one-click Nearby, actor summary, map, detail, and guarded Rewind. */
public final class DockedInspectorScreen extends CompanionBaseScreen {
  /**
   * Radius choices in blocks, cycled by radiusIndex. searchPlayerNearby only changes the index
   * when the requested radius matches one entry exactly, so a request for 20 keeps index 0 (8
   * blocks).
   */
  private static final int[] RADII = {8, 16, 32, 64};
  /**
   * Relative time choices cycled by rangeIndex. The default index 2 selects "24h", which matches
   * the initial query's since=24h.
   */
  private static final String[] RANGES = {"30m", "2h", "24h", "7d"};

  /**
   * Latest engine UI state, replaced on every init and tick. Reads go through str, num, bool and
   * map, so a missing or mistyped key gives "", 0, false or an empty map instead of an exception.
   */
  private Map<String, Object> view = Map.of();
  private List<Map<String, Object>> events = List.of();
  /**
   * Actor summaries, map points and list rows are all derived from events by prepareLocalViews.
   * They are rebuilt only when a new events list arrives or when the dock width changes.
   */
  private List<ActorGroup> actorGroups = List.of();
  private List<EvidenceMap.Point> mapPoints = List.of();
  private List<DockRow> dockRows = List.of();
  /**
   * Width the cached rows were fitted to. Row text is truncated to w - 32, so init rebuilds the
   * caches whenever a resize changes w.
   */
  private int preparedWidth;
  private EvidenceMap.Point hoveredPoint;
  /**
   * Shown on the Nearby and Detail tabs. prepareLocalViews rewrites it from the snapshot's
   * filters, never from the local query.
   */
  private String scopeCaption = "Scope: no server snapshot yet";
  private InvestigationStatusLine scopeLine;
  private RewindStatusLine rewindStatusLine;
  /**
   * One entry per button made through button(). The list is cleared on every init and re-evaluated
   * on every tick, so it only ever holds widgets of the current layout.
   */
  private final List<Gate> gates = new ArrayList<>();
  /**
   * Dock rectangle, recomputed on each init from the screen size. Outside clicks, layout and every
   * paint offset are measured from it.
   */
  private int x;
  private int y;
  private int w;
  private int h;
  /**
   * Tab index as dispatched in init and render: 0 Nearby, 1 Who, 2 Map, 3 Detail, anything else
   * Rewind (4 in practice).
   */
  private int tab;
  /**
   * One pixel offset shared by all tabs. Each painter clamps it to its own content height, so a
   * value left over from a taller tab is pulled back on the next frame.
   */
  private int scroll;
  /**
   * Paired with selectedId. selected() only returns a row when the row at this index still carries
   * that ID, so an index that has gone stale after new rows arrive reads as no selection.
   */
  private int selection = -1;
  /**
   * List area geometry set by whichever tab builder ran last. The render, map hit-test and scroll
   * clamps all read it.
   */
  private int listY;
  private int listH;
  /**
   * Space-separated key=value terms, for example "since=2h player=p1". The constructor replaces
   * the default with the snapshot's filters when they are not blank.
   */
  private String query = "since=24h";
  /**
   * Tab 4 validates this string and Ctrl+Enter submits it as a rewind preview.
   */
  private String rewindQuery = "since=24h";
  private String selectedId = "";
  private String session = "";
  /**
   * Availability value seen at the last init. When tick sees a different value it rebuilds, so the
   * layout switches between the access-check view and the tabs.
   */
  private String availability = "";
  private String message = "";
  /**
   * Query string that the cached validation belongs to. validate() revalidates whenever the string
   * it would check differs from this one.
   */
  private String lastValidated = "";
  /**
   * -1 until the first init records the connection the dock opened on; after that only tick moves
   * it, so a reconnect while a child screen is open is still seen on return.
   */
  private long generation = -1L;
  /**
   * Stamped when QuickFilters applies new filters. search() waits 500 ms after this before
   * sending.
   */
  private long lastEdit;
  /**
   * Time of the last search sent. nearbySearch and search() refuse another search within 1 000 ms
   * of it.
   */
  private long lastSearch;
  private class_342 queryField;
  /**
   * Cached validation result. It is nulled wherever the checked query or the nearby radius may
   * have changed, and after each submission, which forces a fresh engine check.
   */
  private Models.Validation validation;
  /**
   * Layout built for detailEvent. renderDetail compares event objects by identity, so any new map
   * object, even one with equal content, causes a rebuild.
   */
  private EvidenceDetailLayout detail;
  private boolean technicalDetails;
  private Map<String, Object> detailEvent;
  /**
   * Identity of the last events object taken from view. Tick compares with != rather than equals,
   * so only a new list object triggers reprocessing.
   */
  private Object previousRows;
  private DockList list;
  private int radiusIndex = 0;
  private int rangeIndex = 2;
  /**
   * Highlighted row in the Who list. prepareLocalViews clamps it after every regrouping.
   */
  private int actorIndex;

  public DockedInspectorScreen() {
    super(class_2561.method_43470("Logbook in-world inspector"));
    // Seeds the query from the current snapshot so a reopened dock shows the last server scope.
    // With no snapshot, or blank filters, the default since=24h stays.
    Models.Snapshot snapshot = CompanionClient.engine().state().snapshot();
    if (snapshot != null && !Models.string(snapshot.header(), "filters").isBlank()) {
      query = Models.string(snapshot.header(), "filters");
    }
  }
  /** Creates a dock that opens on the detail tab. */
  public static DockedInspectorScreen focusedDetail() {
    DockedInspectorScreen screen = new DockedInspectorScreen();
    // Set before the screen is shown, so the first init already builds the detail tab's widgets.
    screen.tab = 3;
    return screen;
  }

  /** Opens the dock and runs a nearby search for one player. */
  public static void searchPlayerNearby(String player, int radius, String since) {
    DockedInspectorScreen screen = new DockedInspectorScreen();
    // Replaces the whole query, so filters from an earlier scope are not carried into this search.
    screen.query = "source=local since=" + since + " player=" + player;
    // If no entry matches, radiusIndex keeps 0 and rangeIndex keeps 2. The since value is written
    // into the query either way, and nearbyQuery does not override it.
    for (int i = 0; i < RADII.length; i++) if (RADII[i] == radius) screen.radiusIndex = i;
    for (int i = 0; i < RANGES.length; i++) if (RANGES[i].equals(since)) screen.rangeIndex = i;
    // The screen is opened before the search so it has been sized and initialised by the time
    // nearbySearch calls rebuild.
    class_310.method_1551().method_1507(screen);
    screen.nearbySearch();
  }

  public static void openPlayerSearchFilters() {
    DockedInspectorScreen screen = new DockedInspectorScreen();
    // Opens the dock first and then the filter screen with the dock as its parent, so backing out
    // of the filters lands on an initialised dock.
    class_310.method_1551().method_1507(screen);
    class_310.method_1551().method_1507(new SearchScopeScreen(screen, screen.query));
  }

  private ClientEngine engine() {
    return CompanionClient.engine();
  }

  @Override
  protected void method_25426() {
    view = engine().uiState();
    availability = str(view, "availability");
    // Only the first init records a generation. Later inits keep the recorded value, so tick can
    // still notice a reconnect that happened while a child screen was open.
    if (generation == -1L) generation = engine().connectionGeneration();
    // Widget references from the previous layout are dropped. Tick then updates only live widgets,
    // and on the not-ready path these stay null.
    gates.clear();
    list = null;
    scopeLine = null;
    rewindStatusLine = null;
    // The dock is 42% of the screen width, clamped to 208..326, and right-aligned with a 10 px
    // margin. For example, a 640-wide screen gives w=268 and x=362.
    w = Math.min(326, Math.max(208, (int) (field_22789 * .42)));
    x = field_22789 - w - 10;
    y = 10;
    h = field_22790 - 20;
    if (preparedWidth != w) prepareLocalViews();
    method_37063(new CompanionTheme.Button(x + w - 145, y + 7, 43, 18, "Area", false, () -> AreaSelectionScreen.open(this)));
    // Expand opens CompanionScreen(1) from the Rewind tab, the same screen Review plan opens. From
    // any other tab it opens a screen built from the current query.
    method_37063(new CompanionTheme.Button(
        x + w - 97,
        y + 7,
        63,
        18,
        "Expand",
        false,
        () ->
            field_22787.method_1507(
                tab == 4 ? new CompanionScreen(1) : CompanionScreen.fromQuery(query))));
    method_37063(
        new CompanionTheme.Button(x + w - 29, y + 7, 20, 18, "X", false, this::method_25419));
    // Five equal tab widths with 3 px gaps. Below 280 px of dock width the shorter labels are used
    // so they fit.
    int tw = (w - 28) / 5;
    String[] tabs =
        w >= 280
            ? new String[] {"Nearby", "Who", "Map", "Detail", "Rewind"}
            : new String[] {"Near", "Who", "Map", "Info", "Job"};
    for (int i = 0; i < tabs.length; i++) {
      // Copies the loop index into an effectively final local so each tab button's lambda captures
      // its own value.
      int selected = i;
      method_37063(
          new CompanionTheme.Button(
              x + 8 + i * (tw + 3),
              y + 32,
              tw,
              18,
              tabs[i],
              tab == i,
              () -> {
                tab = selected;
                scroll = 0;
                rebuild();
              }));
    }
    // Until the engine reports READY, only the access check is shown. No gated buttons are
    // created, so the gates list stays empty and tick has nothing to enable.
    if (!ready()) {
      method_37063(
          new CompanionTheme.Button(
              x + 12, y + 111, w - 24, 22, "Check server access", true, () -> result(engine().hello())));
      return;
    }
    if (tab == 0) investigation();
    else if (tab == 1) actorView();
    else if (tab == 2) mapView();
    else if (tab == 3) details();
    else initRewindControls();
  }

  private void rebuild() {
    method_37067();
    method_25426();
  }

  private void investigation() {
    // Three columns share the inner width, separated by 4 px steps in the x offsets.
    int bw = (w - 28) / 3;
    method_37063(
        new CompanionTheme.Button(
            x + 10,
            y + 58,
            bw,
            19,
            RADII[radiusIndex] + " blocks",
            false,
            () -> {
              // Cycles 8→16→32→64→8 without touching the query. The radius only enters at
              // nearbyQuery time, which is why the cached validation of the nearby-expanded query
              // is cleared here.
              radiusIndex = (radiusIndex + 1) % RADII.length;
              validation = null;
              rebuild();
            }));
    method_37063(
        new CompanionTheme.Button(
            x + 14 + bw,
            y + 58,
            bw,
            19,
            fallback(filterValue("since"), RANGES[rangeIndex]),
            false,
            () -> {
              // Writes the new range into the query as since=, which overrides any since the query
              // already had.
              rangeIndex = (rangeIndex + 1) % RANGES.length;
              query = mergeQuery(Map.of("since", RANGES[rangeIndex]));
              validation = null;
              rebuild();
            }));
    method_37063(
        new CompanionTheme.Button(
            x + 18 + bw * 2,
            y + 58,
            bw,
            19,
            "Refine…",
            false,
            () -> field_22787.method_1507(new SearchScopeScreen(this, query))));
    button(
        x + 10,
        y + 82,
        bw,
        "Nearby",
        fallback(filterValue("source"), "local") + "_search",
        () -> !CompanionClient.playerLocation().isEmpty() && validate().valid(),
        this::nearbySearch,
        "Find who did what around you. Uses the selected radius, time and current dimension; no exact block is required. Invalid filters are explained below.",
        true);
    button(
        x + 14 + bw,
        y + 82,
        bw,
        "Look",
        "inspect",
        () -> true,
        () -> result(engine().request("inspect", Map.of())),
        "Inspect the block under your crosshair when you do know the position. Uses the server's six-block raycast.",
        false);
    button(
        x + 18 + bw * 2,
        y + 82,
        bw,
        "Stop",
        "cancel",
        () -> bool(view, "pending") || !snapshot().isEmpty(),
        () -> cancel(false),
        "Cancel the investigation, including pending combined central work.",
        false);
    listY = y + 130;
    // The list keeps at least 14 px of height on short screens.
    listH = Math.max(14, h - 181);
    scopeLine = method_37063(new InvestigationStatusLine(x + 9, y + 105, w - 18, 23));
    // Updated right away so the first frame shows current state instead of waiting for the next
    // tick.
    scopeLine.update(view);
    list = method_37063(new DockList(x + 8, listY, w - 16, listH));
    button(
        x + 10,
        y + h - 36,
        34,
        "<",
        "page",
        () -> num(snapshot(), "page") > 1,
        () -> result(engine().page((int) num(snapshot(), "page") - 1)),
        "Previous server page.",
        false);
    button(
        x + 48,
        y + h - 36,
        34,
        ">",
        "page",
        () -> num(snapshot(), "page") < num(snapshot(), "pages"),
        () -> result(engine().page((int) num(snapshot(), "page") + 1)),
        "Next snapshot page. Lists contain only received rows.",
        false);
    int actionWidth = (w - 102) / 2;
    button(
        x + 88,
        y + h - 36,
        actionWidth,
        "Detail",
        null,
        () -> selected() != null,
        () -> {
          tab = 3;
          scroll = 0;
          rebuild();
        },
        "Read the selected event. Enter also opens its detail.",
        false);
    button(
        x + 92 + actionWidth,
        y + h - 36,
        actionWidth,
        "Rollback",
        "rewind_preview",
        () -> !snapshot().isEmpty() && !bool(view, "pending") && !bool(view, "oldRows"),
        () ->
            field_22787.method_1507(
                new SearchRollbackScreen(this, str(snapshot(), "filters"))),
        "Preview rollback from this search area and filters.",
        false);
  }

  private void actorView() {
    scopeLine = method_37063(new InvestigationStatusLine(x + 9, y + 57, w - 18, 28));
    scopeLine.update(view);
    listY = y + 88;
    listH = Math.max(20, h - 139);
    method_37063(new ActorList(x + 9, listY, w - 18, listH));
    // Gated only by source capability. nearbySearch itself refuses when the player location is
    // unknown.
    button(
        x + 10,
        y + h - 36,
        (w - 24) / 2,
        "Nearby",
        fallback(filterValue("source"), "local") + "_search",
        this::sourceSupported,
        this::nearbySearch,
        "Search the selected radius around your current position.",
        true);
    method_37063(
        new CompanionTheme.Button(
            x + 14 + (w - 24) / 2,
            y + h - 36,
            (w - 24) / 2,
            19,
            "Refine…",
            false,
            () -> field_22787.method_1507(new SearchScopeScreen(this, query))));
  }

  private void mapView() {
    scopeLine = method_37063(new InvestigationStatusLine(x + 9, y + 57, w - 18, 15));
    scopeLine.update(view);
    listY = y + 76;
    listH = Math.max(31, h - 122);
    int bw = (w - 28) / 3;
    button(
        x + 10,
        y + h - 36,
        bw,
        "Nearby",
        fallback(filterValue("source"), "local") + "_search",
        this::sourceSupported,
        this::nearbySearch,
        "Search nearby, then map only positions in received evidence.",
        true);
    // Built directly instead of through button(), so it has no Gate and tick never changes its
    // enabled state or tooltip.
    CompanionTheme.Button markers =
        method_37063(
            new CompanionTheme.Button(
                x + 14 + bw,
                y + h - 36,
                bw,
                19,
                CompanionClient.activityMarkersEnabled() ? "World:on" : "World:off",
                CompanionClient.activityMarkersEnabled(),
                () -> {
                  // Flips the client-wide marker flag, then rebuilds so the label and its
                  // highlighted state match the new value.
                  CompanionClient.setActivityMarkersEnabled(
                      !CompanionClient.activityMarkersEnabled());
                  rebuild();
                }));
    markers.method_47400(
        class_7919.method_47407(
            class_2561.method_43470(
                "Show received local activity positions in the world. Current dimension, within 64 blocks, bounded shared marker budget. This does not load chunks or change blocks.")));
    button(
        x + 18 + bw * 2,
        y + h - 36,
        bw,
        "AR tools",
        null,
        () -> true,
        CompanionClient::openArScreen,
        "Open compact in-world activity filters and navigation. These local controls only use received evidence.",
        true);
  }

  private void details() {
    int third = (w - 28) / 3;
    button(
        x + 10,
        y + 58,
        third,
        "Same actor",
        null,
        () -> selected() != null
            && (!str(selected(), "actor_id").isBlank() || !str(selected(), "actor_name").isBlank()),
        this::actorSearch,
        "Start a new search for this exact actor ID, preferring UUID over name. Retains the other visible query filters.",
        false);
    button(
        x + 14 + third,
        y + 58,
        third,
        "This area",
        null,
        () -> selected() != null && EvidenceText.hasKnownLocation(selected()),
        this::areaSearch,
        "Search an inclusive one-block cube at this recorded location and dimension. Check location kind; a machine or actor position may differ from the changed target.",
        false);
    // Tick enables this button only when the server advertises both teleport and teleport_preview.
    button(
        x + 18 + third * 2,
        y + 58,
        third,
        "Teleport",
        "teleport",
        () -> selected() != null,
        () -> {
          CompanionClient.setFocusedEvidence(selected());
          CompanionClient.reviewTeleport();
        },
        "Review a server-proposed safe landing near this evidence. No movement occurs until you confirm that landing.",
        false);
    scopeLine = method_37063(new InvestigationStatusLine(x + 9, y + 80, w - 18, 14));
    scopeLine.update(view);
    listY = y + 100;
    // Detail text takes everything between the scope line and the bottom button row; unlike the
    // other tabs this height is not clamped.
    listH = h - 151;
    int bw = (w - 28) / 3;
    button(
        x + 10,
        y + h - 43,
        bw,
        "Copy ID",
        null,
        () -> selected() != null,
        () -> {
          // Puts the stored event_id string on the clipboard.
          field_22787.field_1774.method_1455(str(selected(), "event_id"));
          message = "Event ID copied locally.";
        },
        "Copy the exact stored event ID as plain text.",
        false);
    button(
        x + 14 + bw,
        y + h - 43,
        bw,
        "Location",
        null,
        () -> selected() != null,
        () -> {
          Map<String, Object> e = selected();
          // Joins the stored values as received, for example "12.5, 64, -3 · " followed by the
          // dimension ID. Nothing is rounded or floored here.
          field_22787.field_1774.method_1455(
              e.get("x") + ", " + e.get("y") + ", " + e.get("z") + " · " + str(e, "dimension"));
          message = "Coordinates copied; no command executed.";
        },
        "Copy stored coordinates and dimension. Location text does not teleport.",
        false);
    button(
        x + 18 + bw * 2,
        y + h - 43,
        bw,
        technicalDetails ? "Summary" : "Technical",
        null,
        () -> selected() != null,
        () -> {
          // Nulling the layout makes renderDetail rebuild it with the other builder on the next
          // frame.
          technicalDetails = !technicalDetails;
          detail = null;
          scroll = 0;
          rebuild();
        },
        "Toggle stored IDs, provenance and metadata.",
        false);
  }

  private void initRewindControls() {
    // Four corner-control columns with 4 px gaps, each blocked by canSelect while a job phase is
    // active.
    int bw = (w - 32) / 4;
    button(
        x + 10,
        y + 58,
        bw,
        "First",
        "selection",
        this::canSelect,
        () -> result(engine().request("selection", Map.of("corner", "first"))),
        "Accept the first corner at the server's raycast target.",
        false);
    button(
        x + 14 + bw,
        y + 58,
        bw,
        "Second",
        "selection",
        this::canSelect,
        () -> result(engine().request("selection", Map.of("corner", "second"))),
        "Accept the second corner at the server's raycast target.",
        false);
    button(
        x + 18 + bw * 2,
        y + 58,
        bw,
        "Wand",
        "wand",
        this::canSelect,
        () -> result(engine().request("wand", Map.of())),
        "Toggle server wand; close this dock to left/right click corners.",
        false);
    button(
        x + 22 + bw * 3,
        y + 58,
        bw,
        "Clear",
        "selection_clear",
        this::canSelect,
        () -> result(engine().request("selection_clear", Map.of())),
        "Clear server selection and wand.",
        false);
    // Below 270 px of height the rows move up and renderRewind leaves out the line with the corner
    // values.
    boolean compact = h < 270;
    int queryY = y + (compact ? 94 : 108);
    button(
        x + 10,
        queryY,
        w - 20,
        "Rewind area…",
        "rewind_preview",
        () -> canSelect() && rewind().get("first") instanceof List && rewind().get("second") instanceof List,
        () -> field_22787.method_1507(new RewindScopeScreen(this, query)),
        "Choose how long back and whose actions, then Go. The selected area is authoritative; preview makes no changes.",
        true);
    rewindStatusLine =
        method_37063(
            new RewindStatusLine(
                field_22793, x + 10, y + (compact ? 140 : 167), w - 20, compact ? 12 : 14));
    rewindStatusLine.update(view);
    listY = y + 198;
    // May be 0 on short docks. renderRewind only draws steps when listH exceeds 22.
    listH = Math.max(0, h - 262);
    button(
        x + 10,
        y + h - 64,
        w - 101,
        "Review plan",
        null,
        () -> !rewind().isEmpty(),
        () -> field_22787.method_1507(new CompanionScreen(1)),
        "Expand the staged review to inspect exact target, latest and current states. Apply always requires explicit review.",
        true);
    button(
        x + w - 86,
        y + h - 64,
        76,
        "Status",
        "rewind_status",
        () -> true,
        () -> result(engine().request("rewind_status", Map.of())),
        "Reconcile lost progress or an uncertain apply. Never replay Apply.",
        false);
    int cw = (w - 28) / 3;
    button(
        x + 10,
        y + h - 39,
        cw,
        "Pause",
        "rewind_pause",
        () -> Set.of("running", "waiting_storage").contains(str(rewind(), "phase")),
        () -> result(engine().request("rewind_pause", Map.of())),
        "Pause further writes; applied blocks remain.",
        false);
    button(
        x + 14 + cw,
        y + h - 39,
        cw,
        "Resume",
        "rewind_resume",
        () -> str(rewind(), "phase").equals("paused"),
        () -> result(engine().request("rewind_resume", Map.of())),
        "Resume paused work in the selected dimension.",
        false);
    button(
        x + 18 + cw * 2,
        y + h - 39,
        cw,
        "Cancel",
        "rewind_cancel",
        () -> !rewind().isEmpty(),
        () -> cancel(true),
        "Stop further work. Already applied changes remain.",
        false);
  }

  /**
   * Every gated button is 19 px tall. A null feature means no server capability is required, only
   * readiness and the allowed check.
   */
  private void button(
      int bx,
      int by,
      int bw,
      String label,
      String feature,
      BooleanSupplier allowed,
      Runnable action,
      String tooltip,
      boolean accent) {
    CompanionTheme.Button b =
        method_37063(new CompanionTheme.Button(bx, by, bw, 19, label, accent, action));
    gates.add(new Gate(b, feature, allowed, tooltip));
  }

  @Override
  public void method_25393() {
    view = engine().uiState();
    // A new connection generation discards the selection, the session token, the detail cache and
    // the rows. This keeps events from an older connection out of view.
    if (engine().connectionGeneration() != generation) {
      selectedId = "";
      selection = -1;
      session = "";
      detail = null;
      detailEvent = null;
      // Resetting to null lets a non-null events object from the new connection compare as new
      // below.
      previousRows = null;
      events = List.of();
      message = "";
      generation = engine().connectionGeneration();
    }
    // Init re-reads availability from the engine, so the rebuild updates the stored value and does
    // not repeat on the next tick.
    if (!availability.equals(str(view, "availability"))) rebuild();
    if (previousRows != view.get("events")) {
      previousRows = view.get("events");
      events = maps(previousRows);
      String token = str(snapshot(), "session");
      // A new search session starts from the top with nothing selected. Within the same session
      // the selected ID is looked for again in the new rows.
      if (!token.equals(session)) {
        session = token;
        selection = -1;
        scroll = 0;
        detail = null;
        detailEvent = null;
      }
      // The index can shift between pages or refreshes. Searching by event ID moves the selection
      // to wherever that event now sits.
      for (int i = 0; i < events.size(); i++)
        if (str(events.get(i), "event_id").equals(selectedId)) {
          selection = i;
          break;
        }
      // When nothing is selected, the client-wide focused evidence is adopted if it appears in the
      // received rows.
      if (selection < 0) {
        String focused = str(CompanionClient.focusedEvidence(), "event_id");
        for (int i = 0; i < events.size(); i++) {
          if (!focused.isBlank() && str(events.get(i), "event_id").equals(focused)) {
            selection = i;
            selectedId = focused;
            break;
          }
        }
      }
      // An index left outside the new rows clears both halves of the selection pair.
      if (selection < 0 || selection >= events.size()) {
        selection = -1;
        selectedId = "";
      }
      prepareLocalViews();
    }
    for (Gate gate : gates) {
      // Capability check: a null feature passes, and teleport additionally needs teleport_preview.
      // For example, with source=central unadvertised, the Nearby tooltip becomes "This server
      // does not advertise central_search."
      boolean supported =
          (gate.feature == null || engine().feature(gate.feature))
              && (!"teleport".equals(gate.feature) || engine().feature("teleport_preview"));
      // Enabled only when the server is READY, the capability is advertised and the button's own
      // condition holds.
      gate.button.field_22763 = ready() && supported && gate.allowed.getAsBoolean();
      gate.button.method_47400(
          class_7919.method_47407(
              class_2561.method_43470(
                  !supported
                      ? "teleport".equals(gate.feature)
                          ? "Server update required: evidence teleport needs destination preview and teleport capabilities."
                          : "This server does not advertise " + gate.feature + "."
                      : gate.tooltip)));
    }
    // The list's accessible label names the selected event or gives navigation hints, and is
    // refreshed every tick.
    if (list != null)
      list.method_25355(
          class_2561.method_43470(
              selected() == null
                  ? "Received evidence. Arrow keys navigate; Enter opens detail."
                  : str(selected(), "actor_name")
                      + ", "
                      + str(selected(), "action")
                      + ", "
                      + str(selected(), "outcome")
                      + ". Enter opens detail."));
    if (rewindStatusLine != null) rewindStatusLine.update(view);
    if (scopeLine != null) scopeLine.update(view);
  }

  @Override
  protected void renderCompanion(class_332 c, int mx, int my, float delta) {
    CompanionTheme.box(c, x, y, w, h, -233957085);
    CompanionTheme.border(c, x, y, w, h, CompanionTheme.LINE);
    c.method_25294(x + 1, y, x + w - 1, y + 2, CompanionTheme.GOLD);
    // Below 260 px of dock width the title drops its prefix.
    CompanionTheme.text(c, w < 260 ? "LOGBOOK" : "L / LOGBOOK", x + 10, y + 12, CompanionTheme.GOLD);
    if (!ready()) {
      CompanionTheme.text(c, "OPTIONAL SERVER ACCESS", x + 12, y + 66, CompanionTheme.WARNING);
      wrap(
          c,
          fallback(
              str(view, "message"),
              "Unavailable or unauthorized. One explicit check negotiates support; ordinary gameplay is unchanged."),
          x + 12,
          y + 84,
          w - 24,
          CompanionTheme.MUTED,
          4);
    } else if (tab == 0) renderInvestigation(c);
    else if (tab == 1) renderActors(c);
    else if (tab == 2) renderMap(c, mx, my);
    else if (tab == 3) renderDetail(c);
    else renderRewind(c);
    CompanionTheme.text(
        c,
        CompanionTheme.fit(
            CompanionClient.WORKSPACE_KEY.method_16007().getString()
                + " / outside click: return to world",
            w - 20),
        x + 10,
        y + h - 13,
        CompanionTheme.MUTED);
    // Child widgets are drawn after the dock's own text, so buttons and lists sit on top of it.
    renderChildren(c, mx, my, delta);
  }

  private void renderInvestigation(class_332 c) {
    // Called each frame but served from the cache unless the checked query string has changed.
    Models.Validation v = validate();
    String state = scopeLine.stateLabel();
    // Shows state, received rows over server total and source, for example "Ready · 12 / 40 ·
    // local".
    String caption =
        state
            + " · "
            + events.size()
            + " / "
            + num(snapshot(), "total")
            + " · "
            + str(snapshot(), "source");
    CompanionTheme.text(
        c,
        CompanionTheme.fit(caption, w - 21),
        x + 10,
        y + 108,
        scopeLine.problem() ? CompanionTheme.ERROR : bool(snapshot(), "partial") ? CompanionTheme.WARNING : CompanionTheme.TEAL);
    // Only one message fits on this line: validation errors first, then a scope problem or pending
    // state, then the scope caption when a snapshot exists, and only then the empty-list hint.
    if (!v.valid())
      CompanionTheme.text(
          c, CompanionTheme.fit(String.join("; ", v.errors().values()), w - 20), x + 10, y + 119, CompanionTheme.ERROR);
    else if (scopeLine.problem() || scopeLine.pending())
      CompanionTheme.text(
          c,
          CompanionTheme.fit(scopeLine.messageText(), w - 20),
          x + 10,
          y + 119,
          scopeLine.problem() ? CompanionTheme.ERROR : CompanionTheme.MUTED);
    else if (!snapshot().isEmpty())
      CompanionTheme.text(c, CompanionTheme.fit(scopeCaption, w - 20), x + 10, y + 119, CompanionTheme.MUTED);
    else if (events.isEmpty())
      wrap(
          c,
          bool(view, "pending")
              ? "Waiting for complete page delivery…"
              : "Arrive at the affected area. Choose a radius and time, then Nearby to see who did what around you.",
          x + 14,
          listY + 10,
          w - 28,
          CompanionTheme.MUTED,
          Math.max(1, listH / 11 - 1));
    if (!message.isBlank())
      CompanionTheme.text(c, CompanionTheme.fit(message, w - 20), x + 10, y + h - 49, CompanionTheme.MUTED);
  }

  private void renderDetail(class_332 c) {
    CompanionTheme.text(
        c,
        CompanionTheme.fit(
            scopeLine.stateLabel()
                + " · "
                + (scopeLine.problem() ? scopeLine.messageText() : scopeCaption),
            w - 20),
        x + 10,
        y + 83,
        scopeLine.problem() ? CompanionTheme.ERROR : bool(view, "oldRows") ? CompanionTheme.WARNING : CompanionTheme.MUTED);
    Map<String, Object> event = selected();
    if (event == null) {
      wrap(
          c,
          "Select an event in Evidence to inspect captured identity, before/after values and provenance.",
          x + 12,
          listY + 5,
          w - 24,
          CompanionTheme.MUTED,
          5);
      return;
    }
    Map<String, Object> remote = map(view, "detail");
    // When the engine holds a detail map for the same event ID, that map is rendered instead of
    // the list row.
    if (str(remote, "event_id").equals(str(event, "event_id"))) event = remote;
    // Rebuilt when the event object changes identity. A new detail map from a later view therefore
    // replaces the layout even if its content is unchanged.
    if (detail == null || detailEvent != event) {
      detail =
          technicalDetails
              ? EvidenceDetailLayout.technical(field_22793, event, w - 27, false)
              : EvidenceDetailLayout.build(field_22793, event, w - 27, false);
      detailEvent = event;
    }
    // Clamped to 0..(content height − visible height).
    scroll = Math.max(0, Math.min(scroll, Math.max(0, detail.totalHeight() - listH)));
    detail.render(c, x + 12, listY, listH, scroll);
    if (detail.totalHeight() > listH) {
      // Thumb length is in proportion to the visible share, at least 12 px. For example, listH 100
      // and content 400 give a 25 px thumb; scroll 150 of a possible 300 gives
      // top=(75·150)/300=37.
      int thumb = Math.max(12, listH * listH / detail.totalHeight());
      int top = (int) ((double) ((listH - thumb) * scroll) / Math.max(1, detail.totalHeight() - listH));
      c.method_25294(x + w - 7, listY, x + w - 5, listY + listH, CompanionTheme.LINE);
      c.method_25294(x + w - 7, listY + top, x + w - 5, listY + top + thumb, CompanionTheme.MUTED);
    }
  }

  private void renderActors(class_332 c) {
    CompanionTheme.text(c, "WHO APPEARS HERE", x + 11, y + 61, CompanionTheme.GOLD);
    CompanionTheme.text(
        c,
        CompanionTheme.fit(
            scopeLine.stateLabel()
                + " · "
                + actorGroups.size()
                + " actors · "
                + events.size()
                + " / "
                + num(snapshot(), "total")
                + " loaded",
            w - 22),
        x + 11,
        y + 75,
        scopeLine.problem() ? CompanionTheme.ERROR : bool(view, "oldRows") ? CompanionTheme.WARNING : CompanionTheme.MUTED);
    // The empty hint shares the list area with ActorList, which draws nothing when there are no
    // groups.
    if (actorGroups.isEmpty())
      wrap(
          c,
          "Search Nearby first. Actor counts summarize only received evidence, never unseen server history.",
          x + 12,
          listY + 12,
          w - 24,
          CompanionTheme.MUTED,
          5);
    CompanionTheme.text(
        c,
        CompanionTheme.fit(
            scopeLine.problem() ? scopeLine.messageText() : "Received records only · select an actor to filter",
            w - 22),
        x + 11,
        y + h - 50,
        scopeLine.problem() ? CompanionTheme.ERROR : bool(snapshot(), "partial") ? CompanionTheme.WARNING : CompanionTheme.MUTED);
  }

  private void renderMap(class_332 c, int mx, int my) {
    CompanionTheme.text(
        c,
        CompanionTheme.fit(
            scopeLine.stateLabel()
                + " · "
                + (scopeLine.problem() ? scopeLine.messageText() : events.size() + " received records"),
            w - 20),
        x + 10,
        y + 61,
        scopeLine.problem()
            ? CompanionTheme.ERROR
            : bool(view, "oldRows") || bool(snapshot(), "partial") ? CompanionTheme.WARNING : CompanionTheme.MUTED);
    // The dimension comes from the selection, then the player, then the first map point.
    // method_25402 repeats the same choice so clicks hit what was drawn.
    String dimension =
        selected() != null ? str(selected(), "dimension") : str(CompanionClient.playerLocation(), "dimension");
    if (dimension.isBlank() && !mapPoints.isEmpty()) dimension = mapPoints.get(0).dimension();
    hoveredPoint = EvidenceMap.render(
        c, field_22793, x + 9, listY, w - 18, listH, mapPoints, dimension, selectedId, mx, my);
  }

  private void prepareLocalViews() {
    // LinkedHashMap keeps groups in first-seen row order; the count sort below reorders them.
    LinkedHashMap<String, List<Map<String, Object>>> grouped = new LinkedHashMap<>();
    List<EvidenceMap.Point> points = new ArrayList<>();
    List<DockRow> prepared = new ArrayList<>();
    preparedWidth = w;
    for (Map<String, Object> e : events) {
      // Actors are keyed by kind, ID and name together, so the same name under a different ID
      // forms its own group.
      String key = str(e, "actor_kind") + "|" + str(e, "actor_id") + "|" + str(e, "actor_name");
      grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(e);
      // Only events with a known location become map points; completed outcomes are teal and all
      // others warning-coloured.
      if (EvidenceText.hasKnownLocation(e))
        points.add(new EvidenceMap.Point(
            str(e, "event_id"),
            (int) num(e, "row"),
            ((Number) e.get("x")).doubleValue(),
            ((Number) e.get("y")).doubleValue(),
            ((Number) e.get("z")).doubleValue(),
            str(e, "dimension"),
            EvidenceText.actor(e) + " " + EvidenceText.action(e),
            str(e, "outcome").equals("completed") ? CompanionTheme.TEAL : CompanionTheme.WARNING));
      // A zero or missing timestamp shows "Unknown time". Otherwise Instant.toString gives ISO
      // text such as "…T14:03:27Z", and characters 11 to 19 are the HH:mm:ss part, in UTC.
      String time =
          num(e, "timestamp") == 0
              ? "Unknown time"
              : Instant.ofEpochMilli(num(e, "timestamp")).toString().substring(11, 19) + " UTC";
      String status =
          time + " · " + (EvidenceText.hasKnownLocation(e) ? EvidenceText.displayLocation(e) : "Unknown location");
      class_7919 tooltip =
          class_7919.method_47407(
              class_2561.method_43470(
                  EvidenceText.summary(e)
                      + "\n"
                      + str(e, "outcome")
                      + " · "
                      + EvidenceText.utc(e)
                      + "\n"
                      + EvidenceText.location(e)
                      + " / "
                      + str(e, "dimension")
                      + "\nLocation kind: "
                      + EvidenceText.locationKind(e)
                      + "\nSource: "
                      + str(e, "server_id")));
      // Rows are added in the same order as events, so DockList can pair dockRows.get(i) with
      // events.get(i).
      prepared.add(
          new DockRow(
              CompanionTheme.fit(EvidenceText.actorLabel(e) + " " + EvidenceText.action(e), w - 32),
              CompanionTheme.fit(EvidenceText.positionSample(e) ? EvidenceText.quality(e) : EvidenceText.objectLine(e), w - 32),
              CompanionTheme.fit(status, w - 32),
              str(e, "outcome").equals("completed") ? CompanionTheme.TEAL : CompanionTheme.WARNING,
              tooltip));
    }
    List<ActorGroup> groups = new ArrayList<>();
    for (List<Map<String, Object>> groupRows : grouped.values()) {
      Map<String, Object> sample = groupRows.get(0);
      int breaks = 0;
      int places = 0;
      // Only the exact action IDs block.break and block.place are counted; other actions add to
      // the count but to neither tally.
      for (Map<String, Object> row : groupRows) {
        if (str(row, "action").equals("block.break")) breaks++;
        else if (str(row, "action").equals("block.place")) places++;
      }
      groups.add(new ActorGroup(sample, EvidenceText.actorLabel(sample), groupRows.size(), breaks, places));
    }
    // Sorted by log count, highest first, then by label. Two actors with 3 logs each appear in
    // alphabetical order.
    groups.sort(Comparator.comparingInt(ActorGroup::count).reversed().thenComparing(ActorGroup::actor));
    actorGroups = List.copyOf(groups);
    mapPoints = List.copyOf(points);
    dockRows = List.copyOf(prepared);
    // With no groups this evaluates max(0, -1) and leaves 0. ActorList guards Enter on an empty
    // list.
    actorIndex = Math.max(0, Math.min(actorIndex, actorGroups.size() - 1));
    // The caption is parsed from the filters the server accepted. For example, "since=2h
    // player=p1" gives "Actor p1 · 2h", and "since=2h" alone gives "Time 2h · hover for accepted
    // area".
    String actualFilters = String.valueOf(snapshot().getOrDefault("filters", "No server filters supplied"));
    String actor = "";
    String time = "";
    for (String term : actualFilters.split("\\s+")) {
      if (term.startsWith("player=")) actor = term.substring(7);
      if (term.startsWith("since=")) time = term.substring(6);
    }
    scopeCaption =
        !actor.isBlank()
            ? "Actor " + actor + (!time.isBlank() ? " · " + time : "")
            : !time.isBlank() ? "Time " + time + " · hover for accepted area" : "Scope: " + actualFilters;
    if (scopeLine != null) scopeLine.update(view);
  }

  private void renderRewind(class_332 c) {
    Map<String, Object> r = rewind();
    String dimension = str(r, "dimension");
    boolean compact = h < 270;
    CompanionTheme.text(
        c,
        CompanionTheme.fit(dimension.isEmpty() ? "Selection not confirmed" : dimension, w - 20),
        x + 10,
        y + (compact ? 81 : 84),
        CompanionTheme.MUTED);
    if (!compact)
      CompanionTheme.text(
          c,
          CompanionTheme.fit("First " + r.getOrDefault("first", "unset") + " / second " + r.getOrDefault("second", "unset"), w - 20),
          x + 10,
          y + 96,
          CompanionTheme.MUTED);
    String phase = str(r, "phase");
    // Phases that write blocks, or that stopped after writing them, are labelled and coloured as
    // restoration; every other phase counts as preview.
    boolean restoring =
        Set.of("persisting", "running", "waiting_storage", "paused", "complete", "cancelled").contains(phase);
    CompanionTheme.text(
        c,
        CompanionTheme.fit(
            (restoring ? "BLOCK RESTORATION" : "HISTORICAL PREVIEW")
                + " · "
                + (phase.isEmpty() ? "SELECT AREA" : phase.toUpperCase(Locale.ROOT)),
            w - 20),
        x + 10,
        y + (compact ? 118 : 135),
        restoring ? CompanionTheme.GOLD : CompanionTheme.TEAL);
    CompanionTheme.text(
        c,
        CompanionTheme.fit(
            "Processed "
                + num(r, "processed")
                + " / "
                + num(r, "blocks")
                + " · applied "
                + num(r, "applied")
                + " · skipped "
                + num(r, "skipped"),
            w - 20),
        x + 10,
        y + (compact ? 129 : 147),
        CompanionTheme.MUTED);
    // Progress fill is capped at full width. For example, w=300 with 50 of 200 processed fills
    // 280·0.25 = 70 px.
    long blocks = num(r, "blocks");
    long processed = num(r, "processed");
    int progressY = y + (compact ? 153 : 158);
    c.method_25294(x + 10, progressY, x + w - 10, progressY + 3, CompanionTheme.LINE);
    if (blocks > 0)
      c.method_25294(
          x + 10,
          progressY,
          x + 10 + (int) ((w - 20) * Math.min(1, processed / (double) blocks)),
          progressY + 3,
          restoring ? CompanionTheme.GOLD : CompanionTheme.TEAL);
    if (!compact)
      CompanionTheme.text(
          c,
          CompanionTheme.fit(
              (restoring ? "RESTORATION" : "PREVIEW")
                  + " · overwrite "
                  + num(r, "overwrite_count")
                  + " · unsupported "
                  + num(r, "unsupported_evidence"),
              w - 20),
          x + 10,
          y + 186,
          CompanionTheme.WARNING);
    if (listH > 22) {
      // Each step occupies 43 px; scroll is clamped to steps·43 − listH.
      scroll = Math.max(0, Math.min(scroll, Math.max(0, maps(view.get("rewindSteps")).size() * 43 - listH)));
      // Clips drawing to the list area, so partly scrolled steps are cut at its edges.
      c.method_44379(x + 10, listY, x + w - 10, listY + listH);
      int ry = listY - scroll;
      // First pass draws only separators; the second pass draws text with the same culling. A step
      // is skipped while its bottom (ry+41) is above the list, and drawing stops once ry passes
      // the bottom.
      for (Map<String, Object> step : maps(view.get("rewindSteps"))) {
        if (ry + 41 < listY) {
          ry += 43;
          continue;
        }
        if (ry > listY + listH) break;
        c.method_25294(x + 10, ry + 36, x + w - 10, ry + 37, CompanionTheme.LINE);
        ry += 43;
      }
      ry = listY - scroll;
      for (Map<String, Object> step : maps(view.get("rewindSteps"))) {
        if (ry + 41 < listY) {
          ry += 43;
          continue;
        }
        if (ry > listY + listH) break;
        boolean overwrite = bool(step, "will_overwrite_unmatched_state");
        CompanionTheme.text(
            c, CompanionTheme.fit(step.get("position") + " → " + str(step, "restore"), w - 20), x + 10, ry, CompanionTheme.TEAL);
        CompanionTheme.text(
            c,
            CompanionTheme.fit("Current: " + str(step, "current_at_preview"), w - 20),
            x + 10,
            ry + 12,
            overwrite ? CompanionTheme.WARNING : CompanionTheme.MUTED);
        CompanionTheme.text(
            c,
            CompanionTheme.fit(
                RewindEvidence.classification(step).name() + " · " + str(step, "reason"), w - 20),
            x + 10,
            ry + 24,
            CompanionTheme.MUTED);
        ry += 43;
      }
      if (maps(view.get("rewindSteps")).isEmpty())
        wrap(
            c,
            str(r, "message").isEmpty()
                ? "Select corners, preview, then expand the exact-plan review before applying."
                : str(r, "message"),
            x + 10,
            listY,
            w - 20,
            CompanionTheme.MUTED,
            Math.max(1, listH / 11));
      // Ends the clip region started above.
      c.method_44380();
    }
  }

  /**
   * Setting index and ID together satisfies selected(). The detail cache is dropped and the event
   * becomes the client-wide focused evidence, which tick can adopt again after a refresh.
   */
  private void select(int index) {
    selection = index;
    selectedId = str(events.get(index), "event_id");
    detail = null;
    detailEvent = null;
    CompanionClient.setFocusedEvidence(events.get(index));
  }

  /**
   * Uses runQuickQuery, so the search is sent at once with no nearby area and no throttle.
   */
  private void actorSearch() {
    Map<String, Object> event = selected();
    if (event == null) return;
    query =
        mergeQuery(Map.of("player", fallback(str(event, "actor_id"), str(event, "actor_name"))));
    runQuickQuery();
  }

  /**
   * Unlike actorSearch, this path goes through nearbySearch, so the actor filter is scoped to the
   * player's radius and throttled.
   */
  private void chooseActor(ActorGroup group) {
    String actor = fallback(str(group.sample, "actor_id"), str(group.sample, "actor_name"));
    if (actor.isBlank()) {
      message = "This actor has no stored identity to filter.";
      return;
    }
    query = mergeQuery(Map.of("player", actor));
    nearbySearch();
  }

  private void areaSearch() {
    Map<String, Object> event = selected();
    if (event == null || !EvidenceText.hasKnownLocation(event)) return;
    long px = (long) Math.floor(((Number) event.get("x")).doubleValue());
    long py = (long) Math.floor(((Number) event.get("y")).doubleValue());
    long pz = (long) Math.floor(((Number) event.get("z")).doubleValue());
    // The box corners are inclusive: both are the floored block on each axis. For example, x=-3.5
    // floors to -4, giving -4..-4, one block wide.
    String box = px + "," + py + "," + pz + "," + px + "," + py + "," + pz;
    // Both the dimension and the single-block box are merged into the existing query, so other
    // filters such as since stay.
    query = mergeQuery(Map.of("dimension", str(event, "dimension"), "box", box));
    runQuickQuery();
  }

  private String mergeQuery(Map<String, String> changes) {
    return InvestigationScope.merge(query, changes);
  }

  /**
   * Returns the value of the first term that starts with key=. For example, key "since" in
   * "since=2h player=p1" gives "2h"; an absent key gives "".
   */
  private String filterValue(String key) {
    for (String term : query.split("\\s+"))
      if (term.startsWith(key + "=")) return term.substring(key.length() + 1);
    return "";
  }

  private boolean sourceSupported() {
    return engine().feature(fallback(filterValue("source"), "local") + "_search");
  }

  /**
   * Without a player location the query is returned unchanged. Otherwise the area becomes the
   * selected radius around the player, and a since from RANGES is added only when the query has
   * neither since nor after.
   */
  private String nearbyQuery() {
    Map<String, Object> position = CompanionClient.playerLocation();
    if (position.isEmpty()) return query;
    String scoped =
        InvestigationScope.withArea(query, InvestigationScope.nearby(position, RADII[radiusIndex]));
    if (filterValue("since").isBlank() && filterValue("after").isBlank())
      scoped = InvestigationScope.merge(scoped, Map.of("since", RANGES[rangeIndex]));
    return scoped;
  }

  private void nearbySearch() {
    Map<String, Object> position = CompanionClient.playerLocation();
    if (position.isEmpty()) {
      message = "Join a world before searching nearby.";
      return;
    }
    // The scoped query is stored before the throttle check, so even a refused search leaves it in
    // place for the next attempt.
    query = nearbyQuery();
    validation = null;
    tab = 0;
    scroll = 0;
    long now = System.currentTimeMillis();
    // Shares lastSearch with search(), so the two paths together send at most one search per
    // second.
    if (now - lastSearch < 1_000) {
      message = "Wait a moment before another nearby search.";
      rebuild();
      return;
    }
    lastSearch = now;
    result(engine().search(query));
    rebuild();
  }

  /**
   * Sends at once with no validation or throttle, then moves to the Nearby tab so the results are
   * visible.
   */
  private void runQuickQuery() {
    validation = null;
    tab = 0;
    scroll = 0;
    result(engine().search(query));
    rebuild();
  }

  private void search() {
    if (!valid()) return;
    long now = System.currentTimeMillis();
    // Refuses within 500 ms of a QuickFilters edit or 1 s of the last search.
    if (now - lastEdit < 500 || now - lastSearch < 1_000) {
      message = "Wait a moment before the next search.";
      return;
    }
    lastSearch = now;
    scroll = 0;
    result(engine().search(query));
  }

  private Models.Validation validate() {
    // Picks the string that the current tab would send: rewindQuery on Rewind, the nearby-expanded
    // query on Nearby, the plain query elsewhere. On Nearby this means what is checked is what the
    // Nearby button would send.
    String q = tab == 4 ? rewindQuery : tab == 0 ? nearbyQuery() : query;
    if (validation == null || !lastValidated.equals(q)) {
      lastValidated = q;
      validation =
          engine().validate(tab == 4 ? "rewind_preview" : "search", Map.of("query", q));
    }
    return validation;
  }

  private boolean valid() {
    // Outside the Rewind tab the query's source must also be advertised as a capability.
    return validate().valid() && (tab == 4 || sourceSupported());
  }

  private void result(Models.Submission result) {
    validation = null;
    // A sent submission clears the message; a refused one shows the engine's reason.
    message = result.sent() ? "" : result.message();
  }

  private void cancel(boolean rewind) {
    // Opens a confirmation dialog. The engine request is made from the dialog's last callback, not
    // at this point.
    field_22787.method_1507(
        new CompanionDialog(
            this,
            rewind ? "Cancel restoration" : "Cancel investigation",
            rewind
                ? "Stop further restoration. Already applied changes remain in the world; cancellation does not undo them."
                : "Stop the current asynchronous investigation operation and clear server results. An already completed export or protection remains.",
            null,
            "",
            rewind ? "Cancel job" : "Cancel search",
            s -> "",
            s -> result(rewind ? engine().request("rewind_cancel", Map.of()) : engine().cancel())));
  }

  @Override
  public boolean method_25402(double mx, double my, int button) {
    // A click outside the dock closes it to the world, as the footer text says.
    if (mx < x || mx > x + w || my < y || my > y + h) {
      method_25419();
      return true;
    }
    if (tab == 2 && button == 0) {
      String dimension =
          selected() != null ? str(selected(), "dimension") : str(CompanionClient.playerLocation(), "dimension");
      if (dimension.isBlank() && !mapPoints.isEmpty()) dimension = mapPoints.get(0).dimension();
      // Map clicks hit-test with the same geometry and dimension choice as renderMap, then select
      // the event whose ID matches the hit point.
      EvidenceMap.Point hit =
          EvidenceMap.hitTest(x + 9, listY, w - 18, listH, mapPoints, dimension, selectedId, mx, my);
      if (hit != null)
        for (int i = 0; i < events.size(); i++)
          if (str(events.get(i), "event_id").equals(hit.eventId())) {
            select(i);
            return true;
          }
    }
    return super.method_25402(mx, my, button);
  }

  public boolean method_25401(double mx, double my, double amount) {
    // Each wheel notch moves 30 px. Only the lower bound is applied here; each painter applies the
    // upper bound.
    scroll = Math.max(0, scroll - (int) (amount * 30));
    return true;
  }

  public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
    // Overload with separate horizontal and vertical amounts; only the vertical amount is
    // forwarded.
    return method_25401(mx, my, vertical);
  }

  @Override
  public boolean method_25404(int key, int scan, int mods) {
    if (CompanionClient.WORKSPACE_KEY.method_1417(key, scan)) {
      method_25419();
      return true;
    }
    if ((mods & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_ENTER) {
      // Ctrl+Enter sends a rewind preview on the Rewind tab and a nearby search elsewhere.
      if (tab == 4) result(engine().rewindPreview(rewindQuery));
      else nearbySearch();
      return true;
    }
    if ((mods & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_BACKSPACE) {
      cancel(tab == 4);
      return true;
    }
    if (key == GLFW.GLFW_KEY_PAGE_DOWN) {
      // Moves 80 px per Page key. The upper bound is left to the painters' clamps.
      scroll += 80;
      return true;
    }
    if (key == GLFW.GLFW_KEY_PAGE_UP) {
      scroll = Math.max(0, scroll - 80);
      return true;
    }
    return super.method_25404(key, scan, mods);
  }

  @Override
  public boolean method_25421() {
    return false;
  }

  @Override
  public void method_25419() {
    // Opening a null screen returns straight to the world instead of to any parent screen.
    field_22787.method_1507(null);
  }

  private boolean ready() {
    return str(view, "availability").equals("READY");
  }

  private boolean canSelect() {
    // Corner and wand controls are blocked while a job is scanning, previewing, running,
    // persisting, paused or waiting on storage. An empty phase allows them.
    return !Set.of("scanning", "previewing", "running", "persisting", "paused", "waiting_storage")
        .contains(str(rewind(), "phase"));
  }

  private Map<String, Object> snapshot() {
    return map(view, "snapshot");
  }

  private Map<String, Object> rewind() {
    return map(view, "rewind");
  }

  private Map<String, Object> selected() {
    // Both a valid index and a matching event_id are required. After a refresh, a stale index
    // therefore yields null instead of a different event.
    return selection >= 0
            && selection < events.size()
            && str(events.get(selection), "event_id").equals(selectedId)
        ? events.get(selection)
        : null;
  }

  /**
   * Draws at most max lines, 11 px apart, wrapping at no less than 20 px of width.
   */
  private void wrap(class_332 c, String value, int x, int y, int width, int color, int max) {
    int i = 0;
    for (class_5481 line : field_22793.method_1728(class_2561.method_43470(value), Math.max(20, width))) {
      if (i++ >= max) break;
      c.method_51430(field_22793, line, x, y, color, false);
      y += 11;
    }
  }

  private static String fallback(String value, String backup) {
    return value.isBlank() ? backup : value;
  }

  private static String str(Map<String, ?> map, String key) {
    // Typed readers: a wrong or missing type gives "", 0 or false instead of a ClassCastException.
    return map.get(key) instanceof String s ? s : "";
  }

  private static long num(Map<String, ?> map, String key) {
    return map.get(key) instanceof Number n ? n.longValue() : 0L;
  }

  private static boolean bool(Map<String, ?> map, String key) {
    return Boolean.TRUE.equals(map.get(key));
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> map(Map<String, ?> map, String key) {
    return map.get(key) instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> maps(Object value) {
    // Only the outer List type is checked; element types are cast unchecked.
    return value instanceof List<?> l ? (List<Map<String, Object>>) l : List.of();
  }

  /** Scrollable list of received evidence rows. */
  private final class DockList extends class_4185 {
    private class_7919 displayedTooltip;

    DockList(int x, int y, int w, int h) {
      super(
          x,
          y,
          w,
          h,
          class_2561.method_43470("Received evidence list"),
          b -> {},
          field_40754);
    }

    @Override
    public void method_48579(class_332 c, int mx, int my, float delta) {
      paint(c, mx, my);
    }

    public void renderWidget(class_332 c, int mx, int my, float delta) {
      paint(c, mx, my);
    }

    private void paint(class_332 c, int mx, int my) {
      // Each event row is 37 px. For example, height 100 and scroll 50 give first=1 and
      // last=min(n, 150/37+2=6); the +2 covers rows cut at the bottom edge.
      scroll = Math.max(0, Math.min(scroll, Math.max(0, events.size() * 37 - method_25364())));
      c.method_44379(method_46426(), method_46427(), method_46426() + method_25368(), method_46427() + method_25364());
      int first = scroll / 37;
      int last = Math.min(events.size(), (scroll + method_25364()) / 37 + 2);
      int hovered = -1;
      for (int i = first; i < last; i++) {
        Map<String, Object> e = events.get(i);
        int ry = method_46427() + i * 37 - scroll;
        boolean selected = str(e, "event_id").equals(selectedId);
        boolean hover = mx >= method_46426() && mx < method_46426() + method_25368() && my >= ry && my < ry + 37;
        if (selected || hover)
          CompanionTheme.box(c, method_46426(), ry, method_25368() - 4, 35, selected ? -14270908 : CompanionTheme.RAISED);
        if (selected) c.method_25294(method_46426(), ry + 3, method_46426() + 2, ry + 32, CompanionTheme.GOLD);
        c.method_25294(method_46426() + 5, ry + 36, method_46426() + method_25368() - 7, ry + 37, CompanionTheme.LINE);
        if (hover) hovered = i;
      }
      // Text is drawn in a second pass so no later row's background covers it; dockRows is
      // bounds-checked against events.
      for (int i = first; i < last; i++) {
        int ry = method_46427() + i * 37 - scroll;
        if (i < dockRows.size()) {
          DockRow row = dockRows.get(i);
          CompanionTheme.text(c, row.identity, method_46426() + 7, ry + 3, CompanionTheme.TEXT);
          CompanionTheme.text(c, row.object, method_46426() + 7, ry + 14, CompanionTheme.MUTED);
          CompanionTheme.text(c, row.status, method_46426() + 7, ry + 25, row.color);
        }
      }
      c.method_44380();
      class_7919 nextTooltip =
          hovered >= 0 && hovered < dockRows.size()
              ? dockRows.get(hovered).tooltip
              : null;
      // The tooltip is replaced only when the hovered row changes, not on every frame.
      if (nextTooltip != displayedTooltip) {
        displayedTooltip = nextTooltip;
        method_47400(nextTooltip);
      }
      if (method_25370()) CompanionTheme.border(c, method_46426(), method_46427(), method_25368(), method_25364(), CompanionTheme.GOLD);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
      if (button == 0 && mx >= method_46426() && mx < method_46426() + method_25368() && my >= method_46427() && my < method_46427() + method_25364()) {
        // Converts the click height into a row index using the shared scroll. Indexes past the
        // last event are ignored.
        int i = ((int) my - method_46427() + scroll) / 37;
        if (i < events.size()) select(i);
        // Focusing the list routes arrow and Enter keys to it.
        method_25365(true);
        DockedInspectorScreen.this.method_25395(this);
        return true;
      }
      return false;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
      int next = selection;
      // With nothing selected, both Down and Up go to row 0. With an empty list, Down gives -1 and
      // nothing changes.
      if (key == GLFW.GLFW_KEY_DOWN) next = Math.min(events.size() - 1, selection + 1);
      if (key == GLFW.GLFW_KEY_UP) next = Math.max(0, selection - 1);
      if (key == GLFW.GLFW_KEY_ENTER && selected() != null) {
        tab = 3;
        scroll = 0;
        rebuild();
        return true;
      }
      if (next != selection && next >= 0 && next < events.size()) {
        select(next);
        if (next * 37 < scroll) scroll = next * 37;
        // Scrolls just enough to keep the new row visible. For example, row 5 with height 100 and
        // scroll 0 needs 222 > 100, so scroll becomes 122.
        if ((next + 1) * 37 > scroll + method_25364()) scroll = (next + 1) * 37 - method_25364();
        return true;
      }
      return super.method_25404(key, scan, mods);
    }
  }

  private final class ActorList extends class_4185 {

    ActorList(int x, int y, int w, int h) {
      super(
          x,
          y,
          w,
          h,
          class_2561.method_43470(
              "Actor summary of received records. Arrow keys navigate; Enter filters the actor nearby."),
          b -> {},
          field_40754);
    }

    @Override
    public void method_48579(class_332 c, int mx, int my, float delta) {
      paint(c, mx, my);
    }

    public void renderWidget(class_332 c, int mx, int my, float delta) {
      paint(c, mx, my);
    }

    private void paint(class_332 c, int mx, int my) {
      // Actor rows are 42 px; visibility and clamping follow the same scheme as DockList.
      scroll = Math.max(0, Math.min(scroll, Math.max(0, actorGroups.size() * 42 - method_25364())));
      c.method_44379(method_46426(), method_46427(), method_46426() + method_25368(), method_46427() + method_25364());
      int first = scroll / 42;
      int last = Math.min(actorGroups.size(), (scroll + method_25364()) / 42 + 2);
      for (int i = first; i < last; i++) {
        int ry = method_46427() + i * 42 - scroll;
        if (i == actorIndex
            || (mx >= method_46426() && mx < method_46426() + method_25368() && my >= ry && my < ry + 42))
          CompanionTheme.box(c, method_46426(), ry, method_25368() - 3, 39, CompanionTheme.RAISED);
        c.method_25294(method_46426() + 7, ry + 41, method_46426() + method_25368() - 7, ry + 42, CompanionTheme.LINE);
      }
      for (int i = first; i < last; i++) {
        ActorGroup group = actorGroups.get(i);
        int ry = method_46427() + i * 42 - scroll;
        CompanionTheme.text(
            c, CompanionTheme.fit(group.actor, method_25368() - 59), method_46426() + 8, ry + 5, CompanionTheme.TEXT);
        CompanionTheme.text(c, group.count + " logs", method_46426() + method_25368() - 47, ry + 5, CompanionTheme.GOLD);
        CompanionTheme.text(
            c,
            CompanionTheme.fit("Break records " + group.breaks + " · place records " + group.places, method_25368() - 16),
            method_46426() + 8,
            ry + 18,
            CompanionTheme.MUTED);
        CompanionTheme.text(
            c, CompanionTheme.fit("Select to investigate this actor nearby", method_25368() - 16), method_46426() + 8, ry + 29, CompanionTheme.TEAL);
      }
      c.method_44380();
      if (method_25370()) CompanionTheme.border(c, method_46426(), method_46427(), method_25368(), method_25364(), CompanionTheme.GOLD);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
      if (button == 0
          && mx >= method_46426()
          && mx < method_46426() + method_25368()
          && my >= method_46427()
          && my < method_46427() + method_25364()) {
        // A click selects the actor and runs its nearby search at once.
        int i = ((int) my - method_46427() + scroll) / 42;
        if (i < actorGroups.size()) {
          actorIndex = i;
          chooseActor(actorGroups.get(i));
        }
        return true;
      }
      return false;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
      if (key == GLFW.GLFW_KEY_DOWN) {
        // Up and Down only move the highlight and keep it in view; a search runs only on Enter or
        // a click.
        actorIndex = Math.min(actorGroups.size() - 1, actorIndex + 1);
        scroll = Math.max(scroll, actorIndex * 42 + 42 - method_25364());
        return true;
      }
      if (key == GLFW.GLFW_KEY_UP) {
        actorIndex = Math.max(0, actorIndex - 1);
        scroll = Math.min(scroll, actorIndex * 42);
        return true;
      }
      if (key == GLFW.GLFW_KEY_ENTER && !actorGroups.isEmpty()) {
        chooseActor(actorGroups.get(actorIndex));
        return true;
      }
      return super.method_25404(key, scan, mods);
    }
  }

  /** In-world filter editor that rewrites the dock query from individual fields. */
  private final class QuickFilters extends CompanionBaseScreen {
    /**
     * Insertion-ordered, so serialize keeps the original term order and appends any new keys at
     * the end.
     */
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();
    private final List<Input> inputs = new ArrayList<>();
    private int group;
    private Models.Validation checked;
    /**
     * Connection generation at construction time. Tick replaces this screen with a fresh dock once
     * it changes.
     */
    private final long ownerGeneration = engine().connectionGeneration();
    /**
     * Parallel to labels: index [group][field] chooses both the key and its label.
     */
    private final String[][] keys = {
      {"since", "player", "action"}, {"source", "object", "dimension"}
    };
    private final String[][] labels = {
      {
        "When: relative time (30m / 2h / 7d)",
        "Who: exact player name or UUID",
        "What: action ID, e.g. block.break"
      },
      {
        "Source: local / combined / central",
        "Object: exact stored identifier",
        "Dimension: exact stored ID"
      }
    };

    QuickFilters() {
      super(class_2561.method_43470("Filter evidence in-world"));
      // Keeps only terms with a non-empty key and value: "since=" and "=x" are dropped, and a
      // repeated key keeps its last value.
      for (String term : query.trim().split("\\s+")) {
        int eq = term.indexOf('=');
        if (eq > 0 && eq < term.length() - 1) values.put(term.substring(0, eq), term.substring(eq + 1));
      }
    }

    @Override
    protected void method_25426() {
      // Cleared because each init recreates the three fields for the current group.
      inputs.clear();
      method_37063(
          new CompanionTheme.Button(
              x + 10, y + 35, (w - 24) / 2, 19, "People & time", group == 0, () -> {
                group = 0;
                method_37067();
                method_25426();
              }));
      method_37063(
          new CompanionTheme.Button(
              x + 14 + (w - 24) / 2, y + 35, (w - 24) / 2, 19, "Objects & scope", group == 1, () -> {
                group = 1;
                method_37067();
                method_25426();
              }));
      for (int i = 0; i < 3; i++) {
        String key = keys[group][i];
        int top = y + 73 + i * 39;
        class_342 input =
            method_37063(
                new class_342(field_22793, x + 12, top, w - 24, 19, class_2561.method_43470(labels[group][i])));
        // Fields accept up to 512 characters; the validation result decides whether the whole
        // query is acceptable.
        input.method_1880(512);
        input.method_1852(values.getOrDefault(key, ""));
        input.method_1863(
            v -> {
              // Blank input removes the key so no empty term is serialised; other values are
              // stored trimmed. Every edit revalidates.
              if (v.isBlank()) values.remove(key);
              else values.put(key, v.trim());
              check();
            });
        inputs.add(new Input(key, labels[group][i], input, top));
      }
      method_37063(
          new CompanionTheme.Button(x + 10, y + h - 34, 63, 19, "Back", false, this::method_25419));
      method_37063(
          new CompanionTheme.Button(
              x + 79,
              y + h - 34,
              w - 89,
              19,
              "Use these filters",
              true,
              () -> {
                // Nothing is applied while validation fails. On success the dock's query,
                // validation cache and edit stamp change before the dock is shown again.
                check();
                if (checked.valid()) {
                  query = serialize();
                  validation = null;
                  lastEdit = System.currentTimeMillis();
                  field_22787.method_1507(DockedInspectorScreen.this);
                }
              }));
      // Runs on every init so checked is set before the first render reads it.
      check();
    }

    private String serialize() {
      StringJoiner out = new StringJoiner(" ");
      values.forEach((k, v) -> out.add(k + "=" + v));
      return out.toString();
    }

    private void check() {
      checked = engine().validate("search", Map.of("query", serialize()));
    }

    @Override
    protected void renderCompanion(class_332 c, int mx, int my, float delta) {
      CompanionTheme.box(c, x, y, w, h, -233957085);
      CompanionTheme.border(c, x, y, w, h, CompanionTheme.LINE);
      c.method_25294(x + 1, y, x + w - 1, y + 2, CompanionTheme.GOLD);
      CompanionTheme.text(c, "L / FILTER EVIDENCE", x + 12, y + 14, CompanionTheme.GOLD);
      for (Input input : inputs) {
        CompanionTheme.text(c, CompanionTheme.fit(input.label, w - 24), x + 12, input.top - 11, CompanionTheme.MUTED);
        if (checked.errors().containsKey(input.key))
          CompanionTheme.text(
              c, CompanionTheme.fit(checked.errors().get(input.key), w - 24), x + 12, input.top + 22, CompanionTheme.ERROR);
      }
      boolean fieldError = inputs.stream().anyMatch(item -> checked.errors().containsKey(item.key));
      // The length counter is drawn when the screen is tall, or when no field error would share
      // its space.
      if (h >= 260 || !fieldError)
        CompanionTheme.text(c, checked.utf16Length() + " / 220 UTF-16", x + 12, y + h - 48, checked.valid() ? CompanionTheme.MUTED : CompanionTheme.ERROR);
      if (!checked.valid() && h > 250)
        wrap(c, String.join("; ", checked.errors().values()), x + 12, y + 195, w - 24, CompanionTheme.ERROR, 3);
      else if (h > 250)
        wrap(
            c,
            "Changing filters takes effect when you press Nearby. Your position supplies the dimension and area. Previous results keep their original scope. Relative time resolves at server search start.",
            x + 12,
            y + 195,
            w - 24,
            CompanionTheme.MUTED,
            5);
      renderChildren(c, mx, my, delta);
    }

    @Override
    public void method_25393() {
      if (engine().connectionGeneration() != ownerGeneration)
        field_22787.method_1507(new DockedInspectorScreen());
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
      // Outside clicks go straight to the world, not back to the dock.
      if (mx < x || mx > x + w || my < y || my > y + h) {
        field_22787.method_1507(null);
        return true;
      }
      return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25421() {
      return false;
    }

    @Override
    public void method_25419() {
      // Back and close both return to the owning dock with its state intact.
      field_22787.method_1507(DockedInspectorScreen.this);
    }

    private record Input(String key, String label, class_342 field, int top) {}
  }

  /**
   * Pairs a button with its capability key, its extra enable condition and its normal tooltip, for
   * tick to re-evaluate.
   */
  private record Gate(
      CompanionTheme.Button button, String feature, BooleanSupplier allowed, String tooltip) {}
  /**
   * sample is the group's first row and supplies the identity used for filtering.
   */
  private record ActorGroup(Map<String, Object> sample, String actor, int count, int breaks, int places) {}
  /**
   * Pre-fitted text lines, status colour and hover tooltip for one event row, index-aligned with
   * events.
   */
  private record DockRow(String identity, String object, String status, int color, class_7919 tooltip) {}
}
