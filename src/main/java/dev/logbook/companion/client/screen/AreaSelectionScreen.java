/*
 * Lets the player pick a box with the server's selection tools, then search it or open a rewind
 * review. Button actions go through request(), which allows one server request at a time and
 * remembers its id in pendingRequest; each tick checks whether that id is still pending, copies
 * the engine's message once it completes, and calls refresh(). refresh() rebuilds the selected
 * area from the engine's rewind state and the player's dimension and sets each button's enabled
 * flag from server features, availability, the rewind phase and searchError(). If the connection
 * generation changes, the screen is replaced by a DockedInspectorScreen.
 */
package dev.logbook.companion.client.screen;

import co.playcdu.logbook.companion.core.ClientEngine;
import co.playcdu.logbook.companion.core.Models;
import co.playcdu.logbook.companion.core.SelectedArea;

import dev.logbook.companion.client.CompanionClient;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_342;

public final class AreaSelectionScreen extends CompanionBaseScreen {
    private final net.minecraft.class_437 parent;
    /**
     * Connection generation at construction; a different value in method_25393 means the
     * connection this screen was built for is gone.
     */
    private final long generation;
    private class_342 since;
    private class_342 actor;
    private CompanionTheme.Button first, second, wand, clear, search, rewind, outline, types;
    /**
     * pendingRequest holds the id of the one request in flight, empty when none; type is the
     * action filter put into the query, empty meaning all actions.
     */
    private String message = "", pendingRequest = "", type = "block.break,block.place";
    private int x, y, w, h;
    /**
     * Mirror the text fields so their contents survive method_25426 running again and rebuilding
     * the fields.
     */
    private String sinceValue = "24h", actorValue = "";
    /**
     * Recomputed on every refresh(); query() requires it to be present.
     */
    private Optional<SelectedArea> area = Optional.empty();

    public AreaSelectionScreen(net.minecraft.class_437 parent) {
        super(net.minecraft.class_2561.method_43470("Logbook area selection"));
        this.parent = parent;
        generation = CompanionClient.engine().connectionGeneration();
    }

    @Override
    protected void method_25426() {
        // The panel is capped at 360 by 286, sits 12 px from the right edge and is centred
        // vertically; on a 400 by 300 screen w is 360, h 276, x 28 and y 12.
        w = Math.min(360, field_22789 - 24);
        h = Math.min(286, field_22790 - 24);
        x = field_22789 - w - 12;
        y = (field_22790 - h) / 2;
        // Four buttons share this row with a 10 px left margin and 4 px gaps; with w 360, bw is 81
        // and they start at x+10, x+95, x+180 and x+265.
        int bw = (w - 34) / 4;
        first = button(x + 10, y + 61, bw, "First", () -> request("selection", Map.of("corner", "first")));
        second = button(x + 14 + bw, y + 61, bw, "Second", () -> request("selection", Map.of("corner", "second")));
        wand = button(x + 18 + bw * 2, y + 61, bw, "Wand", () -> request("wand", Map.of()));
        clear = button(x + 22 + bw * 3, y + 61, bw, "Clear", () -> request("selection_clear", Map.of()));
        // Three-column width for the other rows; with w 360 each button is 110 px wide.
        int third = (w - 28) / 3;
        outline = button(x + 10, y + 85, third, "Box: on", () -> {
            CompanionClient.setSelectionOverlayEnabled(!CompanionClient.selectionOverlayEnabled());
            refresh();
        });
        button(x + 14 + third, y + 85, third, "Refresh", () -> request("rewind_status", Map.of()));
        // Cycles the action filter from block events to item events to no filter, and back to
        // blocks from any other value.
        types = button(x + 18 + third * 2, y + 85, third, "Blocks", () -> { type = switch (type) {
            case "block.break,block.place" -> "item.drop,item.pickup,inventory.slot_snapshot";
            case "item.drop,item.pickup,inventory.slot_snapshot" -> "";
            default -> "block.break,block.place";
        }; refresh(); });

        int half = (w - 24) / 2;
        // Typing updates sinceValue through the responder, so when method_25426 runs again the new
        // field starts with the last typed text.
        since = method_37063(new class_342(field_22793, x + 10, y + 123, half, 20, net.minecraft.class_2561.method_43470("Search time: 30m, 2h, 7d")));
        since.method_1880(16);
        since.method_1852(sinceValue);
        since.method_1863(value -> sinceValue = value);
        actor = method_37063(new class_342(field_22793, x + 14 + half, y + 123, half, 20, net.minecraft.class_2561.method_43470("Search player UUID or name; blank includes everyone")));
        actor.method_1880(36);
        actor.method_1852(actorValue);
        actor.method_1863(value -> actorValue = value);

        search = button(x + 10, y + h - 32, third, "Search area", this::search);
        // query() calls orElseThrow on the area, so this button must stay disabled while no area
        // is selected, which refresh() does.
        rewind = button(x + 14 + third, y + h - 32, third, "Rewind area", () -> field_22787.method_1507(new RewindScopeScreen(this, query())));
        button(x + 18 + 2 * third, y + h - 32, third, "Back", this::method_25419);
        // Opening the screen always switches the selection overlay on, whatever it was before.
        CompanionClient.setSelectionOverlayEnabled(true);
        // refresh() must run after the buttons exist, since it writes their enabled flags and
        // labels.
        refresh();
    }

