/*
 * Builds a small AR tool strip whose buttons change the shared ArLens settings and CompanionClient
 * toggles, and then call refresh. refresh also runs from the method_25393 override. It re-reads
 * ArLens, the focused evidence and the engine's uiState, and from them it sets every button label,
 * enabled flag and hint, plus the scope, summary and location text and the full text of the
 * readout. Two nested screens open from the strip: ScopeDrawer scrolls that full readout text, and
 * FilterPicker chooses a local actor or action filter. Both return to this same strip instance
 * when closed, and both close themselves once the engine's connectionGeneration no longer matches
 * the value they captured.
 */
package dev.logbook.companion.client.screen;

import co.playcdu.logbook.companion.core.ActivityLens;
import co.playcdu.logbook.companion.core.EvidenceText;

import dev.logbook.companion.client.ArLens;
import dev.logbook.companion.client.CompanionClient;

import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;

import org.lwjgl.glfw.GLFW;

/** Compact AR tool strip docked in the bottom-right corner; it does not pause the game. */
public final class ArToolsScreen extends CompanionBaseScreen {
    /**
     * Panel rectangle, set during layout and reused by rendering and by the test for clicks
     * outside the panel.
     */
    private int x, y, w, h;
    /**
     * These buttons stay null until layout runs, which is why refresh first checks enabled for
     * null.
     */
    private CompanionTheme.Button enabled, activity, historical, actor, action, range, time;
    private CompanionTheme.Button previous, next, detail, clear, aim, holograms, searchPlayer, teleport;
    private ArReadout readout;
    /**
     * The focused-evidence map that summary and location were last built from. It is compared by
     * reference and cleared whenever the lens mode changes.
     */
    private Map<String, Object> preparedEvent;
    /**
     * Full, untrimmed texts; the display fields below hold the versions fitted to the panel width.
     */
    private String summary = "Search Nearby to receive evidence.", location = "", scope = "";
    private String preparedMode = "";
    private String displayScope = "", displaySummary = "", displayLocation = "";
    /**
     * Player id or name resolved by selectedPlayer on every refresh; blank means no player could
     * be resolved.
     */
    private String playerIdentity = "";
    /**
     * Value used until the first refresh runs searchSince.
     */
    private String serverSince = "24h";

    public ArToolsScreen() {
        super(class_2561.method_43470("Logbook AR tools — received evidence in the world"));
        // Opening the strip always turns the lens on, even if it was switched off before.
        ArLens.setEnabled(true);
    }