    /**
     * Shows the screen first, then asks for rewind_status only when the server offers that
     * feature.
     */
    public static void open(net.minecraft.class_437 parent) {
        var engine = CompanionClient.engine();
        net.minecraft.class_310.method_1551().method_1507(new AreaSelectionScreen(parent));
        if (engine.feature("rewind_status")) engine.request("rewind_status", Map.of());
    }

    private CompanionTheme.Button button(int bx, int by, int width, String label, Runnable action) {
        return method_37063(new CompanionTheme.Button(bx, by, width, 20, label, false, action));
    }

    /**
     * The engine's rewind state map, read for the corners, the wand flag, the phase and the status
     * message.
     */
    private Map<String, Object> selection() {
        return CompanionClient.engine().state().rewind();
    }

    private String dimension() {
        return Models.string(CompanionClient.playerLocation(), "dimension");
    }

    /**
     * Ignored while another request is pending. A sent request stores its id and shows a waiting
     * message until method_25393 sees it finish; an unsent one shows the engine's reason and
     * leaves the screen free for another try.
     */
    private void request(String op, Map<String, Object> fields) {
        if (!pendingRequest.isEmpty()) return;
        var result = CompanionClient.engine().request(op, fields);
        if (result.sent()) pendingRequest = result.requestId();
        message = result.sent() ? "Waiting for server confirmation…" : result.message();
    }

    /**
     * Builds the space-separated query from the live field text, not the mirrored values; with
     * since 2h, a blank actor and the block filter it reads source=local since=2h, then the
     * dimension and box, then action=block.break,block.place. Throws if no area is selected.
     */
    private String query() {
        return "source=local since=" + since.method_1882().trim()
                + " dimension=" + area.orElseThrow().dimension()
                + " box=" + area.orElseThrow().queryBox()
                + (actor.method_1882().isBlank() ? "" : " player=" + actor.method_1882().trim())
                + (type.isBlank() ? "" : " action=" + type);
    }