    @Override
    protected void method_25426() {
        // Worked example: with field_22789 = 400, w = min(348, 380) = 348 and x = 400 - 348 - 10 =
        // 42; with 300, w = 280 and x = 10. The strip stays 10 units from the right and bottom
        // edges.
        w = Math.min(348, this.field_22789 - 20);
        h = 193;
        x = this.field_22789 - w - 10;
        y = this.field_22790 - h - 10;
        // Every label given here is only a placeholder; refresh rewrites it from the current
        // state.
        enabled = button(x + w - 91, y + 6, 53, "AR: on", () -> {
            ArLens.setEnabled(!ArLens.enabled()); refresh();
        }, "Master switch for the AR lens. This only changes local visuals.", false);
        button(x + w - 32, y + 6, 23, "X", this::method_25419,
                "Close the tool strip and return control to the world; the chosen AR lens remains visible.", false);

        // Four buttons share row two: 27% of the space for each mode button, 18% for range, and
        // the rest for time. For w = 348, inner = 328 and 316 is split into modeW 85, rangeW 56
        // and timeW 90. The x offsets add the 4-unit gaps, so the row ends at x + 338 = x + w -
        // 10.
        int inner = w - 20, gap = 4;
        int modeW = (inner - 3 * gap) * 27 / 100;
        int rangeW = (inner - 3 * gap) * 18 / 100;
        int timeW = inner - 3 * gap - 2 * modeW - rangeW;
        activity = button(x + 10, y + 29, modeW, "Activity", () -> chooseMode("activity"),
                "View positions and actors from received investigation records. Search Nearby first to collect evidence.", true);
        historical = button(x + 14 + modeW, y + 29, modeW, "Historical", () -> chooseMode("historical"),
                "View received historical preview steps from the current server plan. This never changes live blocks.", false);
        range = button(x + 18 + 2 * modeW, y + 29, rangeW, "32m", () -> {
            ArLens.cycleRange(); refresh();
        }, "Local AR range: 16, 32 or 64 blocks. This does not extend the server search.", false);
        time = button(x + 22 + 2 * modeW + rangeW, y + 29, timeW, "All time", () -> {
            ArLens.cycleTimeWindow(); refresh();
        }, "Local time filter over received evidence only. Unknown time is never treated as a known timestamp.", false);

        // Two-column rows use half = (328 - 4) / 2 = 162 when w is 348.
        int half = (inner - gap) / 2;
        actor = button(x + 10, y + 52, half, "All actors", () -> this.field_22787
                .method_1507(new FilterPicker(true)), "Filter received activity by exact stored actor identity. This does not issue a new server search.", false);
        action = button(x + 14 + half, y + 52, half, "All actions", () -> this.field_22787
                .method_1507(new FilterPicker(false)), "Filter received activity by its stored action ID. Unknown actions remain available.", false);

        // Row four holds two 31-wide arrows, then detail (39%), clear (28%) and nearby (the rest).
        // For inner = 328, row3 = 250, which gives 97, 70 and 83; with the gaps the row again ends
        // at x + w - 10.
        int small = 31, row3 = inner - 2 * small - 4 * gap;
        int detailW = row3 * 39 / 100;
        int clearW = row3 * 28 / 100;
        int nearbyW = row3 - detailW - clearW;
        previous = button(x + 10, y + 75, small, "<", () -> {
            ArLens.cycleFocus(-1); refresh();
        }, "Focus the previous received hotspot. Left arrow is available when a text field is not focused.", false);
        next = button(x + 14 + small, y + 75, small, ">", () -> {
            ArLens.cycleFocus(1); refresh();
        }, "Focus the next received hotspot. Right arrow is available when a text field is not focused.", false);
        detail = button(x + 18 + 2 * small, y + 75, detailW, "Detail", this::openDetail,
                "Read the focused event or review the exact historical plan. No teleport or apply is sent.", true);
        clear = button(x + 22 + 2 * small + detailW, y + 75, clearW, "Clear", () -> {
            ArLens.clearFilters(); refresh();
        }, "Clear local activity filters. The server query and reviewed historical plan are unchanged.", false);
        button(x + 26 + 2 * small + detailW + clearW, y + 75, nearbyW, "Nearby",
                () -> this.field_22787.method_1507(new DockedInspectorScreen()),
                "Return to Nearby investigation to search an area, change server scope or load more evidence.", false);

        aim = button(x + 10, y + 98, half, "Aim: follow", () -> {
            ArLens.setAutoFocus(!ArLens.autoFocus()); refresh();
        }, "Follow the received hotspot under your crosshair, or pin the current focus. Previous/Next pins focus automatically. This does not issue inspect commands.", false);
        holograms = button(x + 14 + half, y + 98, half, "Holograms: on", () -> {
            CompanionClient.setGhostModelsEnabled(!CompanionClient.ghostModelsEnabled()); refresh();
        }, "Draw ghost models only for captured block states that can be rendered safely. Missing/unsupported evidence uses generic markers; no live blocks change.", false);

        // If no player was resolved, this opens the server player-search filters. Otherwise it
        // searches with the current AR range and the serverSince value computed by the latest
        // refresh.
        searchPlayer = button(x + 10, y + 121, half, "Search player nearby", () -> {
            if (playerIdentity.isBlank()) DockedInspectorScreen.openPlayerSearchFilters();
            else DockedInspectorScreen.searchPlayerNearby(
                    playerIdentity, ArLens.range(), serverSince);
        }, "Start a new local server search for this player around your current position. A chosen AR actor is resolved to its exact stored player UUID/name; other names can be entered in the server filters.",
                false);
        teleport = button(x + 14 + half, y + 121, half, "Teleport to evidence",
                CompanionClient::reviewTeleport, "Review a server-proposed safe landing near this evidence. Server update required for evidence teleport.", false);
        // The readout sits under the button rows and carries the full scope text as its message.
        // It only paints a marker, so the scope lines drawn by renderCompanion show through it.
        readout = method_37063(new ArReadout(x + 9, y + 144, w - 18, 41));
        // Runs once here so the first frame already shows real labels instead of the placeholders.
        refresh();
    }

    /**
     * Registers a button of height 19 through method_37063 and attaches the hint text through
     * method_47400. The created button is returned so callers can keep it for refresh.
     */
    private CompanionTheme.Button button(int bx, int by, int bw, String label,
                                           Runnable action, String hint, boolean accent) {
        CompanionTheme.Button b = method_37063(new CompanionTheme.Button(bx, by, bw, 19,
                label, accent, action));
        b.method_47400(net.minecraft.class_7919
                .method_47407(class_2561.method_43470(hint)));
        return b;
    }

    /**
     * Picking a mode always re-enables the lens. Overlays are switched on only for historical
     * mode, and only when at least one rewind step has been received.
     */
    private void chooseMode(String mode) {
        ArLens.setMode(mode);
        ArLens.setEnabled(true);
        if (mode.equals("historical") && hasPreview()) CompanionClient.setOverlaysEnabled(true);
        refresh();
    }

    /**
     * In historical mode Detail opens CompanionScreen(1) for plan review; in activity mode the
     * focused event is opened by CompanionClient.
     */
    private void openDetail() {
        if (historical()) this.field_22787.method_1507(new CompanionScreen(1));
        else CompanionClient.openFocusedDetail();
    }

    @Override
    public void method_25393() { refresh(); }

    private void refresh() {
        // Before layout the button fields are null, and the rest of refresh would throw on them.
        if (enabled == null) return;
        boolean history = historical();
        boolean preview = hasPreview();
        // The historical branch below overwrites summary and location without changing
        // preparedEvent. Clearing it here forces the activity text to be rebuilt when the mode
        // switches back, even if the focused map is the same object.
        if (!preparedMode.equals(ArLens.mode())) {
            preparedMode = ArLens.mode();
            preparedEvent = null;
        }
        label(enabled, ArLens.enabled() ? "AR: on" : "AR: off");
        // A leading bullet marks the active mode.
        label(activity, history ? "Activity" : "• Activity");
        label(historical, history ? "• Historical" : "Historical");
        label(actor, history ? "Plan actor scope"
                : optionLabel(ArLens.actors(), ArLens.actorFilter(), "All actors"));
        label(action, history ? "Plan action scope"
                : optionLabel(ArLens.actions(), ArLens.actionFilter(), "All actions"));
        // In historical mode actor, action, range and time are disabled, because that scope comes
        // from the reviewed plan.
        actor.field_22763 = action.field_22763 = range.field_22763 = time.field_22763 = !history;
        if (history) {
            net.minecraft.class_7919 hint = net.minecraft.class_7919.method_47407(class_2561.method_43470("Historical scope belongs to the reviewed server plan. Change actor, action or time in Rewind, then preview and review again."));
            actor.method_47400(hint); action.method_47400(hint);
        } else {
            actor.method_47400(net.minecraft.class_7919.method_47407(class_2561.method_43470("Local actor filter: " + optionLabel(ArLens.actors(), ArLens.actorFilter(), "all received actors") + ". The server query is unchanged.")));
            action.method_47400(net.minecraft.class_7919.method_47407(class_2561.method_43470("Local action filter: " + optionLabel(ArLens.actions(), ArLens.actionFilter(), "all received actions") + ". The server query is unchanged.")));
        }
        label(range, ArLens.range() + " blocks");
        label(time, String.valueOf(ArLens.timeWindow()));
        // The focus arrows need activity mode and at least one visible hotspot.
        previous.field_22763 = next.field_22763 = !history && ArLens.visibleCount() > 0;
        label(detail, history ? "Review plan" : "Detail");
        // Detail stays usable in historical mode for plan review; in activity mode it needs
        // non-empty focused evidence.
        detail.field_22763 = history || !CompanionClient.focusedEvidence().isEmpty();
        clear.field_22763 = !history;
        label(aim, ArLens.autoFocus() ? "Aim: follow" : "Focus: pinned");
        aim.field_22763 = !history;
        label(holograms, CompanionClient.ghostModelsEnabled() ? "Holograms: on" : "Holograms: off");
        // Holograms can be toggled in activity mode, and in historical mode only once preview
        // steps exist.
        holograms.field_22763 = !history || preview;

        Map<String, Object> event = CompanionClient.focusedEvidence();
        // The comparison is by reference, so EvidenceText is called again only when
        // focusedEvidence returns a different map instance.
        if (event != preparedEvent) {
            preparedEvent = event;
            summary = event.isEmpty() ? "Search Nearby, then focus a received hotspot."
                    : EvidenceText.summary(event);
            location = event.isEmpty() ? "" : EvidenceText.location(event)
                    + " · " + EvidenceText.utc(event);
        }
        // A non-blank rewindMessage takes priority over everything else. Otherwise, with 3 steps
        // in rewindSteps and phase P, the summary reads "Historical preview · P · 3 received
        // steps".
        if (history) {
            Map<String, Object> state = CompanionClient.engine().uiState();
            Map<String, Object> rewind = map(state, "rewind");
            String transport = string(state, "rewindMessage");
            summary = !transport.isBlank() ? transport
                    : preview ? "Historical preview · " + string(rewind, "phase") + " · "
                    + listSize(state.get("rewindSteps")) + " received steps"
                    : "No received historical preview. Open Review plan to begin.";
            location = "Ghosts are visual only · " + CompanionClient.ghostModelCap()
                    + " model cap · unsupported states use markers";
        }
        Map<String, Object> state = CompanionClient.engine().uiState();
        Map<String, Object> snapshot = map(state, "snapshot");
        // Player identity and since window are recomputed on every refresh, so the search button
        // always acts on the latest filter and snapshot.
        playerIdentity = selectedPlayer();
        serverSince = searchSince(snapshot);
        // Player search needs activity mode and the engine's local_search feature.
        searchPlayer.field_22763 = !history
                && CompanionClient.engine().feature("local_search");
        label(searchPlayer, playerIdentity.isBlank() ? "Search name / UUID"
                : "Search player nearby");
        searchPlayer.method_47400(net.minecraft.class_7919.method_47407(class_2561.method_43470("New server search / local / current position ±"
                + ArLens.range() + " blocks / previous " + serverSince + " / player "
                + (playerIdentity.isBlank() ? "entered in server filters" : playerIdentity)
                + ". This replaces pending asynchronous investigation work. AR filters alone never search the server.")));
        // Teleport needs both the teleport and teleport_preview features, activity mode and
        // non-empty focused evidence. The hint explains whichever condition is missing, checking
        // features first.
        boolean teleportSupported = CompanionClient.engine().feature("teleport")
                && CompanionClient.engine().feature("teleport_preview");
        teleport.field_22763 = !history && teleportSupported && !CompanionClient.focusedEvidence().isEmpty();
        teleport.method_47400(net.minecraft.class_7919.method_47407(class_2561.method_43470(
                !teleportSupported ? "Server update required: evidence teleport needs destination preview and teleport capabilities."
                        : history ? "Choose a received investigation event before teleport review."
                        : "Review a server-proposed safe landing near this evidence. No movement occurs until you confirm that landing.")));
        // Only one quality prefix is shown, with precedence incomplete, then oldRows, then
        // snapshot partial. Each test uses Boolean.TRUE.equals, so a missing or non-boolean value
        // counts as false.
        String quality = Boolean.TRUE.equals(state.get("incomplete")) ? "INCOMPLETE · "
                : Boolean.TRUE.equals(state.get("oldRows")) ? "OLD SNAPSHOT · "
                : Boolean.TRUE.equals(snapshot.get("partial")) ? "PARTIAL · " : "";
        // Example for activity mode with no quality flags: 4 visible out of 10 received gives "4 /
        // 10 received · local filters".
        scope = history ? Boolean.TRUE.equals(state.get("rewindIncomplete"))
                ? "INCOMPLETE REVIEW / historical preview"
                : "HISTORICAL PREVIEW / exact reviewed scope"
                : quality + ArLens.visibleCount() + " / " + ArLens.totalCount()
                + " received · local filters";
        // Only the display copies are shortened by CompanionTheme.fit; the readout below receives
        // the full strings.
        displayScope = CompanionTheme.fit(scope, w - 34);
        displaySummary = CompanionTheme.fit(summary, w - 22);
        // When there is no location, the lens scope message takes its line.
        displayLocation = CompanionTheme.fit(
                location.isBlank() ? ArLens.scopeMessage() : location, w - 22);
        // ScopeDrawer later reads this full multi-line text from the readout's fullText.
        readout.update(scope + "\n" + summary + "\n" + location
                + "\n" + ArLens.scopeMessage()
                + "\nServer source: " + string(snapshot, "source")
                + "\nServer filters: " + string(snapshot, "filters")
                + "\nCoverage: " + string(snapshot, "message")
                + "\nClose the strip to move and aim in the world. No server request is sent by AR filters.");
    }