    /**
     * Returns the first failing check in order, or an empty string when the search can run; the
     * engine's validation of the built query comes last, so query() is only called once an area
     * exists.
     */
    private String searchError() {
        if (CompanionClient.engine().state().availability() != Models.Availability.READY) return "Area tools unavailable; check server access.";
        if (!CompanionClient.engine().feature("selection")) return "This server does not offer area selection.";
        if (!pendingRequest.isEmpty()) return "Waiting for server confirmation…";
        if (area.isEmpty()) return "Select both corners in this dimension first.";
        // One to six digits with no leading zero and a unit of m, h or d: 30m and 999999d pass,
        // while 0h, 1w and 1234567m fail.
        if (!since.method_1882().trim().matches("[1-9][0-9]{0,5}[mhd]")) return "Time: enter 30m, 2h or 7d.";
        // Accepts a blank actor, a name of 1 to 16 letters, digits or underscores, or a hyphenated
        // 8-4-4-4-12 hex UUID.
        if (!actor.method_1882().isBlank() && !actor.method_1882().trim().matches("[A-Za-z0-9_]{1,16}|[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) return "Use a player name or UUID.";
        var valid = CompanionClient.engine().validate("search", Map.of("query", query()));
        return valid.valid() ? "" : String.join("; ", valid.errors().values());
    }

    private void refresh() {
        var engine = CompanionClient.engine();
        area = SelectedArea.from(selection(), dimension());
        // Corner and wand edits are blocked while a request is pending, while the engine is not
        // READY, and while the rewind phase is one of the listed busy states.
        boolean editable = pendingRequest.isEmpty()
                && engine.state().availability() == Models.Availability.READY
                && !Set.of("scanning", "previewing", "persisting", "running", "paused", "waiting_storage")
                        .contains(Models.string(selection(), "phase"));
        first.field_22763 = second.field_22763 = editable && engine.feature("selection");
        wand.field_22763 = editable && engine.feature("wand");
        clear.field_22763 = editable && engine.feature("selection_clear");
        wand.method_25355(net.minecraft.class_2561.method_43470(Boolean.TRUE.equals(selection().get("wand")) ? "Wand: on" : "Wand"));
        outline.method_25355(net.minecraft.class_2561.method_43470(CompanionClient.selectionOverlayEnabled() ? "Box: on" : "Box: off"));
        types.method_25355(net.minecraft.class_2561.method_43470(type.isEmpty() ? "All actions" : type.startsWith("block") ? "Blocks" : "Items"));
        // Search ignores the busy phases; it needs only the local_search feature and an empty
        // searchError(), which already covers a pending request and availability.
        search.field_22763 = engine.feature("local_search") && searchError().isEmpty();
        rewind.field_22763 = editable && area.isPresent() && engine.feature("rewind_preview");
    }

    private void search() {
        // Refreshes first so the enabled flag reflects current state rather than the last tick.
        refresh();
        if (!search.field_22763) { message = searchError(); return; }
        String q = query();
        var result = CompanionClient.engine().search(q);
        // On success the screen is swapped for a CompanionScreen built from the same query;
        // otherwise the engine's reason is shown here.
        if (result.sent()) field_22787.method_1507(CompanionScreen.fromQuery(q));
        else message = result.message();
    }

    @Override
    public void method_25393() {
        var engine = CompanionClient.engine();
        // Returns right after the switch, so nothing below runs against the new connection's
        // state.
        if (generation != engine.connectionGeneration()) { field_22787.method_1507(new DockedInspectorScreen()); return; }
        // A finished request clears pendingRequest, which re-enables the buttons, and shows the
        // engine's current message.
        if (!pendingRequest.isEmpty() && !engine.requestPending(pendingRequest)) { pendingRequest = ""; message = engine.state().message(); }
        refresh();
    }

    @Override
    protected void renderCompanion(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        CompanionTheme.box(context, x, y, w, h, 0xF5101E29);
        CompanionTheme.border(context, x, y, w, h, CompanionTheme.GOLD);
        CompanionTheme.text(context, "AREA SELECTION", x + 10, y + 12, CompanionTheme.GOLD);
        CompanionTheme.text(context, CompanionTheme.fit(dimension(), w - 20), x + 10, y + 29, CompanionTheme.MUTED);
        // With an area present this shows its bounds and block volume; otherwise it shows the raw
        // first and second entries, or unset for each missing one.
        CompanionTheme.text(context, CompanionTheme.fit(area.map(a -> a.bounds() + " / " + a.volume() + " blocks")
                .orElse("First: " + selection().getOrDefault("first", "unset") + " / second: " + selection().getOrDefault("second", "unset")), w - 20),
                x + 10, y + 44, CompanionTheme.TEXT);
        CompanionTheme.text(context, "Search time", x + 10, y + 111, CompanionTheme.MUTED);
        CompanionTheme.text(context, "Whose actions?", x + 14 + (w - 24) / 2, y + 111, CompanionTheme.MUTED);
        // The four help lines need a panel height of 250 or more; shorter panels skip them.
        if (h >= 250) {
            CompanionTheme.text(context, CompanionTheme.fit("Look within 6 blocks, then First / Second.", w - 20), x + 10, y + 153, CompanionTheme.MUTED);
            CompanionTheme.text(context, CompanionTheme.fit("Wand: blaze rod; left / right click corners.", w - 20), x + 10, y + 166, CompanionTheme.MUTED);
            CompanionTheme.text(context, CompanionTheme.fit("Reopen Area or Refresh after wand clicks.", w - 20), x + 10, y + 179, CompanionTheme.MUTED);
            CompanionTheme.text(context, CompanionTheme.fit("Search this box; Rewind opens review.", w - 20), x + 10, y + 192, CompanionTheme.MUTED);
        }
        String error = searchError();
        // Status priority is a searchError() text, then this screen's own message, then the rewind
        // state's message; only the first is drawn in the warning colour.
        String status = !error.isBlank() ? error : (!message.isBlank() ? message : Models.string(selection(), "message"));
        CompanionTheme.text(context, CompanionTheme.fit(status, w - 20), x + 10, y + h - 49, error.isBlank() ? CompanionTheme.MUTED : CompanionTheme.WARNING);
        renderChildren(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    @Override
    public boolean method_25421() {
        return false;
    }
}