    @Override
    protected void renderCompanion(net.minecraft.class_332 c, int mouseX, int mouseY, float delta) {
        // Drawing order matters: panel, border and top stripe first, then the three text lines,
        // and the child widgets last so they are painted on top.
        CompanionTheme.box(c, x, y, w, h, 0xF20E1923);
        CompanionTheme.border(c, x, y, w, h, CompanionTheme.LINE);
        // The stripe colour marks the mode: CompanionTheme.TEAL for historical, the fixed colour
        // otherwise.
        c.method_25294(x + 1, y, x + w - 1, y + 2,
                historical() ? CompanionTheme.TEAL : 0xFFF409C7);
        CompanionTheme.text(c, "L / AR LENS", x + 10, y + 11, 0xFFF409C7);
        // These lines fall inside the readout rectangle (y + 144 to y + 185); the readout draws
        // only its marker and border, so the text stays readable.
        CompanionTheme.text(c, displayScope, x + 11, y + 147,
                historical() ? CompanionTheme.TEAL : 0xFFF409C7);
        CompanionTheme.text(c, displaySummary, x + 11, y + 160, CompanionTheme.TEXT);
        CompanionTheme.text(c, displayLocation, x + 11, y + 173, CompanionTheme.MUTED);
        renderChildren(c, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // A click outside the panel closes the strip and is consumed; a click exactly on the edge
        // counts as inside.
        if (mouseX < x || mouseX > x + w || mouseY < y || mouseY > y + h) {
            method_25419();
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Either bound key closes the strip, so the key that opened it also closes it.
        if (CompanionClient.WORKSPACE_KEY.method_1417(key, scan)
                || CompanionClient.AR_KEY.method_1417(key, scan)) {
            method_25419();
            return true;
        }
        // The arrow keys cycle focus only in activity mode; in historical mode they go to the
        // default handling.
        if (!historical() && key == GLFW.GLFW_KEY_LEFT) {
            ArLens.cycleFocus(-1);
            refresh();
            return true;
        }
        if (!historical() && key == GLFW.GLFW_KEY_RIGHT) {
            ArLens.cycleFocus(1);
            refresh();
            return true;
        }
        return super.method_25404(key, scan, mods);
    }

    @Override public void method_25419() { this.field_22787.method_1507(null); }
    @Override public boolean method_25421() { return false; }

    private boolean historical() {
        return ArLens.mode().equals("historical");
    }

    private boolean hasPreview() {
        // A missing or non-list rewindSteps value has size 0, so it counts as no preview.
        return listSize(CompanionClient.engine().uiState().get("rewindSteps")) > 0;
    }

    /**
     * With an actor filter set, the first event in uiState events whose actorId equals the filter
     * replaces the focused event. If none matches, the focused event is kept and the check that
     * follows returns blank unless that event matches the filter.
     */
    private String selectedPlayer() {
        String filter = ArLens.actorFilter();
        Map<String, Object> event = CompanionClient.focusedEvidence();
        if (!filter.isBlank()) {
            Object rows = CompanionClient.engine().uiState().get("events");
            if (rows instanceof List<?> list) for (Object row : list) {
                if (row instanceof Map<?, ?> raw) {
                    @SuppressWarnings("unchecked") Map<String, Object> candidate =
                            (Map<String, Object>) raw;
                    if (ActivityLens.actorId(candidate).equals(filter)) { event = candidate; break; }
                }
            }
        }
        if (!filter.isBlank() && !ActivityLens.actorId(event).equals(filter)) return "";
        // Only player actors can be searched; any other actor_kind, or a missing one, gives blank.
        if (!"player".equals(string(event, "actor_kind"))) return "";
        String id = string(event, "actor_id");
        // The stored actor_id is preferred; actor_name is used only when the id is blank.
        return id.isBlank() ? string(event, "actor_name") : id;
    }

    /**
     * A local window such as "7d" is used as it is, because matches needs the whole string to fit.
     * Otherwise the snapshot filters are split on whitespace: for "world=a since=6h" the token
     * since=6h gives "6h". With neither, the result is "24h".
     */
    private static String searchSince(Map<String, Object> snapshot) {
        String local = ArLens.timeWindow();
        if (local.matches("[0-9]+[smhdw]")) return local;
        for (String term : string(snapshot, "filters").split("\\s+")) {
            if (term.startsWith("since=") && term.substring(6).matches("[0-9]+[smhdw]"))
                return term.substring(6);
        }
        return "24h";
    }

    private static void label(CompanionTheme.Button button, String label) {
        // The message is replaced only when its text changes, so repeated refreshes do not rebuild
        // identical labels.
        if (!button.method_25369().getString().equals(label))
            button.method_25355(class_2561.method_43470(label));
    }

    /**
     * A null or blank id means no filter and shows the "all" text; an id missing from the options
     * is shown as the raw id.
     */
    private static String optionLabel(List<ArLens.Option> options, String id, String all) {
        if (id == null || id.isBlank()) return all;
        for (ArLens.Option option : options) if (option.id().equals(id)) return option.label();
        return id;
    }

    private static String string(Map<?, ?> map, String key) {
        Object value = map.get(key);
        // A missing key and an explicit null value both become "", so callers never get null.
        return value == null ? "" : String.valueOf(value);
    }

    private static int listSize(Object value) {
        return value instanceof List<?> list ? list.size() : 0;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> state, String key) {
        // Any value that is not a map becomes an empty immutable map, so later lookups return null
        // instead of throwing.
        return state.get(key) instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    /**
     * A clickable widget whose message holds the full readout text plus an instruction. It paints
     * only a border and an "i" marker, and its action opens ScopeDrawer.
     */
    private final class ArReadout extends net.minecraft.class_4185 {
        private String fullText = "";
        ArReadout(int x, int y, int w, int h) {
            super(x, y, w, h, class_2561.method_43470("AR scope and focused evidence"),
                    b -> ArToolsScreen.this.field_22787.method_1507(new ScopeDrawer()), field_40754);
            method_47400(net.minecraft.class_7919.method_47407(class_2561.method_43470("Received evidence only.\nClick or press Enter for full scope.\nNo server action.")));
        }

        void update(String text) {
            // Identical text is skipped, so refreshing with unchanged text leaves the message as
            // it is.
            if (text.equals(fullText)) return;
            fullText = text;
            method_25355(class_2561.method_43470(text + " Press Enter to open the full scope readout."));
        }

        /**
         * Both render overrides draw the same thing through paint.
         */
        public void method_48579(net.minecraft.class_332 c, int mx, int my, float delta) {
            paint(c);
        }

        public void renderWidget(net.minecraft.class_332 c, int mx, int my, float delta) {
            paint(c);
        }

        private void paint(net.minecraft.class_332 c) {
            // The border appears only when the widget is focused or hovered; focus uses the accent
            // colour and hover uses CompanionTheme.LINE.
            if (method_25370() || method_49606())
                CompanionTheme.border(c, method_46426(), method_46427(), method_25368(),
                        method_25364(), method_25370() ? 0xFFF409C7 : CompanionTheme.LINE);
            CompanionTheme.text(c, "i", method_46426() + method_25368() - 8,
                    method_46427() + 3, CompanionTheme.MUTED);
        }
    }

    /**
     * A scrollable panel that shows the readout text as it was when the drawer opened. Lines are
     * wrapped once during layout, and each scroll input passes through move, which keeps scroll
     * inside the content height.
     */
    private final class ScopeDrawer extends CompanionBaseScreen {
        /**
         * Captured once at construction, so later readout updates do not change an open drawer.
         */
        private final String body = ArToolsScreen.this.readout.fullText;
        /**
         * Compared in method_25393 to close the drawer when the engine's connection generation
         * changes.
         */
        private final long generation = CompanionClient.engine().connectionGeneration();
        private java.util.List<net.minecraft.class_5481> lines = java.util.List.of();
        private int px, py, pw, ph, scroll, bodyHeight;

        ScopeDrawer() { super(class_2561.method_43470("AR scope and captured evidence")); }
        @Override protected void method_25426() {
            pw = Math.min(348, field_22789 - 20);
            ph = Math.min(294, field_22790 - 20);
            px = field_22789 - pw - 10;
            py = field_22790 - ph - 10;
            // For ph = 294 this leaves 219 units of body height for the text.
            bodyHeight = ph - 75;
            java.util.ArrayList<net.minecraft.class_5481> prepared = new java.util.ArrayList<>();
            // The -1 limit keeps trailing empty paragraphs. Blank paragraphs are replaced with a
            // single space before wrapping to pw - 30.
            for (String paragraph : body.split("\n", -1)) {
                prepared.addAll(field_22793.method_1728(
                        class_2561.method_43470(paragraph.isBlank() ? " " : paragraph), pw - 30));
            }
            lines = java.util.List.copyOf(prepared);
            ScopeContent content = method_37063(new ScopeContent(
                    px + 10, py + 33, pw - 20, bodyHeight));
            // Passing the content widget to method_48265 lets the arrow and page keys reach its
            // key handler.
            method_48265(content);
            method_37063(new CompanionTheme.Button(px + 10, py + ph - 31, 100, 20,
                    "Back to AR", false, this::method_25419));
        }
        @Override protected void renderCompanion(net.minecraft.class_332 c, int mx, int my, float delta) {
            CompanionTheme.box(c, px, py, pw, ph, 0xF70E1923);
            CompanionTheme.border(c, px, py, pw, ph, 0xFFF409C7);
            CompanionTheme.text(c, "AR / SCOPE & EVIDENCE", px + 10, py + 12,
                    0xFFF409C7);
            CompanionTheme.text(c, "Local readout · scroll to read", px + 117,
                    py + ph - 25, CompanionTheme.MUTED);
            renderChildren(c, mx, my, delta);
        }
        /**
         * Scroll is clamped between 0 and the content height minus bodyHeight, with 11 units per
         * line. For 30 lines and bodyHeight 219 the maximum is 330 - 219 = 111, and shorter
         * content stays at 0.
         */
        private void move(int amount) {
            scroll = Math.max(0, Math.min(Math.max(0,
                    lines.size() * 11 - bodyHeight), scroll + amount));
        }
        public boolean method_25401(double mx, double my, double amount) {
            // One wheel step of -1 moves 22 units, two lines, down; positive amounts move up.
            move((int) (-amount * 22.0));
            return true;
        }
        public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
            // Only the vertical component scrolls; horizontal input is ignored.
            return method_25401(mx, my, vertical);
        }
        @Override public boolean method_25402(double mx, double my, int button) {
            if (mx < px || mx > px + pw || my < py || my > py + ph) {
                method_25419();
                return true;
            }
            return super.method_25402(mx, my, button);
        }
        @Override public void method_25393() {
            if (generation != CompanionClient.engine().connectionGeneration()) method_25419();
        }
        /**
         * Returns to the same strip instance, which keeps its state and refreshes on its own.
         */
        @Override public void method_25419() { field_22787.method_1507(ArToolsScreen.this); }
        @Override public boolean method_25421() { return false; }

        /**
         * Draws only the slice of wrapped lines that can be visible for the current scroll, plus a
         * scrollbar.
         */
        private final class ScopeContent extends net.minecraft.class_4185 {
            ScopeContent(int x, int y, int w, int h) {
                super(x, y, w, h, class_2561.method_43470(body
                        + " Arrow keys or Page Up and Page Down scroll the readout."),
                        b -> {}, field_40754);
            }
            public void method_48579(net.minecraft.class_332 c, int mx, int my, float delta) {
                paint(c);
            }
            public void renderWidget(net.minecraft.class_332 c, int mx, int my, float delta) {
                paint(c);
            }
            private void paint(net.minecraft.class_332 c) {
                c.method_44379(method_46426(), method_46427(),
                        method_46426() + method_25368(), method_46427() + method_25364());
                // Example: with scroll 111 and height 219, first = 10 and last = min(30, 330 / 11
                // + 2) = 30. The + 2 covers partly visible lines at the bottom edge.
                int first = scroll / 11;
                int last = Math.min(lines.size(), (scroll + method_25364()) / 11 + 2);
                for (int i = first; i < last; i++) {
                    c.method_51430(field_22793, lines.get(i), method_46426() + 3,
                            method_46427() + i * 11 - scroll, CompanionTheme.MUTED, false);
                }
                c.method_44380();
                // The bar is drawn only when the text is taller than the widget, which also keeps
                // the divisor below positive.
                if (lines.size() * 11 > method_25364()) {
                    // The thumb is proportional but at least 12 tall: 219 * 219 / 330 = 145. At
                    // scroll 111, top = 74 * 111 / 111 = 74, so the thumb reaches the bottom
                    // exactly.
                    int thumb = Math.max(12, method_25364() * method_25364() / (lines.size() * 11));
                    int top = (int) ((double) ((method_25364() - thumb) * scroll)
                            / (lines.size() * 11 - method_25364()));
                    c.method_25294(method_46426() + method_25368() - 2, method_46427(),
                            method_46426() + method_25368(), method_46427() + method_25364(),
                            CompanionTheme.LINE);
                    c.method_25294(method_46426() + method_25368() - 2, method_46427() + top,
                            method_46426() + method_25368(), method_46427() + top + thumb,
                            0xFFF409C7);
                }
                if (method_25370()) CompanionTheme.border(c, method_46426() - 2, method_46427() - 2,
                        method_25368() + 4, method_25364() + 4, CompanionTheme.LINE);
            }
            @Override public boolean method_25404(int key, int scan, int mods) {
                if (key == GLFW.GLFW_KEY_DOWN) { move(22); return true; }
                if (key == GLFW.GLFW_KEY_UP) { move(-22); return true; }
                // A page step is one line shorter than the body, so one line stays on screen
                // across pages.
                if (key == GLFW.GLFW_KEY_PAGE_DOWN) { move(bodyHeight - 11); return true; }
                if (key == GLFW.GLFW_KEY_PAGE_UP) { move(11 - bodyHeight); return true; }
                if (key == GLFW.GLFW_KEY_HOME) { scroll = 0; return true; }
                // The amount lands scroll exactly on Integer.MAX_VALUE without overflow, and move
                // then clamps it to the real maximum.
                if (key == GLFW.GLFW_KEY_END) { move(Integer.MAX_VALUE - scroll); return true; }
                return super.method_25404(key, scan, mods);
            }
        }
    }

    /**
     * Lists received actor or action options behind a text query and shows them as a fixed number
     * of paged rows. Choosing a row applies the filter through ArLens and returns to the strip.
     */
    private final class FilterPicker extends CompanionBaseScreen {
        private final boolean actors;
        private final java.util.List<ArLens.Option> options;
        private final java.util.function.Consumer<String> choose;
        private final long generation = CompanionClient.engine().connectionGeneration();
        private final java.util.List<CompanionTheme.Button> rows = new java.util.ArrayList<>();
        private java.util.List<ArLens.Option> filtered = java.util.List.of();
        private net.minecraft.class_342 filter;
        private CompanionTheme.Button previousPage, nextPage;
        private int px, py, pw, ph, offset;

        FilterPicker(boolean actors) {
            super(class_2561.method_43470(
                    actors ? "Filter received actors" : "Filter received actions"));
            this.actors = actors;
            // The setter is picked once, so every selection path, whether row click or Enter,
            // applies the same kind of filter.
            this.choose = actors ? ArLens::setActorFilter : ArLens::setActionFilter;
            java.util.List<ArLens.Option> values = new java.util.ArrayList<>();
            // The empty-id entry always comes first and means clear the filter. Blank ids from
            // ArLens are skipped, so only one clearing row exists.
            values.add(new ArLens.Option("", actors
                    ? "All received actors" : "All received actions"));
            for (ArLens.Option value : actors ? ArLens.actors() : ArLens.actions()) {
                if (!value.id().isBlank()) values.add(value);
            }
            options = java.util.List.copyOf(values);
        }

        @Override protected void method_25426() {
            pw = Math.min(332, field_22789 - 20);
            ph = Math.min(242, field_22790 - 20);
            px = field_22789 - pw - 10;
            py = field_22790 - ph - 10;
            rows.clear();
            filter = method_37063(new net.minecraft.class_342(field_22793, px + 10, py + 33,
                    pw - 20, 19, class_2561.method_43470(
                            "Find a received " + (actors ? "actor" : "action"))));
            filter.method_1880(256);
            // Each edit of the query jumps back to the first page before filtering.
            filter.method_1863(value -> {
                offset = 0;
                updateRows();
            });
            // Row count fits the panel height, with at least 3 rows; ph = 242 gives (242 - 109) /
            // 22 = 6.
            int count = Math.max(3, (ph - 109) / 22);
            for (int i = 0; i < count; i++) {
                int slot = i;
                rows.add(method_37063(new CompanionTheme.Button(px + 10,
                        py + 59 + i * 22, pw - 20, 19, "", false, () -> {
                    // Each row maps to offset + slot; clicks past the end of the filtered list do
                    // nothing.
                    int index = offset + slot;
                    if (index < filtered.size()) {
                        choose.accept(filtered.get(index).id());
                        method_25419();
                    }
                })));
            }
            // Paging moves by one full page of rows, and going back stops at 0.
            previousPage = method_37063(new CompanionTheme.Button(px + 10, py + ph - 32,
                    55, 20, "<", false, () -> { offset = Math.max(0, offset - rows.size());
                        updateRows(); }));
            nextPage = method_37063(new CompanionTheme.Button(px + 70, py + ph - 32,
                    55, 20, ">", false, () -> { offset += rows.size(); updateRows(); }));
            // Only the actor picker gets the server search button, enabled by the local_search
            // feature; with pw = 332 it is 92 wide.
            if (actors) {
                CompanionTheme.Button server = method_37063(new CompanionTheme.Button(
                        px + 130, py + ph - 32, pw - 240, 20, "Search name", false,
                        DockedInspectorScreen::openPlayerSearchFilters));
                server.method_47400(net.minecraft.class_7919.method_47407(class_2561.method_43470("Enter any player name or UUID in the server query filters, then press Nearby. This is separate from local filtering of received actors.")));
                server.field_22763 = CompanionClient.engine().feature("local_search");
            }
            method_37063(new CompanionTheme.Button(px + pw - 100, py + ph - 32,
                    90, 20, "Back", false, this::method_25419));
            updateRows();
            method_48265(filter);
        }

        private void updateRows() {
            // An empty query matches every option, because contains("") is true. Matching ignores
            // case and looks at both id and label.
            String query = filter.method_1882().trim().toLowerCase(java.util.Locale.ROOT);
            filtered = options.stream().filter(option -> option.id().toLowerCase(java.util.Locale.ROOT).contains(query)
                    || option.label().toLowerCase(java.util.Locale.ROOT).contains(query)).toList();
            // Offset is clamped to the last matching index rather than to a page start. For
            // example, 8 matches with offset 12 become offset 7.
            offset = Math.max(0, Math.min(offset, Math.max(0, filtered.size() - 1)));
            for (int i = 0; i < rows.size(); i++) {
                CompanionTheme.Button row = rows.get(i);
                int index = offset + i;
                // Rows beyond the matches are both hidden and disabled, so they cannot be clicked.
                row.field_22764 = index < filtered.size();
                row.field_22763 = row.field_22764;
                if (row.field_22764) {
                    ArLens.Option value = filtered.get(index);
                    label(row, value.label());
                    row.method_47400(net.minecraft.class_7919.method_47407(class_2561.method_43470(
                            value.label() + "\n" + (value.id().isBlank() ? "Clear this local filter" : value.id()))));
                }
            }
            // The null checks cover any call made before the paging buttons exist.
            if (previousPage != null) previousPage.field_22763 = offset > 0;
            // Next is enabled only while matches remain past the current page.
            if (nextPage != null) nextPage.field_22763 = offset + rows.size() < filtered.size();
        }

        @Override protected void renderCompanion(net.minecraft.class_332 c, int mx, int my, float delta) {
            CompanionTheme.box(c, px, py, pw, ph, 0xFA0E1923);
            CompanionTheme.border(c, px, py, pw, ph, 0xFFF409C7);
            CompanionTheme.text(c, actors ? "LOCAL / RECEIVED ACTORS" : "LOCAL / RECEIVED ACTIONS",
                    px + 10, py + 12, 0xFFF409C7);
            CompanionTheme.text(c, CompanionTheme.fit(
                    filtered.size() + " matching options · server scope unchanged",
                    pw - 20), px + 10, py + ph - 46, CompanionTheme.MUTED);
            renderChildren(c, mx, my, delta);
        }

        @Override public void method_25393() {
            if (generation != CompanionClient.engine().connectionGeneration()) method_25419();
        }
        @Override public boolean method_25402(double mx, double my, int button) {
            if (mx < px || mx > px + pw || my < py || my > py + ph) {
                method_25419();
                return true;
            }
            return super.method_25402(mx, my, button);
        }
        @Override public boolean method_25404(int key, int scan, int mods) {
            // Enter applies the option only when exactly one matches. The "All received" row can
            // count as that match when its label contains the query.
            if (key == GLFW.GLFW_KEY_ENTER && filtered.size() == 1) {
                choose.accept(filtered.get(0).id());
                method_25419();
                return true;
            }
            return super.method_25404(key, scan, mods);
        }
        @Override public void method_25419() {
            field_22787.method_1507(ArToolsScreen.this);
        }
        @Override public boolean method_25421() { return false; }
    }
}
