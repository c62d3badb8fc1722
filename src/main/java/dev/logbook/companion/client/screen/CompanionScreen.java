/*
 * Builds a three-tab moderator workspace for evidence search, historical block rewind and server
 * signals, plus nested action and preference menus. Layout methods create widgets from the current
 * view and screen size. The per-tick update pulls a fresh UI state map from the client engine and
 * re-derives rows, selection and map points when the events object changes. It also enables each
 * gated button from server capability and local conditions. Rendering reads that derived state,
 * and every user request goes through the engine, whose submission results feed one notice toast.
 * Many actions rebuild the whole layout, so widget references held in fields are replaced on each
 * pass.
 */
package dev.logbook.companion.client.screen;

import co.playcdu.logbook.companion.core.ClientEngine;
import co.playcdu.logbook.companion.core.EvidenceText;
import co.playcdu.logbook.companion.core.Models;
import co.playcdu.logbook.companion.core.QueryValidator;
import co.playcdu.logbook.companion.core.RewindEvidence;

import dev.logbook.companion.client.CompanionClient;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_4185;
import net.minecraft.class_5481;
import net.minecraft.class_6379;
import net.minecraft.class_7919;

import org.lwjgl.glfw.GLFW;

/**
 * All state lives on this instance; the nested menus reach it through the outer instance and hand
 * control back by reopening it rather than closing.
 */
public final class CompanionScreen extends CompanionBaseScreen {
    /**
     * Row timestamps are formatted as month-day and time in UTC whatever the machine's zone;
     * prepareRows never passes a zero timestamp here and shows it as unknown instead.
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")
        .withZone(ZoneId.of("UTC"));

    /**
     * Filter terms edited by the inputs and the scope dialogs; every search and preview query is
     * built from this object, so its contents are what the next request sends.
     */
    private final InvestigationFilters filters = new InvestigationFilters();
    /**
     * Gated buttons of the current layout; cleared at the start of each layout pass and evaluated
     * every tick to set each button's enabled state and tooltip.
     */
    private final List<Gate> gates = new ArrayList<>();
    /**
     * Latest UI state map from the engine, refreshed at layout and on every tick; rendering and
     * gates read it through the typed accessors, which turn missing keys into defaults.
     */
    private Map<String, Object> view = Map.of();
    /**
     * Received events after the local position filter and the optional actor sort; selectedIndex,
     * rowDisplays and list clicks all index into this list.
     */
    private List<Map<String, Object>> rows = List.of();
    private List<EvidenceMap.Point> mapPoints = List.of();
    /**
     * Display strings aligned by index with rows; rowDisplayWidth records the list width they were
     * fitted to, and setting it to zero forces a rebuild.
     */
    private List<RowDisplay> rowDisplays = List.of();
    private int rowDisplayWidth;
    /**
     * Query strings the cached validations belong to; a cached result is reused only while the
     * current query string is equal and submit has not cleared the cache.
     */
    private String validatedQuery = "";
    private String validatedRewindQuery = "";
    private Models.Validation searchValidation;
    private Models.Validation rewindValidation;
    private Map<String, String> searchErrors = Map.of();
    private Map<String, String> rewindErrors = Map.of();
    /**
     * Identity of the events object last derived; the tick compares it by reference, and setting
     * it to null forces one re-derivation.
     */
    private Object lastEvents;
    /**
     * Selection is tracked by event id and session as well as index, so selected() can reject a
     * stale index after rows are rebuilt or a new snapshot arrives.
     */
    private String selectedId = "";
    private String selectedSession = "";
    private String notice = "";
    private String aggregateGroup = "action";
    private String lastAvailability = "";
    private String lastOperationMessage = "";
    /**
     * Time until which the notice toast stays visible; flash sets it 6.5 seconds ahead.
     */
    private long noticeUntil;
    /**
     * Time of the last filter edit and of the last sent search; searches are held until 500 ms
     * after an edit and 1 s after the previous search.
     */
    private long lastEdit;
    private long lastSearch;
    /**
     * Starts at -1 so that the first tick differs from the engine's generation and runs the reset
     * branch.
     */
    private long generation = -1;
    /**
     * 0 lays out the evidence tab and 1 the rewind tab; any other value lays out and renders the
     * signals tab.
     */
    private int tab;
    /**
     * Scroll offsets in pixels. The list offset is clamped when painted and the detail offset when
     * rendered; the signals offset has a floor of zero and a wheel cap of 12,000.
     */
    private int listOffset;
    private int detailOffset;
    private int signalsOffset;
    private int selectedIndex = -1;
    private int currentPage = 1;
    private int rewindPage = 1;
    /**
     * Geometry shared by layout and rendering: each layout method writes these, and rendering, hit
     * testing and scroll routing read them. Rendering a tab therefore assumes its own layout
     * method ran last.
     */
    private int contentY;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int detailX;
    private int detailW;
    /**
     * On narrow screens the detail pane replaces the list instead of sitting beside it; layout
     * forces this false whenever the width allows a split.
     */
    private boolean detailTab;
    private boolean mapMode;
    private boolean sortActor;
    private boolean localTime;
    private boolean hidePositions;
    /**
     * Number of position samples among the received events before any are hidden; it drives the
     * toggle label and disables the toggle when zero.
     */
    private int positionCount;
    private CompanionTheme.Button positionToggle;

    private class_342 sinceInput;
    private class_342 playerInput;
    private class_342 objectInput;
    private EventList listWidget;
    private DetailPane detailPane;
    private RewindStatusLine rewindStatusLine;
    private InvestigationStatusLine investigationStatusLine;
    private Map<String, Object> hoveredMapEvent;
    /**
     * Layout cache for the detail pane. It is rebuilt when the event object shown, the pane width
     * or the local time choice differs from the values recorded here, or when detailLayout is
     * nulled.
     */
    private Map<String, Object> detailLayoutEvent;
    private EvidenceDetailLayout detailLayout;
    private boolean technicalDetails;
    private int detailLayoutWidth;
    private boolean detailLayoutLocalTime;
    /**
     * Cumulative render time in nanoseconds and frame count for this screen.
     */
    private long drawNanos;
    private long drawCount;
    /**
     * Plan id seen before a preview was requested elsewhere. While set, the tick waits for a
     * different ready plan and then loads its first review page; nextReviewAttempt spaces those
     * attempts one second apart.
     */
    private String pendingReviewPrior;
    private long nextReviewAttempt;

    /**
     * Seeds the filters from the current snapshot header, so reopening the workspace shows the
     * filters of the last received search; with no snapshot the filter defaults stay.
     */
    public CompanionScreen() {
        super(class_2561.method_43470("Logbook Companion — moderator workspace"));
        Models.Snapshot snapshot = engine().state().snapshot();
        if (snapshot != null) {
            filters.values.clear();
            filters.values.putAll(QueryValidator.terms(
                Models.string(snapshot.header(), "filters")
            ));
        }
    }

    /**
     * Any tab index is accepted; values other than 0 and 1 open the signals tab.
     */
    public CompanionScreen(int initialTab) {
        this();
        this.tab = initialTab;
    }

    /**
     * Builds a screen whose filters come only from a space-separated key=value string, replacing
     * any seeded from the snapshot. A term is kept only when '=' follows at least one character,
     * and the value is everything after the first '=': "object=a=b" sets object to "a=b", while
     * "=x" and "player" are skipped.
     */
    static CompanionScreen fromQuery(String query) {
        CompanionScreen screen = new CompanionScreen();
        screen.filters.values.clear();
        for (String term : query.split(" ")) {
            int equals = term.indexOf('=');
            if (equals > 0) {
                screen.filters.set(term.substring(0, equals), term.substring(equals + 1));
            }
        }
        return screen;
    }

    /**
     * Opens on the rewind tab and arms the automatic review load, which fires only once the engine
     * reports a ready plan that differs from prior.
     */
    static CompanionScreen reviewAfterPreview(String prior) {
        CompanionScreen screen = new CompanionScreen(1);
        screen.pendingReviewPrior = prior;
        return screen;
    }

    private ClientEngine engine() {
        return CompanionClient.engine();
    }

    /**
     * Lays out the shared header and then the active tab. Each pass clears the gates and nulls the
     * tab-specific widgets first, so a tab that does not create them leaves no stale reference for
     * the tick or the renderer. While the server is not ready, a centred access check button is
     * added over the content.
     */
    @Override
    protected void method_25426() {
        gates.clear();
        view = engine().uiState();
        lastAvailability = str(view, "availability");
        listWidget = null;
        detailPane = null;
        rewindStatusLine = null;
        investigationStatusLine = null;
        // Compact heights move the tabs up into the header row beside the "L /" glyph, because the
        // header words are not drawn then.
        int sidebarW = compact() ? 44 : 12;
        int bodyY = compact() ? 6 : 34;
        int tabW = compact() ? 60 : 76;
        add(new CompanionTheme.Button(
            sidebarW,
            bodyY,
            tabW,
            20,
            "Evidence",
            tab == 0,
            () -> switchTab(0)
        ));
        add(new CompanionTheme.Button(
            sidebarW + tabW + 5,
            bodyY,
            compact() ? 60 : 70,
            20,
            "Rewind",
            tab == 1,
            () -> switchTab(1)
        ));
        // The third tab starts after the second tab plus a 5-pixel gap. Compact: the second spans
        // sidebarW+65 to sidebarW+125 and the third starts at sidebarW+130. Full: the second ends
        // at sidebarW+151 and the third starts at sidebarW+156.
        add(new CompanionTheme.Button(
            sidebarW + tabW + (compact() ? 70 : 80),
            bodyY,
            compact() ? 60 : 68,
            20,
            "Signals",
            tab == 2,
            () -> switchTab(2)
        ));
        add(new CompanionTheme.Button(
            this.field_22789 - 80,
            bodyY,
            68,
            20,
            "Settings",
            false,
            this::settings
        ));

        if (tab == 0) {
            initEvidence();
        } else if (tab == 1) {
            initRewind();
        } else {
            initSignals();
        }
        // The action sends the engine's hello through submit, so a request that is not sent
        // surfaces as a notice.
        if (!ready()) {
            add(new CompanionTheme.Button(
                Math.max(12, this.field_22789 / 2 - 75),
                Math.max(this.contentY + 34, this.field_22790 / 2),
                150,
                22,
                "Check server access",
                true,
                () -> submit(engine().hello())
            ));
        }
    }

    /**
     * Resets both scroll offsets and rebuilds; selection and rows survive, since they belong to
     * the tick's derived state.
     */
    private void switchTab(int next) {
        tab = next;
        detailOffset = 0;
        listOffset = 0;
        method_37067();
        method_25426();
    }

    /**
     * Registers a widget with the screen and returns it with its own type, so layout code can keep
     * the reference.
     */
    private <T extends class_364 & class_4068 & class_6379> T add(T element) {
        return method_37063(element);
    }

    /**
     * Adds a 20-pixel button and records a gate for it, leaving the enabled state to the tick. A
     * null feature means no server capability is checked, only readiness and the extra condition.
     */
    private CompanionTheme.Button button(
        int x,
        int y,
        int w,
        String label,
        String feature,
        BooleanSupplier extra,
        Runnable action,
        String hint
    ) {
        CompanionTheme.Button b = add(new CompanionTheme.Button(
            x, y, w, 20, label, false, action
        ));
        gates.add(new Gate(b, feature, extra, hint));
        return b;
    }

    /**
     * Evidence tab: filter inputs and a source switch, an action row whose button count depends on
     * width, the list or map with an optional detail pane, and a footer of paging and toggles.
     */
    private void initEvidence() {
        int y = compact() ? 40 : 72;
        int gap = 7;
        int w = this.field_22789 - 24;
        int sourceW = 82;
        // Three equal inputs share the width left after the source button and three gaps; at width
        // 640, w = 616 and each field is (616 - 82 - 21) / 3 = 171 pixels.
        int fieldW = (w - sourceW - gap * 3) / 3;
        sinceInput = field(12, y, fieldW, "Relative time", "since");
        playerInput = field(12 + fieldW + gap, y, fieldW, "Player UUID / name", "player");
        objectInput = field(12 + 2 * (fieldW + gap), y, fieldW, "Object ID", "object");
        button(
            this.field_22789 - 12 - sourceW,
            y,
            sourceW,
            sourceLabel(),
            null,
            () -> true,
            () -> {
                // Cycles local → combined → central → local; an unknown or empty source restarts
                // at local. The edit time is bumped so the search gate waits 500 ms, and the
                // rebuild refreshes the label.
                String next = switch (filters.get("source")) {
                    case "local" -> "combined";
                    case "combined" -> "central";
                    default -> "local";
                };
                filters.set("source", next);
                lastEdit = System.currentTimeMillis();
                method_37067();
                method_25426();
            },
            "Choose local, combined, or central scope. Changing scope starts a new search when submitted."
        );

        int by = compact() ? 64 : 99;
        // The count matches the buttons created below: Inspect joins at 460 pixels and Area at
        // 640, so 5, 6 or 7 buttons share the row. At width 640, bw = (640 - 24 - 30) / 7 = 83.
        int count = this.field_22789 >= 640 ? 7 : this.field_22789 >= 460 ? 6 : 5;
        int bw = (this.field_22789 - 24 - (count - 1) * 5) / count;
        int bx = 12;
        CompanionTheme.Button search = add(new CompanionTheme.Button(
            bx, by, bw, 20, "Search", true, this::search
        ));
        // The search gate checks the source-specific capability through feature("search") and also
        // waits 500 ms after the last edit, matching the throttle inside search().
        gates.add(new Gate(
            search,
            "search",
            () -> validSearch() && System.currentTimeMillis() - lastEdit >= 500,
            "Validate fields and the complete compact JSON request before sending. Ctrl+Enter searches."
        ));
        bx += bw + 5;
        // Enabled while a request is pending or a snapshot exists; the click only opens a
        // confirmation dialog.
        button(
            bx,
            by,
            bw,
            "Cancel",
            "cancel",
            () -> bool(view, "pending") || !snapshot().isEmpty(),
            () -> confirmCancel(false),
            "Cancel the investigation and clear server results. Esc closes only the workspace; Ctrl+Backspace cancels."
        );
        bx += bw + 5;
        // Opens the scope editor on the current search query and passes this screen so the editor
        // can return to it.
        add(new CompanionTheme.Button(
            bx,
            by,
            bw,
            20,
            "Refine…",
            false,
            () -> field_22787.method_1507(new SearchScopeScreen(this, filters.query(false)))
        ));
        bx += bw + 5;
        if (this.field_22789 >= 460) {
            button(
                bx,
                by,
                bw,
                "Inspect",
                "inspect",
                () -> true,
                () -> submit(engine().request("inspect", Map.of())),
                "Search a radius-one cube at the server raycast position; does not teleport."
            );
            bx += bw + 5;
        }
        if (this.field_22789 >= 640) {
            add(new CompanionTheme.Button(
                bx,
                by,
                bw,
                20,
                "Area",
                false,
                () -> AreaSelectionScreen.open(this)
            ));
            bx += bw + 5;
        }
        add(new CompanionTheme.Button(bx, by, bw, 20, "Actions", false, this::actions));
        bx += bw + 5;
        add(new CompanionTheme.Button(
            bx,
            by,
            bw,
            20,
            mapMode ? "List" : "Map",
            false,
            () -> {
                mapMode = !mapMode;
                method_37067();
                method_25426();
            }
        ));

        // The detail pane sits beside the list only at 640 pixels or wider. Its width is two
        // fifths of the screen, held between 230 and 600: width 640 gives 256, 1000 gives 400 and
        // 1600 gives 600.
        this.contentY = compact() ? 103 : 143;
        boolean split = this.field_22789 >= 640;
        this.detailW = split
            ? Math.max(
                230,
                Math.min(600, this.field_22789 * 2 / 5)
            )
            : 0;
        this.listX = 12;
        this.listY = contentY + (compact() ? 26 : 34);
        this.listW = this.field_22789 - 24 - (split ? detailW + 8 : 0);
        // List height keeps at least 8 pixels and leaves 47 at the bottom for the footer row.
        this.listH = Math.max(8, this.field_22790 - listY - 47);
        this.detailX = listX + listW + 8;
        // Without a split the status line is narrower, leaving room for the Detail/Events toggle
        // on the right.
        investigationStatusLine = add(new InvestigationStatusLine(
            18,
            contentY + 2,
            split ? listW - 12 : this.field_22789 - 111,
            compact() ? 22 : 28
        ));
        // Fed the current view at once so its labels are valid on the first render, which reads
        // them; the tick keeps it updated afterwards.
        investigationStatusLine.update(view);
        if (!split) {
            add(new CompanionTheme.Button(
                this.field_22789 - 87,
                contentY + 2,
                75,
                19,
                detailTab ? "Events" : "Detail",
                false,
                () -> {
                    detailTab = !detailTab;
                    method_37067();
                    method_25426();
                }
            ));
        } else {
            detailTab = false;
        }
        // The list widget exists only in list mode without the detail tab. In map mode
        // renderEvidence paints the map into the same rectangle and listWidget stays null.
        if (!detailTab && !mapMode) {
            listWidget = add(new EventList(
                listX,
                listY,
                listW,
                listH,
                false
            ));
        }
        // This widget draws only a focus border and handles keys; renderDetail paints the detail
        // content into the same rectangle.
        if (detailTab || split) {
            detailPane = add(new DetailPane(
                detailTab ? 20 : detailX + 5,
                listY,
                detailTab ? this.field_22789 - 40 : detailW - 12,
                listH
            ));
        }

        button(
            12,
            this.field_22790 - 34,
            32,
            "<",
            "page",
            () -> currentPage > 1,
            () -> page(currentPage - 1),
            "Load the previous server snapshot page."
        );
        // Enabled only while currentPage is below the snapshot's page count; a missing count reads
        // as 0, which keeps it disabled.
        button(
            48,
            this.field_22790 - 34,
            32,
            ">",
            "page",
            () -> currentPage < num(snapshot(), "pages"),
            () -> page(currentPage + 1),
            "Load the next page. Unreceived history is never sorted locally."
        );
        add(new CompanionTheme.Button(
            86,
            this.field_22790 - 34,
            111,
            20,
            sortActor ? "Local: actor" : "Local: received",
            false,
            () -> {
                sortActor = !sortActor;
                // A null lastEvents makes the next tick re-sort the received rows under the new
                // mode.
                lastEvents = null;
                method_37067();
                method_25426();
            }
        ));
        if (this.field_22789 >= 460) {
            // Rollback from search needs received results, no pending request and no rows flagged
            // as old. It passes the snapshot's own filter string, not the current edits.
            button(
                204,
                this.field_22790 - 34,
                116,
                "Rollback…",
                "rewind_preview",
                () -> !snapshot().isEmpty() && !bool(view, "pending") && !bool(view, "oldRows"),
                () -> field_22787.method_1507(
                    new SearchRollbackScreen(this, str(snapshot(), "filters"))
                ),
                "Preview rollback using the received search area and filters. No blocks change until review and apply."
            );
        }
        // The toggle does not rebuild the layout. Clearing lastEvents makes the next tick
        // re-derive rows with or without samples and relabel this button, and the list scroll
        // restarts at the top.
        if (this.field_22789 >= 640) {
            positionToggle = add(new CompanionTheme.Button(
                327,
                this.field_22790 - 34,
                Math.min(168, this.field_22789 - 453),
                20,
                "Hide positions",
                false,
                () -> {
                    hidePositions = !hidePositions;
                    lastEvents = null;
                    listOffset = 0;
                }
            ));
            positionToggle.method_47400(class_7919.method_47407(class_2561.method_43470(
                "Hide/show received position samples. Refine your search with Blocks or Items to request those activities."
            )));
        }
        add(new CompanionTheme.Button(
            this.field_22789 - 114,
            this.field_22790 - 34,
            102,
            20,
            "Close  [Esc]",
            false,
            this::method_25419
        ));
    }

    /**
     * Creates a filter input prefilled from filters and limited to 512 characters. It writes each
     * change back under its key and stamps lastEdit, which holds searches off for 500 ms.
     */
    private class_342 field(
        int x,
        int y,
        int w,
        String label,
        String key
    ) {
        class_342 f = add(new class_342(
            field_22793,
            x,
            y,
            w,
            20,
            class_2561.method_43470(label)
        ));
        f.method_1880(512);
        f.method_1852(filters.get(key));
        f.method_1863(v -> {
            filters.set(key, v);
            lastEdit = System.currentTimeMillis();
        });
        f.method_47400(class_7919.method_47407(class_2561.method_43470(
            label
                + ". Use All filters for exact UTC range and additional scope."
        )));
        return f;
    }

    /**
     * Rewind tab: area selection controls, historical scope controls, the preview step list with a
     * status line, and job controls. Selection controls are gated off while the server phase shows
     * work in progress.
     */
    private void initRewind() {
        int y = compact() ? 33 : 65;
        // Five buttons share the row with four 5-pixel gaps; at width 544, w = (544 - 44) / 5 =
        // 100 and the fifth starts at 32 + 400 = 432.
        int w = (this.field_22789 - 24 - 20) / 5;
        button(
            12,
            y,
            w,
            "First corner",
            "selection",
            this::selectionEditable,
            () -> submit(engine().request(
                "selection",
                Map.of("corner", "first")
            )),
            "The server accepts a six-block raycast corner. Select a target in the world first."
        );
        button(
            17 + w,
            y,
            w,
            "Second corner",
            "selection",
            this::selectionEditable,
            () -> submit(engine().request(
                "selection",
                Map.of("corner", "second")
            )),
            "The server accepts the second corner. Bounds are inclusive and normalized."
        );
        button(
            22 + w * 2,
            y,
            w,
            "Server wand",
            "wand",
            this::selectionEditable,
            () -> submit(engine().request("wand", Map.of())),
            "Toggle the server's blaze-rod selection mode; left/right click select corners."
        );
        button(
            27 + w * 3,
            y,
            w,
            "Clear area",
            "selection_clear",
            this::selectionEditable,
            () -> submit(engine().request("selection_clear", Map.of())),
            "Clear accepted corners and disable server wand."
        );
        // The overlay toggle rebuilds only to refresh its own label.
        add(new CompanionTheme.Button(
            32 + w * 4,
            y,
            w,
            20,
            CompanionClient.overlaysEnabled() ? "Overlay: on" : "Overlay: off",
            false,
            () -> {
                CompanionClient.setOverlaysEnabled(
                    !CompanionClient.overlaysEnabled()
                );
                method_37067();
                method_25426();
            }
        ));
        int queryY = compact() ? 69 : 104;
        // Four controls share the query row, each (width - 45) / 4 wide, placed at 7-pixel steps
        // so the last ends 12 pixels from the right edge.
        int qw = (this.field_22789 - 45) / 4;
        add(new CompanionTheme.Button(
            12,
            queryY,
            qw,
            20,
            "Advanced filters",
            false,
            () -> field_22787.method_1507(
                new FilterScreen(this, filters, true)
            )
        ));
        CompanionTheme.Button advanced = add(new CompanionTheme.Button(
            19 + qw, queryY, qw, 20, "Advanced preview", false, this::preview
        ));
        // Advanced preview needs an editable selection, an engine-valid rewind query and no local
        // filter errors. validation(true) runs before rewindErrors is read, so the error map is
        // current.
        gates.add(new Gate(
            advanced,
            "rewind_preview",
            () -> selectionEditable() && validation(true).valid()
                && rewindErrors.isEmpty(),
            "Preview using the advanced historical filters."
        ));
        CompanionTheme.Button rewindScope = add(new CompanionTheme.Button(
            26 + qw * 2,
            queryY,
            qw,
            20,
            "Rewind…",
            true,
            () -> field_22787.method_1507(
                new RewindScopeScreen(this, filters.query(true))
            )
        ));
        // Enabled only once the server has accepted both corners, each reported as a list.
        gates.add(new Gate(
            rewindScope,
            "rewind_preview",
            () -> selectionEditable()
                && rewind().get("first") instanceof List
                && rewind().get("second") instanceof List,
            "Choose how long and whose actions, then Go. Preview makes no changes."
        ));
        button(
            33 + qw * 3,
            queryY,
            qw,
            "Status",
            "rewind_status",
            () -> true,
            () -> submit(engine().request("rewind_status", Map.of())),
            "Reconcile server phase and accepted area. Use this after an uncertain apply response."
        );

        this.contentY = compact() ? 110 : 144;
        listX = 12;
        listY = contentY + (compact() ? 48 : 58);
        listW = this.field_22789 - 24;
        listH = Math.max(12, this.field_22790 - listY - 65);
        rewindStatusLine = add(new RewindStatusLine(
            field_22793,
            20,
            listY - 16,
            this.field_22789 - 40,
            14
        ));
        rewindStatusLine.update(view);
        // This widget has no gate, so its enabled state is set here from readiness and changes
        // only when an availability change forces a rebuild.
        rewindStatusLine.field_22763 = ready();
        listWidget = add(new EventList(listX, listY, listW, listH, true));

        // Footer rows: paging and review controls sit 57 pixels above the bottom and job controls
        // 32 pixels above it.
        int bottom = this.field_22790 - 57;
        button(
            12,
            bottom,
            32,
            "<",
            "rewind_page",
            () -> rewindPage > 1,
            () -> loadRewindPage(rewindPage - 1),
            "Previous preview page."
        );
        // rewindPages divides the plan's block count into pages of 50.
        button(
            48,
            bottom,
            32,
            ">",
            "rewind_page",
            () -> rewindPage < rewindPages(),
            () -> loadRewindPage(rewindPage + 1),
            "Next preview page. Each page is assembled only after matching end."
        );
        // Loads page 1, enabled only when the server reports a plan in the ready phase.
        button(
            86,
            bottom,
            99,
            "Load review",
            "rewind_page",
            () -> !str(rewind(), "plan").isEmpty()
                && str(rewind(), "phase").equals("ready"),
            () -> loadRewindPage(1),
            "Load the first page of exact target/latest/current block states before apply."
        );
        // Apply opens the typed confirmation; apart from readiness and capability, its gate
        // follows only the engine's canApply flag.
        CompanionTheme.Button apply = add(new CompanionTheme.Button(
            this.field_22789 - 147,
            bottom,
            135,
            20,
            "Review & apply",
            true,
            this::reviewApply
        ));
        gates.add(new Gate(
            apply,
            "rewind_apply",
            () -> bool(view, "canApply"),
            "Requires a complete reviewed page, ready phase, and the exact unexpired plan. Opens an explicit confirmation."
        ));
        // Four job controls share the bottom row with 5-pixel gaps.
        int bw = (this.field_22789 - 24 - 15) / 4;
        button(
            12,
            this.field_22790 - 32,
            bw,
            "Pause",
            "rewind_pause",
            () -> Set.of("running", "waiting_storage").contains(
                str(rewind(), "phase")
            ),
            () -> submit(engine().request("rewind_pause", Map.of())),
            "Pause further writes while retaining progress."
        );
        button(
            17 + bw,
            this.field_22790 - 32,
            bw,
            "Resume",
            "rewind_resume",
            () -> str(rewind(), "phase").equals("paused"),
            () -> submit(engine().request("rewind_resume", Map.of())),
            "Resume the server job. Return to its selected dimension first."
        );
        // Stays enabled whenever any rewind state is present, finished jobs included; the dialog
        // explains that applied changes remain.
        button(
            22 + bw * 2,
            this.field_22790 - 32,
            bw,
            "Cancel job",
            "rewind_cancel",
            () -> !rewind().isEmpty(),
            () -> confirmCancel(true),
            "Cancel further changes. Already applied changes remain. Ctrl+Backspace opens cancellation."
        );
        add(new CompanionTheme.Button(
            27 + bw * 3,
            this.field_22790 - 32,
            bw,
            20,
            "Close  [Esc]",
            false,
            this::method_25419
        ));
    }

    /**
     * Signals tab at fixed coordinates: read requests, an asynchronous inventory request, an
     * aggregate group picker and request, summary paging, and copying of the outcome.
     * renderSignals fills the scrolled area below with the results.
     */
    private void initSignals() {
        this.contentY = 100;
        this.listY = 126;
        this.listH = this.field_22790 - listY - 40;
        button(
            12,
            65,
            69,
            "Status",
            "status",
            () -> true,
            () -> submit(engine().request("status", Map.of())),
            "Read opaque server storage, capture and durability status without interpreting it as a stable metrics API."
        );
        button(
            87,
            65,
            74,
            "Coverage",
            "coverage",
            () -> true,
            () -> submit(engine().request("coverage", Map.of())),
            "Read observed hooks, capture failures, optional integrations and injection states."
        );
        button(
            167,
            65,
            66,
            "Servers",
            "servers",
            () -> true,
            () -> asyncConfirm(
                "servers",
                Map.of("page", 1),
                "Read authorized server inventory",
                "This is a configured central inventory, not live uptime or pack discovery."
            ),
            "Starts an asynchronous inventory operation; an active combined central search stops."
        );
        // The label shows the group the next aggregate will use; clicking advances it.
        add(new CompanionTheme.Button(
            239,
            65,
            Math.max(65, this.field_22789 - 344),
            20,
            aggregateGroup,
            false,
            () -> {
                String[] groups = {
                    "action",
                    "actor_id",
                    "server_id",
                    "namespace",
                    "object_id",
                    "outcome",
                    "dimension",
                    "time"
                };
                // Advances to the next group and wraps around. From "time" (index 7), (7 + 1) % 8
                // = 0 returns to "action"; an unknown value has index -1 and also lands on
                // "action".
                aggregateGroup = groups[(
                    Arrays.asList(groups).indexOf(aggregateGroup) + 1
                ) % groups.length];
                method_37067();
                method_25426();
            }
        ));
        // Aggregate sends the current snapshot session and the selected group, always for page 1;
        // the confirmation dialog shows the validated request size.
        button(
            this.field_22789 - 99,
            65,
            87,
            "Aggregate",
            "aggregate",
            () -> !snapshot().isEmpty(),
            () -> asyncConfirm(
                "aggregate",
                Map.of(
                    "session",
                    session(),
                    "group",
                    aggregateGroup,
                    "page",
                    1
                ),
                "Aggregate by " + aggregateGroup,
                "Central source counts matching retained raw events in a new read. Local/combined source counts this bounded snapshot. Counts are records, not quantities or guilt."
            ),
            "Starts a dedicated server aggregate request for the active session's advertised scope."
        );

        // Summary paging is enabled from the page and pages numbers of the view's summary. Both
        // default to 0, so with no summary both buttons stay disabled.
        button(
            12,
            this.field_22790 - 32,
            65,
            "Previous",
            null,
            () -> num(map(view, "summary"), "page") > 1,
            () -> summaryPage(-1),
            "Summary pages rerun the operation and may change."
        );
        button(
            83,
            this.field_22790 - 32,
            65,
            "Next",
            null,
            () -> num(map(view, "summary"), "page") < num(
                map(view, "summary"), "pages"
            ),
            () -> summaryPage(1),
            "Summary pages are fresh calculations, not stable continuation cursors."
        );
        if (this.field_22789 >= 400) {
            add(new CompanionTheme.Button(
                154,
                this.field_22790 - 32,
                124,
                20,
                "Copy server outcome",
                false,
                () -> {
                    // Copies the raw operation message to the clipboard as plain text, even when
                    // it is empty.
                    field_22787.field_1774.method_1455(str(
                        view, "operationMessage"
                    ));
                    flash("Copied server outcome as plain text.");
                }
            ));
        }
        add(new CompanionTheme.Button(
            this.field_22789 - 114,
            this.field_22790 - 32,
            102,
            20,
            "Close  [Esc]",
            false,
            this::method_25419
        ));
    }

    /**
     * Per-tick update. It refreshes view, resets selection on a new generation, re-derives rows
     * when the events object changes, updates labels, auto-loads a pending review page and
     * re-evaluates every gate and narration. It rebuilds the layout last if availability changed.
     */
    @Override
    public void method_25393() {
        view = engine().uiState();
        // An availability change is detected first but acted on last, so the rest of this tick
        // still runs against the current widgets.
        boolean rebuild = !lastAvailability.equals(str(view, "availability"));
        long nextGeneration = num(view, "generation");
        // A new generation discards everything tied to earlier data: selection, detail scroll, the
        // notice, the detail layout cache and the map points. Clearing lastEvents makes the row
        // derivation below also run on this tick.
        if (generation != nextGeneration) {
            generation = nextGeneration;
            selectedId = "";
            selectedSession = "";
            selectedIndex = -1;
            lastEvents = null;
            detailOffset = 0;
            notice = "";
            detailLayout = null;
            detailLayoutEvent = null;
            mapPoints = List.of();
            hoveredMapEvent = null;
        }
        Object incoming = view.get("events");
        // This is a reference comparison, not an equals check. The rows, position count and map
        // points are re-derived only when the engine hands over a different events object. Setting
        // lastEvents to null anywhere forces one re-derivation on the next tick; this is how the
        // sort and position toggles take effect.
        if (incoming != lastEvents) {
            lastEvents = incoming;
            rows = new ArrayList<>(maps(view.get("events")));
            // Position samples are counted before any are removed, so the toggle can report how
            // many are hidden.
            positionCount = (int) rows.stream()
                .filter(EvidenceText::positionSample)
                .count();
            if (hidePositions) {
                rows.removeIf(EvidenceText::positionSample);
            }
            selectedIndex = -1;
            // The actor sort is stable and ignores case; events with no actor name compare as
            // empty strings and sort first.
            if (sortActor) {
                rows.sort(Comparator.comparing(e -> str(
                    e, "actor_name"
                ).toLowerCase(Locale.ROOT)));
            }
            // A new snapshot session restarts the detail scroll and adopts the snapshot's page,
            // with a missing page read as 1.
            String newSession = session();
            if (!newSession.equals(selectedSession)) {
                selectedSession = newSession;
                detailOffset = 0;
                currentPage = Math.max(1, (int) num(snapshot(), "page"));
                selectedIndex = -1;
            }
            // Selection is restored by event id first. If that fails, the event focused elsewhere
            // in the client is adopted when it is among the rows.
            for (int i = 0; i < rows.size(); i++) {
                if (str(rows.get(i), "event_id").equals(selectedId)) {
                    selectedIndex = i;
                    break;
                }
            }
            if (selectedIndex < 0) {
                String focused = str(
                    CompanionClient.focusedEvidence(), "event_id"
                );
                for (int i = 0; i < rows.size(); i++) {
                    if (!focused.isBlank()
                        && str(rows.get(i), "event_id").equals(focused)) {
                        selectedIndex = i;
                        selectedId = focused;
                        break;
                    }
                }
            }
            // An unmatched selection is cleared completely, so selected() and the list highlight
            // agree.
            if (selectedIndex < 0 || selectedIndex >= rows.size()) {
                selectedIndex = -1;
                selectedId = "";
            }
            // Map points cover every row except those whose location kind is "unavailable" or
            // "unknown". A row without that metadata is still projected, with missing coordinates
            // read as 0.0.
            List<EvidenceMap.Point> projected = new ArrayList<>();
            for (Map<String, Object> event : rows) {
                String kind = str(map(event, "metadata"), "location_kind");
                if (!kind.equals("unavailable") && !kind.equals("unknown")) {
                    projected.add(new EvidenceMap.Point(
                        str(event, "event_id"),
                        (int) num(event, "row"),
                        decimal(event, "x"),
                        decimal(event, "y"),
                        decimal(event, "z"),
                        str(event, "dimension"),
                        str(event, "action") + " / " + kind,
                        outcomeColor(str(event, "outcome"))
                    ));
                }
            }
            mapPoints = List.copyOf(projected);
            // Forces prepareRows to rebuild the display strings for the new rows.
            rowDisplayWidth = 0;
        }
        // Runs every tick but does work only when the rows or the list width changed.
        prepareRows();
        // Present only in wide evidence layouts; disabled when no position samples were received.
        if (positionToggle != null) {
            positionToggle.method_25355(class_2561.method_43470(
                (hidePositions ? "Show positions (" : "Hide positions (")
                    + positionCount + ")"
            ));
            positionToggle.field_22763 = positionCount > 0;
        }
        // A notice is flashed once for each new non-blank message, and only while the state is
        // settled. lastOperationMessage is updated every tick, so a message that is unchanged does
        // not flash again, even if its state changes to a settled one later.
        String operationMessage = str(view, "operationMessage");
        String operationState = str(view, "operationState");
        if (!operationMessage.equals(lastOperationMessage)
            && !operationMessage.isBlank()
            && Set.of(
                "ready", "partial", "failed", "stale", "unknown"
            ).contains(operationState)) {
            flash(operationMessage);
        }
        lastOperationMessage = operationMessage;
        if (rewindStatusLine != null) {
            rewindStatusLine.update(view);
        }

        // Once a fresh plan replaces the prior one, load its first review page (at most once per second).
        if (pendingReviewPrior != null
            && engine().state().planExpiresAtMillis()
                > System.currentTimeMillis()
            && "ready".equals(str(rewind(), "phase"))
            && !pendingReviewPrior.equals(str(rewind(), "plan"))
            && System.currentTimeMillis() >= nextReviewAttempt) {
            // The next attempt time is moved ahead before sending, so an unsent request waits a
            // full second; once sent, the prior plan is cleared so the load happens once.
            nextReviewAttempt = System.currentTimeMillis() + 1_000L;
            Models.Submission result = engine().rewindPage(1);
            if (result.sent()) {
                pendingReviewPrior = null;
                rewindPage = 1;
                listOffset = 0;
            }
        }
        if (investigationStatusLine != null) {
            investigationStatusLine.update(view);
        }
        // A gate is enabled only when the server is ready, its feature is advertised (or none is
        // named) and its extra condition holds. The tooltip names the first failing condition and
        // otherwise shows the gate's own hint.
        for (Gate gate : gates) {
            boolean capability = gate.feature() == null || feature(gate.feature());
            gate.button().field_22763 = ready()
                && capability
                && gate.extra().getAsBoolean();
            gate.button().method_47400(class_7919.method_47407(class_2561.method_43470(
                !ready()
                    ? "Unavailable or unauthorized: check server access once."
                    : !capability
                    ? "This server does not advertise " + gate.feature() + "."
                    : gate.hint()
            )));
        }
        // The list's label carries the narration for the current tab and selection, describing the
        // selected event in full.
        if (listWidget != null) {
            Map<String, Object> selected = selected();
            listWidget.method_25355(class_2561.method_43470(
                tab == 1
                    ? "Historical preview steps. Arrow keys scroll; Enter reviews exact target, latest logged and current inspected states."
                    : selected == null
                    ? "Evidence list. Arrow keys navigate received rows; Enter requests detail."
                    : narration(selected)
            ));
        }
        if (detailPane != null) {
            detailPane.method_25355(class_2561.method_43470(
                selected() == null
                    ? "Evidence detail. Select an event first."
                    : "Evidence detail for "
                        + str(selected(), "actor_name")
                        + ", "
                        + str(selected(), "action")
                        + ". Arrow keys and Page Up or Page Down scroll identity, captured before and after, and provenance."
            ));
        }
        if (rebuild) {
            method_37067();
            method_25426();
        }
    }

    /**
     * Draws the header, the active tab, the access panel when not ready, then the child widgets,
     * and the notice toast last so it sits on top; the elapsed time is added to the draw counters.
     */
    @Override
    protected void renderCompanion(
        class_332 c,
        int mx,
        int my,
        float delta
    ) {
        long start = System.nanoTime();
        c.method_25294(0, 0, field_22789, field_22790, CompanionTheme.BASE);
        c.method_25294(0, 0, field_22789, 2, CompanionTheme.GOLD);
        CompanionTheme.text(
            c,
            "L /",
            12,
            compact() ? 12 : 15,
            CompanionTheme.GOLD
        );
        if (!compact()) {
            CompanionTheme.text(
                c,
                "LOGBOOK",
                37,
                15,
                CompanionTheme.TEXT
            );
        }
        if (!compact() && this.field_22789 >= 460) {
            CompanionTheme.text(
                c,
                "MODERATOR WORKSPACE",
                99,
                15,
                CompanionTheme.MUTED
            );
        }
        // Availability names are shown with underscores replaced by spaces.
        String access = ready()
            ? "CONNECTED"
            : str(view, "availability").replace('_', ' ');
        if (!compact()) {
            CompanionTheme.text(
                c,
                access,
                field_22789 - 12 - field_22793.method_1727(access),
                15,
                ready() ? CompanionTheme.TEAL : CompanionTheme.WARNING
            );
        }
        if (tab == 0) {
            renderEvidence(c, mx, my);
        } else if (tab == 1) {
            renderRewind(c, mx, my);
        } else {
            renderSignals(c, mx, my);
        }
        // The unavailable panel is painted over the tab content before the child widgets, so the
        // access check button added at layout stays visible above it.
        if (!ready()) {
            c.method_51452();
            renderUnavailable(c);
        }
        renderChildren(c, mx, my, delta);
        // The toast lasts 6.5 seconds after the last flash, sits 82 pixels above the bottom and
        // wraps to at most two lines. Its width is the text plus 20, capped at the screen width
        // minus margins.
        if (System.currentTimeMillis() < noticeUntil
            && !notice.isBlank()) {
            c.method_51452();
            int w = Math.min(
                field_22789 - 24,
                field_22793.method_1727(notice) + 20
            );
            int x = (field_22789 - w) / 2;
            int y = field_22790 - 82;
            CompanionTheme.box(
                c,
                x,
                y,
                w,
                32,
                CompanionTheme.RAISED
            );
            CompanionTheme.border(
                c,
                x,
                y,
                w,
                32,
                CompanionTheme.TEAL
            );
            wrapped(
                c,
                notice,
                x + 8,
                y + 7,
                w - 16,
                CompanionTheme.TEXT,
                2
            );
        }
        drawNanos += System.nanoTime() - start;
        drawCount++;
    }

    /**
     * Paints the evidence-tab labels, the hint line, paging text, status lines, and either the
     * detail, map or empty-state panel. It reads investigationStatusLine, which initEvidence
     * creates for this tab.
     */
    private void renderEvidence(class_332 c, int mx, int my) {
        if (sinceInput != null) {
            int labelY = sinceInput.method_46427() - 12;
            CompanionTheme.text(
                c,
                "TIME",
                sinceInput.method_46426(),
                labelY,
                CompanionTheme.MUTED
            );
            CompanionTheme.text(
                c,
                "PLAYER",
                playerInput.method_46426(),
                labelY,
                CompanionTheme.MUTED
            );
            CompanionTheme.text(
                c,
                "OBJECT",
                objectInput.method_46426(),
                labelY,
                CompanionTheme.MUTED
            );
            CompanionTheme.text(
                c,
                "SOURCE",
                field_22789 - 94,
                labelY,
                CompanionTheme.MUTED
            );
        }
        Models.Validation validation = validation(false);
        Map<String, String> errors = searchErrors;
        // Local filter errors win over engine validation errors, and with neither the hint
        // explains the relative time. Only the first local error is shown, while all engine errors
        // are joined.
        String hint = !errors.isEmpty()
            ? errors.values().iterator().next()
            : !validation.valid()
            ? String.join("; ", validation.errors().values())
            : filters.relativeMeaning();
        int hintY = compact() ? 89 : 125;
        CompanionTheme.text(
            c,
            CompanionTheme.fit(
                hint,
                field_22789 - 116
            ),
            12,
            hintY,
            errors.isEmpty() && validation.valid()
                ? CompanionTheme.MUTED
                : CompanionTheme.ERROR
        );
        CompanionTheme.text(
            c,
            "Page "
                + currentPage
                + " / "
                + Math.max(
                    1,
                    num(snapshot(), "pages")
                ),
            field_22789 - 94,
            hintY,
            CompanionTheme.MUTED
        );
        CompanionTheme.box(
            c,
            12,
            contentY,
            field_22789 - 24,
            field_22790 - contentY - 42,
            CompanionTheme.PANEL
        );
        // With positions hidden, the count reports rows shown and samples hidden; otherwise it
        // compares the received rows to the snapshot total.
        String count = hidePositions && positionCount > 0
            ? rows.size()
                + " shown · "
                + positionCount
                + " position samples hidden locally"
            : rows.size()
                + " / "
                + num(snapshot(), "total")
                + " received";
        String state = investigationStatusLine.stateLabel();
        // The colour is ERROR for a status problem, WARNING for a partial snapshot and TEAL
        // otherwise.
        CompanionTheme.text(
            c,
            CompanionTheme.fit(
                state + "   " + count,
                field_22789 < 640 ? field_22789 - 116 : listW - 16
            ),
            20,
            contentY + (compact() ? 4 : 9),
            investigationStatusLine.problem()
                ? CompanionTheme.ERROR
                : snapshotPartial()
                ? CompanionTheme.WARNING
                : CompanionTheme.TEAL
        );
        CompanionTheme.text(
            c,
            CompanionTheme.fit(
                investigationStatusLine.messageText(),
                Math.max(
                    60,
                    investigationStatusLine.method_25368() - 4
                )
            ),
            20,
            contentY + (compact() ? 15 : 22),
            investigationStatusLine.problem()
                ? CompanionTheme.ERROR
                : CompanionTheme.MUTED
        );
        if (detailW > 0) {
            c.method_25294(
                detailX - 5,
                contentY + 5,
                detailX - 4,
                field_22790 - 48,
                CompanionTheme.LINE
            );
        }

        if (detailTab) {
            renderDetail(c, 20, listY, field_22789 - 40, listH, mx, my);
        } else {
            // The map is painted in the list rectangle; when rows are empty the empty-state
            // message is drawn over it as well.
            if (mapMode) {
                renderMap(c, mx, my);
            }
            // The title prefers a pending request, then hidden samples. The message separately
            // prefers a missing end frame, then hidden samples, a partial snapshot and no search
            // yet, and otherwise reports a completed empty snapshot.
            if (rows.isEmpty() && ready()) {
                empty(
                    c,
                    listX,
                    listY,
                    listW,
                    listH,
                    bool(view, "pending")
                        ? "Waiting for evidence"
                        : hidePositions && positionCount > 0
                        ? "Position samples hidden locally"
                        : "No received records",
                    bool(view, "incomplete")
                        ? "An end frame is missing. This is not a complete empty result."
                        : hidePositions && positionCount > 0
                        ? positionCount
                            + " received samples are hidden. Show positions to inspect them, or use Filters > Action & object > Blocks / Items and Search to request other activities. This is not evidence of no activity."
                        : snapshotPartial()
                        ? "Partial scope cannot establish that nothing happened."
                        : snapshot().isEmpty()
                        ? "Choose a scope, then Search. Ordinary play remains unchanged."
                        : "The completed snapshot has no matching records."
                );
            }
            if (detailW > 0) {
                renderDetail(
                    c,
                    detailX + 5,
                    listY,
                    detailW - 12,
                    listH,
                    mx,
                    my
                );
            }
        }

        String scope = effectiveScope();
        CompanionTheme.text(
            c,
            CompanionTheme.fit(scope, field_22789 - 24),
            12,
            field_22790 - 44,
            CompanionTheme.MUTED
        );
    }

    /**
     * Shows the selected row, or the engine's full detail when that detail has the same event id,
     * using the cached layout and a clamped scroll offset.
     */
    private void renderDetail(
        class_332 c,
        int x,
        int y,
        int w,
        int h,
        int mx,
        int my
    ) {
        Map<String, Object> event = selected();
        if (event == null) {
            empty(
                c,
                x,
                y,
                w,
                h,
                "Evidence detail",
                "Select a row. Enter requests full detail. Actions contains copy, bookmarks and protection."
            );
            return;
        }
        Map<String, Object> remote = map(view, "detail");
        // The fetched detail is used only for the row it belongs to; detail left over from an
        // earlier selection is ignored.
        if (str(remote, "event_id").equals(str(event, "event_id"))) {
            event = remote;
        }
        // The event comparison is by reference, so a new detail map for the same event also
        // rebuilds. The technical or summary mode is not compared here; toggling it nulls
        // detailLayout instead.
        if (detailLayout == null
            || detailLayoutEvent != event
            || detailLayoutWidth != w
            || detailLayoutLocalTime != localTime) {
            detailLayout = technicalDetails
                ? EvidenceDetailLayout.technical(
                    field_22793,
                    event,
                    w,
                    localTime
                )
                : EvidenceDetailLayout.build(
                field_22793,
                event,
                w,
                localTime
            );
            detailLayoutEvent = event;
            detailLayoutWidth = w;
            detailLayoutLocalTime = localTime;
        }
        // Clamps the scroll to the layout height minus the pane height, so End or over-scrolling
        // settles on the last full view; a layout shorter than the pane forces 0.
        detailOffset = Math.min(
            detailOffset,
            Math.max(
                0,
                detailLayout.totalHeight() - h
            )
        );
        int total = detailLayout.render(
            c,
            x,
            y,
            h,
            detailOffset
        );
        scrollbar(
            c,
            x + w - 2,
            y,
            h,
            detailOffset,
            total
        );
    }

    /**
     * Paints the scope labels, selection summary, phase, counters, progress bar, plan expiry and
     * an empty-state message; the step list itself is the EventList widget in steps mode.
     */
    private void renderRewind(
        class_332 c,
        int mx,
        int my
    ) {
        Map<String, Object> r = rewind();
        int scopeLabelY = (compact() ? 69 : 104) - 12;
        CompanionTheme.text(
            c,
            "HISTORICAL SCOPE",
            12,
            scopeLabelY,
            CompanionTheme.MUTED
        );
        Models.Validation queryValidation = validation(true);
        // Shows the rewind query length in UTF-16 units against 220, in the error colour when the
        // engine rejects the query.
        CompanionTheme.text(
            c,
            queryValidation.utf16Length() + " / 220 UTF-16",
            field_22789 - 118,
            scopeLabelY,
            queryValidation.valid()
                ? CompanionTheme.MUTED
                : CompanionTheme.ERROR
        );
        CompanionTheme.text(
            c,
            CompanionTheme.fit(
                selectionText(r),
                field_22789 - 24
            ),
            12,
            contentY - 12,
            CompanionTheme.MUTED
        );
        // A missing phase is treated as "selecting", which the empty-state switch below reports as
        // the select-area prompt.
        String phase = fallback(
            str(r, "phase"),
            "selecting"
        );
        CompanionTheme.box(
            c,
            12,
            contentY,
            field_22789 - 24,
            field_22790 - contentY - 66,
            CompanionTheme.PANEL
        );
        // Phases in this set are titled as restoration and drawn gold; every other phase, ready
        // included, is titled as a preview, and failed is drawn in the error colour.
        boolean restoration = Set.of(
            "persisting",
            "running",
            "waiting_storage",
            "paused",
            "complete",
            "cancelled"
        ).contains(phase);
        CompanionTheme.text(
            c,
            (
                restoration
                    ? "BLOCK RESTORATION"
                    : "HISTORICAL PREVIEW"
            )
                + "  /  "
                + phase.toUpperCase(Locale.ROOT),
            20,
            contentY + (compact() ? 4 : 8),
            phase.equals("failed")
                ? CompanionTheme.ERROR
                : restoration
                ? CompanionTheme.GOLD
                : CompanionTheme.TEAL
        );
        String counts = "Processed "
            + num(r, "processed")
            + "  ·  Blocks "
            + num(r, "blocks")
            + "  ·  Applied "
            + num(r, "applied")
            + "  ·  Skipped "
            + num(r, "skipped");
        CompanionTheme.text(
            c,
            CompanionTheme.fit(
                counts,
                field_22789 - 40
            ),
            20,
            contentY + (compact() ? 16 : 23),
            CompanionTheme.TEXT
        );
        int progressY = contentY + (compact() ? 27 : 35);
        c.method_25294(
            20,
            progressY,
            field_22789 - 20,
            progressY + 3,
            CompanionTheme.LINE
        );
        // The bar fills in proportion to processed over blocks, capped at full: blocks 120,
        // processed 30 and width 440 fill 400 × 0.25 = 100 pixels from x = 20. With blocks at 0 no
        // fill is drawn, which also avoids dividing by zero.
        if (num(r, "blocks") > 0) {
            c.method_25294(
                20,
                progressY,
                20
                    + (int)(
                        (field_22789 - 40)
                            * Math.min(
                                1,
                                num(r, "processed")
                                    / (double)
                                        num(r, "blocks")
                            )
                    ),
                progressY + 3,
                Set.of(
                    "running",
                    "paused",
                    "waiting_storage",
                    "complete"
                ).contains(phase)
                    ? CompanionTheme.GOLD
                    : CompanionTheme.TEAL
            );
        }
        // The countdown uses the view's expiry time; at 15 seconds or less, and once expired, it
        // switches to the error colour.
        long remaining = num(
            view,
            "planExpiresAtMillis"
        )
            - System.currentTimeMillis();
        if (phase.equals("ready")) {
            CompanionTheme.text(
                c,
                CompanionTheme.fit(
                    "Overwrite differences "
                        + num(r, "overwrite_count")
                        + " · unsupported evidence "
                        + num(
                            r,
                            "unsupported_evidence"
                        )
                        + " · "
                        + (
                            remaining > 0
                                ? "review expires in "
                                    + remaining / 1_000
                                    + "s"
                                : "EXPIRED: fresh preview required"
                        ),
                    field_22789 - 230
                ),
                200,
                field_22790 - 48,
                remaining > 15_000 ? CompanionTheme.WARNING : CompanionTheme.ERROR
            );
        }
        // With no steps received, the list area explains the phase; phases not listed fall to the
        // select-area prompt, and a missing server message falls back to the workflow order.
        if (maps(view.get("rewindSteps")).isEmpty()) {
            String title = switch (phase) {
                case "scanning", "previewing" ->
                    "Preparing historical preview";
                case "ready" ->
                    "Preview ready — load review";
                case "waiting_storage" ->
                    "Waiting for writable evidence storage";
                case "paused" -> "Restoration paused";
                case "running", "persisting" ->
                    "Restoration in progress";
                case "failed" ->
                    "Preview or restoration failed";
                default ->
                    "Select an area to begin";
            };
            empty(
                c,
                listX,
                listY,
                listW,
                listH,
                title,
                fallback(
                    str(r, "message"),
                    "First corner → second corner → historical scope → preview → review → explicit apply."
                )
            );
        }
    }

    /**
     * Paints the status, coverage, summary, outcome and transport sections one below another. y is
     * a running cursor: each helper draws at y and returns where the next content starts, and
     * signalsOffset shifts the start upward to scroll.
     */
    private void renderSignals(
        class_332 c,
        int mx,
        int my
    ) {
        CompanionTheme.box(
            c,
            12,
            contentY,
            field_22789 - 24,
            field_22790 - contentY - 40,
            CompanionTheme.PANEL
        );
        CompanionTheme.text(
            c,
            "SOURCE HEALTH & AUTHORIZED SCOPE",
            20,
            contentY + 9,
            CompanionTheme.TEAL
        );
        // Limits drawing to the scroll area until the matching call at the end of this method; the
        // two calls must stay paired.
        c.method_44379(
            20,
            listY,
            field_22789 - 20,
            field_22790 - 45
        );
        int y = listY - signalsOffset;
        y = section(
            c,
            "SERVER STATUS",
            20,
            y,
            field_22789 - 40
        );
        y = wrapped(
            c,
            fallback(
                str(view, "status"),
                "Use Status to read storage and capture health. There is no idle polling."
            ),
            20,
            y,
            field_22789 - 40,
            CompanionTheme.MUTED,
            200
        ) + 10;

        Map<String, Object> coverage = map(view, "coverage");
        y = section(
            c,
            "COVERAGE",
            20,
            y,
            field_22789 - 40
        );
        // An empty coverage map means coverage was never requested, which is reported differently
        // from zero failures; a positive "failures" entry is highlighted.
        if (coverage.isEmpty()) {
            y = wrapped(
                c,
                "Coverage has not been requested. Missing coverage is different from zero failures.",
                20,
                y,
                field_22789 - 40,
                CompanionTheme.MUTED,
                4
            ) + 10;
        } else {
            for (Map.Entry<String, Object> e :
                coverage.entrySet()) {
                y = detailLine(
                    c,
                    e.getKey(),
                    readable(e.getValue()),
                    20,
                    y,
                    field_22789 - 40,
                    e.getKey().equals("failures")
                        && num(coverage, "failures") > 0
                        ? CompanionTheme.WARNING
                        : CompanionTheme.MUTED
                );
            }
        }
        // The summary heading comes from its kind and group, with a missing group shown as the
        // inventory heading; each row is labelled through summaryRowLabel.
        Map<String, Object> summary = map(view, "summary");
        if (!summary.isEmpty()) {
            y = section(
                c,
                str(
                    summary,
                    "kind"
                ).toUpperCase(Locale.ROOT)
                    + " / "
                    + fallback(
                        str(summary, "group"),
                        "AUTHORIZED INVENTORY"
                    ),
                20,
                y + 8,
                field_22789 - 40
            );
            y = wrapped(
                c,
                "Page "
                    + num(summary, "page")
                    + " / "
                    + num(summary, "pages")
                    + " · "
                    + str(summary, "message"),
                20,
                y,
                field_22789 - 40,
                CompanionTheme.WARNING,
                30
            ) + 8;
            for (Map<String, Object> row :
                maps(summary.get("rows"))) {
                y = detailLine(
                    c,
                    summaryRowLabel(summary, row),
                    readable(row),
                    20,
                    y,
                    field_22789 - 40,
                    CompanionTheme.TEXT
                );
            }
        }

        String outcome = str(
            view,
            "operationMessage"
        );
        if (!outcome.isBlank()) {
            y = section(
                c,
                "SERVER ACTION OUTCOME / "
                    + str(
                        view,
                        "operationState"
                    ).toUpperCase(Locale.ROOT),
                20,
                y + 8,
                field_22789 - 40
            );
            y = wrapped(
                c,
                outcome,
                20,
                y,
                field_22789 - 40,
                CompanionTheme.TEXT,
                80
            ) + 8;
        }
        y = section(
            c,
            "TRANSPORT",
            20,
            y + 8,
            field_22789 - 40
        );
        wrapped(
            c,
            fallback(
                str(view, "message"),
                "No current server operation."
            ),
            20,
            y,
            field_22789 - 40,
            CompanionTheme.MUTED,
            30
        );
        c.method_44380();
    }

    /**
     * Covers the content area with the base colour and explains the availability state; any state
     * not listed shares the unsupported or unauthorized message.
     */
    private void renderUnavailable(class_332 c) {
        int top = contentY;
        int w = Math.min(430, field_22789 - 48);
        int x = (field_22789 - w) / 2;
        c.method_25294(
            12,
            top,
            field_22789 - 12,
            field_22790 - 42,
            CompanionTheme.BASE
        );
        CompanionTheme.text(
            c,
            "COMPANION ACCESS",
            x,
            top + 7,
            CompanionTheme.GOLD
        );
        String reason =
            switch (str(view, "availability")) {
                case "DISCONNECTED" ->
                    "Join a Minecraft server to open an investigation.";
                case "NEGOTIATING" ->
                    "Checking optional server support. Ordinary gameplay continues.";
                case "INCOMPATIBLE" ->
                    "The server uses an incompatible protocol. Unsupported operations remain disabled.";
                default ->
                    "Server support is unavailable or your player is unauthorized. Check once; there is no alternate channel.";
            };
        wrapped(
            c,
            reason,
            x,
            top + 23,
            w,
            CompanionTheme.MUTED,
            3
        );
    }

    /**
     * Paints the map points of one dimension, the selected event's or else the first point's, and
     * records the row whose point is under the cursor.
     */
    private void renderMap(
        class_332 c,
        int mx,
        int my
    ) {
        String dimension = selected() == null
            ? mapPoints.isEmpty() ? "" : mapPoints.get(0).dimension()
            : str(selected(), "dimension");
        EvidenceMap.Point hovered = EvidenceMap.render(
            c,
            field_22793,
            listX + 3,
            listY,
            listW - 6,
            listH,
            mapPoints,
            dimension,
            selectedId,
            mx,
            my
        );
        hoveredMapEvent = null;
        if (hovered != null) {
            for (Map<String, Object> row : rows) {
                if (str(row, "event_id").equals(hovered.eventId())) {
                    hoveredMapEvent = row;
                    break;
                }
            }
        }
    }

    /**
     * One scrolling list widget for both received events and rewind preview steps; steps selects
     * the data source, row height, drawing and key handling. It reads and writes the outer
     * screen's rows, rowDisplays, view and listOffset directly.
     */
    private final class EventList extends class_4185 {
        private final boolean steps;

        EventList(int x, int y, int w, int h, boolean steps) {
            super(
                x,
                y,
                w,
                h,
                class_2561.method_43470("Received evidence. Arrow keys navigate; Enter reads detail."),
                b -> {},
                field_40754
            );
            this.steps = steps;
        }

        public void method_48579(class_332 c, int mx, int my, float delta) {
            paint(c, mx, my);
        }

        // Same painting under the render name used by other game versions.
        public void renderWidget(class_332 c, int mx, int my, float delta) {
            paint(c, mx, my);
        }

        /**
         * Clamps listOffset to the content height on every paint, which bounds the unclamped
         * increments made by keys and the wheel. Rows are drawn in two passes, backgrounds first
         * and text second.
         */
        private void paint(class_332 c, int mx, int my) {
            List<Map<String, Object>> list = steps
                ? maps(view.get("rewindSteps"))
                : rows;
            int rh = steps ? stepRowHeight() : eventRowHeight();
            int max = Math.max(0, list.size() * rh - method_25364());
            listOffset = Math.max(0, Math.min(listOffset, max));
            c.method_44379(
                method_46426(),
                method_46427(),
                method_46426() + method_25368(),
                method_46427() + method_25364()
            );
            // Only rows that intersect the visible window are drawn.
            int start = listOffset / rh;
            // Adding 2 covers a partly visible row at the bottom: with offset 50, height 200 and
            // row height 40, start is 1 and end is min(size, 6 + 2), so rows 1 to 7 are drawn.
            int end = Math.min(list.size(), (listOffset + method_25364()) / rh + 2);
            for (int i = start; i < end; i++) {
                Map<String, Object> event = list.get(i);
                int y = method_46427() + i * rh - listOffset;
                boolean chosen = !steps
                    && str(event, "event_id").equals(selectedId);
                boolean hover = mx >= method_46426()
                    && mx < method_46426() + method_25368()
                    && my >= y
                    && my < y + rh;
                if (chosen || hover) {
                    CompanionTheme.box(
                        c,
                        method_46426() + 2,
                        y + 1,
                        method_25368() - 7,
                        rh - 2,
                        chosen ? -14271164 : CompanionTheme.RAISED
                    );
                }
                if (chosen) {
                    c.method_25294(
                        method_46426() + 2,
                        y + 3,
                        method_46426() + 4,
                        y + rh - 3,
                        CompanionTheme.GOLD
                    );
                }
                // Event rows get a small box that the action glyph is drawn into during the text
                // pass.
                if (!steps) {
                    CompanionTheme.box(
                        c,
                        method_46426() + 10,
                        y + 7,
                        12,
                        12,
                        CompanionTheme.RAISED
                    );
                }
                c.method_25294(
                    method_46426() + 10,
                    y + rh - 1,
                    method_46426() + method_25368() - 10,
                    y + rh,
                    CompanionTheme.LINE
                );
            }
            for (int i = start; i < end; i++) {
                Map<String, Object> event = list.get(i);
                int y = method_46427() + i * rh - listOffset;
                if (steps) {
                    boolean overwrite = bool(event, "will_overwrite_unmatched_state");
                    CompanionTheme.text(
                        c,
                        "#"
                            + num(event, "row")
                            + "  "
                            + readable(event.get("position"))
                            + "  ·  "
                            + num(event, "actions")
                            + " logged actions",
                        method_46426() + 10,
                        y + (compact() ? 3 : 5),
                        CompanionTheme.TEXT
                    );
                    // Step rows split into three equal columns for historical target, latest
                    // logged and current state, with 10-pixel gutters; compact rows truncate to
                    // one line, while full rows wrap to two.
                    int col = (method_25368() - 32) / 3;
                    int label = compact() ? 14 : 18;
                    int value = compact() ? 25 : 29;
                    int reason = compact() ? 37 : 52;
                    CompanionTheme.text(
                        c,
                        "HISTORICAL TARGET",
                        method_46426() + 10,
                        y + label,
                        CompanionTheme.TEAL
                    );
                    CompanionTheme.text(
                        c,
                        "LATEST LOGGED",
                        method_46426() + 20 + col,
                        y + label,
                        CompanionTheme.MUTED
                    );
                    CompanionTheme.text(
                        c,
                        "CURRENT INSPECTED",
                        method_46426() + 30 + 2 * col,
                        y + label,
                        overwrite ? CompanionTheme.WARNING : CompanionTheme.MUTED
                    );
                    if (compact()) {
                        CompanionTheme.text(
                            c,
                            CompanionTheme.fit(str(event, "restore"), col),
                            method_46426() + 10,
                            y + value,
                            CompanionTheme.TEAL
                        );
                        CompanionTheme.text(
                            c,
                            CompanionTheme.fit(str(event, "latest_logged"), col),
                            method_46426() + 20 + col,
                            y + value,
                            CompanionTheme.TEXT
                        );
                        CompanionTheme.text(
                            c,
                            CompanionTheme.fit(str(event, "current_at_preview"), col),
                            method_46426() + 30 + 2 * col,
                            y + value,
                            overwrite ? CompanionTheme.WARNING : CompanionTheme.TEXT
                        );
                    } else {
                        wrapped(
                            c,
                            str(event, "restore"),
                            method_46426() + 10,
                            y + value,
                            col,
                            CompanionTheme.TEAL,
                            2
                        );
                        wrapped(
                            c,
                            str(event, "latest_logged"),
                            method_46426() + 20 + col,
                            y + value,
                            col,
                            CompanionTheme.TEXT,
                            2
                        );
                        wrapped(
                            c,
                            str(event, "current_at_preview"),
                            method_46426() + 30 + 2 * col,
                            y + value,
                            col,
                            overwrite ? CompanionTheme.WARNING : CompanionTheme.TEXT,
                            2
                        );
                    }
                    CompanionTheme.text(
                        c,
                        CompanionTheme.fit(
                            RewindEvidence.classification(event).name()
                                + " · "
                                + str(event, "reason"),
                            method_25368() - 20
                        ),
                        method_46426() + 10,
                        y + reason,
                        overwrite ? CompanionTheme.WARNING : CompanionTheme.MUTED
                    );
                } else {
                    // Display strings can lag behind rows until the next tick's prepareRows; then
                    // only the glyph is drawn, coloured from the outcome directly.
                    RowDisplay display = i < rowDisplays.size()
                        ? rowDisplays.get(i)
                        : null;
                    int color = display == null
                        ? outcomeColor(str(event, "outcome"))
                        : display.color();
                    CompanionTheme.text(
                        c,
                        actionGlyph(str(event, "action")),
                        method_46426() + 13,
                        y + 9,
                        color
                    );
                    if (display != null) {
                        CompanionTheme.text(
                            c,
                            display.identity(),
                            method_46426() + 29,
                            y + (compact() ? 2 : 5),
                            CompanionTheme.TEXT
                        );
                        CompanionTheme.text(
                            c,
                            display.time(),
                            method_46426() + method_25368() - 94,
                            y + (compact() ? 2 : 5),
                            CompanionTheme.MUTED
                        );
                        CompanionTheme.text(
                            c,
                            display.object(),
                            method_46426() + 29,
                            y + (compact() ? 12 : 17),
                            CompanionTheme.MUTED
                        );
                        CompanionTheme.text(
                            c,
                            display.quality(),
                            method_46426() + 29,
                            y + (compact() ? 22 : 28),
                            color
                        );
                    }
                }
            }
            c.method_44380();
            scrollbar(
                c,
                method_46426() + method_25368() - 3,
                method_46427(),
                method_25364(),
                listOffset,
                list.size() * rh
            );
            // A gold border marks keyboard focus.
            if (method_25370()) {
                CompanionTheme.border(
                    c,
                    method_46426(),
                    method_46427(),
                    method_25368(),
                    method_25364(),
                    CompanionTheme.GOLD
                );
            }
        }

        /**
         * A left click inside the list while ready selects the event under the cursor, or opens
         * the review dialog for a step, which returns without taking focus. The index is (click y
         * - top + offset) / row height: top 200, click 285, offset 40 and height 40 give 125 / 40
         * = 3. Clicks below the last row only take focus.
         */
        public boolean method_25402(double x, double y, int button) {
            if (button == 0
                && ready()
                && x >= method_46426()
                && x < method_46426() + method_25368()
                && y >= method_46427()
                && y < method_46427() + method_25364()) {
                if (!steps) {
                    int index = ((int) y - method_46427() + listOffset) / eventRowHeight();
                    if (index >= 0 && index < rows.size()) {
                        select(index);
                    }
                } else {
                    int index = ((int) y - method_46427() + listOffset) / stepRowHeight();
                    List<Map<String, Object>> review = maps(view.get("rewindSteps"));
                    if (index >= 0 && index < review.size()) {
                        stepDetails(review.get(index));
                        return true;
                    }
                }
                method_25365(true);
                CompanionScreen.this.method_25395(this);
                return true;
            }
            return false;
        }

        /**
         * In steps mode the arrows scroll by one row and Enter reviews the step at the top of the
         * view. In events mode the arrows, Home and End move the selection and Enter fetches
         * detail. Page keys scroll by the widget height in both modes.
         */
        @Override
        public boolean method_25404(int key, int scan, int mods) {
            if (steps) {
                if (key == GLFW.GLFW_KEY_DOWN) {
                    listOffset += stepRowHeight();
                    return true;
                }
                if (key == GLFW.GLFW_KEY_UP) {
                    listOffset = Math.max(0, listOffset - stepRowHeight());
                    return true;
                }
                if (key == GLFW.GLFW_KEY_ENTER) {
                    List<Map<String, Object>> review = maps(view.get("rewindSteps"));
                    if (!review.isEmpty()) {
                        stepDetails(review.get(Math.min(
                            review.size() - 1,
                            listOffset / stepRowHeight()
                        )));
                    }
                    return true;
                }
            } else {
                // With no selection (-1), both Down and Up land on row 0. With no rows, Down
                // yields -1, equal to the current index, so the key falls through to the page
                // keys.
                int next = selectedIndex;
                if (key == GLFW.GLFW_KEY_DOWN) {
                    next = Math.min(rows.size() - 1, selectedIndex + 1);
                } else if (key == GLFW.GLFW_KEY_UP) {
                    next = Math.max(0, selectedIndex - 1);
                } else if (key == GLFW.GLFW_KEY_HOME) {
                    next = 0;
                } else if (key == GLFW.GLFW_KEY_END) {
                    next = rows.size() - 1;
                } else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                    readDetail();
                    return true;
                }
                if (next != selectedIndex && next >= 0 && next < rows.size()) {
                    int rh = eventRowHeight();
                    select(next);
                    // Keep the newly selected row inside the visible window.
                    if (next * rh < listOffset) {
                        listOffset = next * rh;
                    }
                    // Rows of 40, height 200 and offset 0: moving to row 6 gives (6 + 1) × 40 =
                    // 280 > 200, so the offset becomes 80 and row 6 ends at the bottom edge.
                    if ((next + 1) * rh > listOffset + method_25364()) {
                        listOffset = (next + 1) * rh - method_25364();
                    }
                    return true;
                }
            }
            if (key == GLFW.GLFW_KEY_PAGE_DOWN) {
                listOffset += method_25364();
                return true;
            }
            if (key == GLFW.GLFW_KEY_PAGE_UP) {
                listOffset = Math.max(0, listOffset - method_25364());
                return true;
            }
            return super.method_25404(key, scan, mods);
        }
    }

    /**
     * Focusable widget over the detail area. It paints only a focus border, and its keys move
     * detailOffset, which renderDetail clamps.
     */
    private final class DetailPane extends class_4185 {
        DetailPane(int x, int y, int w, int h) {
            super(
                x,
                y,
                w,
                h,
                class_2561.method_43470("Scrollable evidence detail"),
                b -> {},
                field_40754
            );
        }

        public void method_48579(class_332 c, int mx, int my, float delta) {
            paint(c);
        }

        // Same painting under the render name used by other game versions.
        public void renderWidget(class_332 c, int mx, int my, float delta) {
            paint(c);
        }

        private void paint(class_332 c) {
            if (method_25370()) {
                CompanionTheme.border(
                    c,
                    method_46426(),
                    method_46427(),
                    method_25368(),
                    method_25364(),
                    CompanionTheme.GOLD
                );
            }
        }

        @Override
        public boolean method_25404(int key, int scan, int mods) {
            if (key == GLFW.GLFW_KEY_DOWN) {
                detailOffset += 22;
                return true;
            }
            if (key == GLFW.GLFW_KEY_UP) {
                detailOffset = Math.max(0, detailOffset - 22);
                return true;
            }
            if (key == GLFW.GLFW_KEY_PAGE_DOWN) {
                detailOffset += Math.max(22, method_25364() - 12);
                return true;
            }
            if (key == GLFW.GLFW_KEY_PAGE_UP) {
                detailOffset = Math.max(0, detailOffset - Math.max(22, method_25364() - 12));
                return true;
            }
            if (key == GLFW.GLFW_KEY_HOME) {
                detailOffset = 0;
                return true;
            }
            if (key == GLFW.GLFW_KEY_END) {
                // End jumps to the full layout height; renderDetail then clamps it to the last
                // full view.
                detailOffset = detailLayout == null ? 0 : detailLayout.totalHeight();
                return true;
            }
            return super.method_25404(key, scan, mods);
        }
    }

    /**
     * Records index, event id and current session together so selected() accepts the row, restarts
     * the detail scroll and publishes the row as the client's focused evidence.
     */
    private void select(int index) {
        selectedIndex = index;
        selectedId = str(rows.get(index), "event_id");
        selectedSession = session();
        detailOffset = 0;
        CompanionClient.setFocusedEvidence(rows.get(index));
    }

    /**
     * Opens an information dialog with a step's position, states, overwrite warning, server reason
     * and plan; the dimension comes from the rewind state, not from the step.
     */
    private void stepDetails(Map<String, Object> step) {
        field_22787.method_1507(CompanionDialog.info(
            this,
            "Historical position review",
            "Position: " + readable(step.get("position"))
                + "\nDimension: " + str(rewind(), "dimension")
                + "\nCollapsed logged actions: " + num(step, "actions")
                + "\n\nHISTORICAL TARGET\n" + str(step, "restore")
                + "\n\nLATEST SELECTED LOGGED STATE\n" + str(step, "latest_logged")
                + "\n\nCURRENT INSPECTED STATE\n" + str(step, "current_at_preview")
                + "\n\n"
                + (bool(step, "will_overwrite_unmatched_state")
                    ? "OVERWRITE DIFFERENCE: restoring the target intentionally replaces unmatched current state.\n"
                    : "")
                + "Server reason: " + str(step, "reason")
                + "\n\nPlan: " + str(step, "plan")
                + "\nThis is received historical evidence, not a live chunk. Preview never mutates world blocks."
        ));
    }

    /**
     * In map mode a left click selects the row of the map point under the cursor, using the same
     * dimension choice as renderMap; clicks that hit nothing fall through to the widgets.
     */
    @Override
    public boolean method_25402(
        double x,
        double y,
        int button
    ) {
        if (tab == 0 && mapMode && button == 0) {
            String dimension = selected() == null
                ? mapPoints.isEmpty() ? "" : mapPoints.get(0).dimension()
                : str(selected(), "dimension");
            EvidenceMap.Point hit = EvidenceMap.hitTest(
                listX + 3,
                listY,
                listW - 6,
                listH,
                mapPoints,
                dimension,
                selectedId,
                x,
                y
            );
            if (hit != null) {
                for (int i = 0; i < rows.size(); i++) {
                    if (str(rows.get(i), "event_id")
                        .equals(hit.eventId())) {
                        select(i);
                        return true;
                    }
                }
            }
        }
        return super.method_25402(x, y, button);
    }

    /**
     * Routes the wheel by tab and position: signals on tab 2, and on tab 0 the detail when it is
     * shown alone or the cursor is right of the split, the list otherwise. One notch moves 30 or
     * 35 pixels, and a positive amount scrolls up. The list has no upper cap here because paint
     * clamps it.
     */
    public boolean method_25401(
        double x,
        double y,
        double amount
    ) {
        if (tab == 2) {
            signalsOffset = Math.max(
                0,
                Math.min(
                    12_000,
                    signalsOffset
                        - (int)(amount * 30)
                )
            );
        } else if (tab == 0
            && (
                detailTab
                    || (
                        detailW > 0
                            && x >= detailX
                    )
            )) {
            detailOffset = Math.max(
                0,
                Math.min(
                    16_000,
                    detailOffset
                        - (int)(amount * 30)
                )
            );
        } else {
            listOffset = Math.max(
                0,
                listOffset - (int)(amount * 35)
            );
        }
        return true;
    }

    // Four-argument scroll variant; only vertical movement is used.
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return method_25401(x, y, vertical);
    }

    @Override
    public boolean method_25404(
        int key,
        int scan,
        int mods
    ) {
        // Ctrl+Enter searches on the evidence tab and previews on the rewind tab; on the signals
        // tab it is consumed without action.
        if ((mods & GLFW.GLFW_MOD_CONTROL) != 0
            && key == GLFW.GLFW_KEY_ENTER) {
            if (tab == 0) {
                search();
            } else if (tab == 1) {
                preview();
            }
            return true;
        }
        // Ctrl+Backspace opens the rewind cancel dialog on the rewind tab and the investigation
        // cancel dialog on any other tab.
        if ((mods & GLFW.GLFW_MOD_CONTROL) != 0
            && key == GLFW.GLFW_KEY_BACKSPACE) {
            confirmCancel(tab == 1);
            return true;
        }
        // F6 is consumed on every tab but acts only on evidence. Narrow screens flip the detail
        // tab, rebuild and focus the new pane or list; wide screens move focus from the list to
        // the detail pane and back.
        if (key == GLFW.GLFW_KEY_F6) {
            if (tab == 0) {
                if (this.field_22789 < 640) {
                    detailTab = !detailTab;
                    method_37067();
                    method_25426();
                    if (detailPane != null) {
                        method_25395(detailPane);
                    } else if (listWidget != null) {
                        method_25395(listWidget);
                    }
                } else if (detailPane != null
                    && method_25399() != detailPane) {
                    method_25395(detailPane);
                } else if (listWidget != null) {
                    method_25395(listWidget);
                }
            }
            return true;
        }
        // Signals page keys move by the visible height less 12 pixels, at least 40.
        if (tab == 2
            && key == GLFW.GLFW_KEY_PAGE_DOWN) {
            signalsOffset += Math.max(
                40,
                listH - 12
            );
            return true;
        }
        if (tab == 2
            && key == GLFW.GLFW_KEY_PAGE_UP) {
            signalsOffset = Math.max(
                0,
                signalsOffset - Math.max(
                    40,
                    listH - 12
                )
            );
            return true;
        }
        if (tab == 2
            && key == GLFW.GLFW_KEY_HOME) {
            signalsOffset = 0;
            return true;
        }
        return super.method_25404(
            key,
            scan,
            mods
        );
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Without a box filter, opens the scope editor instead of searching. Otherwise it requires
     * valid filters and the source capability, then throttles: a search within 500 ms of an edit
     * or 1 s of the previous search only shows a notice. The page and scroll reset before
     * submitting, whether or not the engine sends the request.
     */
    private void search() {
        if (filters.get("box").isBlank()) {
            field_22787.method_1507(
                new SearchScopeScreen(this, filters.query(false))
            );
            return;
        }
        if (!validSearch()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastEdit < 500
            || now - lastSearch < 1_000) {
            flash(
                "Wait a moment before submitting the next search."
            );
            return;
        }
        lastSearch = now;
        currentPage = 1;
        listOffset = 0;
        submit(
            engine().search(
                filters.query(false)
            )
        );
    }

    /**
     * The capability checked is the source name plus "_search", for example "central_search".
     * validation(false) runs first, so searchErrors is current when it is read.
     */
    private boolean validSearch() {
        return validation(false).valid()
            && searchErrors.isEmpty()
            && feature(
                filters.get("source")
                    + "_search"
            );
    }

    /**
     * Sent only when the local rewind filters have no errors; the engine validation used by the
     * Advanced preview gate is not consulted here.
     */
    private void preview() {
        if (filters.errors(true).isEmpty()) {
            listOffset = 0;
            rewindPage = 1;
            submit(
                engine().rewindPreview(
                    filters.query(true)
                )
            );
        }
    }

    /**
     * The page number and scroll change only when the engine actually sent the request; submit
     * then reports any refusal.
     */
    private void page(int n) {
        Models.Submission result =
            engine().page(n);
        if (result.sent()) {
            currentPage = n;
            listOffset = 0;
        }
        submit(result);
    }

    private void loadRewindPage(int n) {
        Models.Submission result =
            engine().rewindPage(n);
        if (result.sent()) {
            rewindPage = n;
            listOffset = 0;
        }
        submit(result);
    }

    /**
     * Requests detail by the selected row's row number; with no selection nothing is sent.
     */
    private void readDetail() {
        if (selected() != null) {
            submit(
                engine().detail(
                    (int) num(selected(), "row")
                )
            );
        }
    }

    /**
     * Every engine submission passes through here. It clears both cached validations, so the next
     * check asks the engine again even for an unchanged query. An unsent request flashes its
     * message, or a generic one when blank; a sent one clears the notice.
     */
    private void submit(
        Models.Submission result
    ) {
        searchValidation = null;
        rewindValidation = null;
        if (!result.sent()) {
            flash(
                result.message().isBlank()
                    ? "Request was not sent."
                    : result.message()
            );
        } else {
            notice = "";
        }
    }

    /**
     * Replaces any current notice and restarts its 6.5-second display.
     */
    private void flash(String message) {
        notice = message;
        noticeUntil =
            System.currentTimeMillis()
                + 6_500;
    }

    /**
     * Validates the request once when the dialog opens and shows its UTF-16 size. The dialog's
     * check reuses that result, so its verdict does not change while the dialog is open; Continue
     * sends the same fields through submit.
     */
    private void asyncConfirm(
        String op,
        Map<String, ?> fields,
        String title,
        String explanation
    ) {
        Models.Validation validation =
            engine().validate(op, fields);
        field_22787.method_1507(
            new CompanionDialog(
                this,
                title,
                explanation
                    + "\n\nThis replaces any active asynchronous investigation operation, including a pending combined central stage. The loaded snapshot remains available.\n\n"
                    + effectiveScope()
                    + "\nRequest size: "
                    + validation.utf16Length()
                    + " / 220 UTF-16 units.",
                null,
                "",
                "Continue",
                s ->
                    validation.valid()
                        ? ""
                        : String.join(
                            "; ",
                            validation.errors()
                                .values()
                        ),
                s ->
                    submit(
                        engine().request(
                            op,
                            fields
                        )
                    )
            )
        );
    }

    /**
     * Both variants confirm first; the rewind variant sends a rewind_cancel request and the other
     * calls the engine's cancel.
     */
    private void confirmCancel(
        boolean rewind
    ) {
        field_22787.method_1507(
            new CompanionDialog(
                this,
                rewind
                    ? "Cancel restoration"
                    : "Cancel investigation",
                rewind
                    ? "Stop further restoration work. Already applied changes remain in the world and are not undone. Completed counts remain visible."
                    : "Cancel the current investigation operation and clear its server results. A completed server export or protection may already have succeeded.",
                null,
                "",
                rewind
                    ? "Cancel job"
                    : "Cancel search",
                s -> "",
                s ->
                    submit(
                        rewind
                            ? engine().request(
                                "rewind_cancel",
                                Map.of()
                            )
                            : engine().cancel()
                    )
            )
        );
    }

    /**
     * Captures the plan and generation when the dialog opens. The body compares received preview
     * steps to the plan's block count so the reviewer sees how much was paged in. Only the
     * captured plan is ever sent.
     */
    private void reviewApply() {
        Map<String, Object> r = rewind();
        String plan = str(r, "plan");
        long gen = generation;
        String body =
            "Apply this exact reviewed plan to the selected area.\n\n"
                + selectionText(r)
                + "\nReviewed historical filters: "
                + fallback(
                    str(r, "query"),
                    "Default previous 24 hours; no additional filters"
                )
                + "\n\n"
                + num(r, "blocks")
                + " positions; "
                + num(r, "overwrite_count")
                + " overwrite differences; "
                + num(r, "skipped")
                + " skipped; "
                + num(r, "unsupported_evidence")
                + " unsupported evidence records.\nReceived preview steps: "
                + maps(view.get("rewindSteps")).size()
                + " / "
                + num(r, "blocks")
                + ". Review additional pages before continuing when needed.\n\n"
                + "Historical target restores the state before the oldest selected action. Differences between current and latest logged state WILL be overwritten. Filtering one actor can overwrite later work by others at the same positions.\n\n"
                + "Block entities, inventory/NBT, entities and unloaded chunks are unsupported. Server skip reasons remain authoritative. Already applied changes remain after cancellation.\n\n"
                + "Exact plan: "
                + plan
                + "\nExpiry is conservative; a new token always requires a new explicit review.";
        field_22787.method_1507(
            new CompanionDialog(
                this,
                "Apply historical block restoration",
                body,
                "Type APPLY to confirm this plan",
                "",
                "Apply exact plan",
                s -> {
                    // The typed text must be exactly APPLY, case included, before the state is
                    // checked.
                    if (!s.equals("APPLY")) {
                        return "Type APPLY to confirm.";
                    }
                    // Re-reads the engine state at confirmation: the generation and plan must
                    // still match the captured ones and canApply must hold, otherwise the dialog
                    // reports the plan as stale.
                    Map<String, Object> current =
                        engine().uiState();
                    return num(
                        current,
                        "generation"
                    ) == gen
                        && str(
                            map(
                                current,
                                "rewind"
                            ),
                            "plan"
                        ).equals(plan)
                        && bool(
                            current,
                            "canApply"
                        )
                        ? ""
                        : "This plan is stale or expired. Return and request a fresh preview.";
                },
                s ->
                    submit(
                        engine().applyReviewedPlan(
                            plan
                        )
                    )
            )
        );
    }

    private void actions() {
        field_22787.method_1507(
            new ActionMenu()
        );
    }

    private void settings() {
        field_22787.method_1507(
            new SettingsMenu()
        );
    }

    /**
     * Reruns the summary's operation for the adjacent page: the server inventory when the summary
     * kind is "servers", otherwise an aggregate with the current session and the group selected
     * now.
     */
    private void summaryPage(int direction) {
        Map<String, Object> summary =
            map(view, "summary");
        int page =
            (int) num(summary, "page")
                + direction;
        if (str(summary, "kind").equals(
            "servers"
        )) {
            submit(
                engine().request(
                    "servers",
                    Map.of("page", page)
                )
            );
        } else {
            submit(
                engine().request(
                    "aggregate",
                    Map.of(
                        "session",
                        session(),
                        "group",
                        aggregateGroup,
                        "page",
                        page
                    )
                )
            );
        }
    }

    /**
     * Menu screen whose buttons act on the outer screen's selection and snapshot; closing it
     * reopens the workspace instead of leaving both.
     */
    private final class ActionMenu
        extends CompanionBaseScreen {

        ActionMenu() {
            super(
                class_2561.method_43470(
                    "Evidence actions"
                )
            );
        }

        /**
         * Buttons sit in two columns at 27-pixel row steps; each one's enabled state is computed
         * once, when the layout runs.
         */
        @Override
        protected void method_25426() {
            int x = 16;
            int w =
                (field_22789 - 44) / 2;
            int y = 69;
            menu(
                x,
                y,
                w,
                "Copy event ID",
                selected() != null,
                () -> copy("event_id")
            );
            menu(
                x + w + 12,
                y,
                w,
                "Copy coordinates",
                selected() != null,
                () -> copy("coordinates")
            );
            menu(
                x,
                y + 27,
                w,
                "Copy UTC time",
                selected() != null,
                () -> copy("utc")
            );
            menu(
                x + w + 12,
                y + 27,
                w,
                "Bookmark + local note",
                selected() != null,
                () -> bookmark()
            );
            menu(
                x,
                y + 54,
                w,
                "Protect with case ID",
                feature("protect")
                    && selected() != null,
                () -> protect()
            );
            menu(
                x + w + 12,
                y + 54,
                w,
                "Server export",
                feature("export")
                    && !snapshot().isEmpty(),
                () ->
                    asyncConfirm(
                        "export",
                        Map.of(
                            "session",
                            session()
                        ),
                        "Export server snapshot",
                        "The server writes NDJSON and returns an artifact path. There is no download operation. Partial evidence remains partial."
                    )
            );
            menu(
                x,
                y + 81,
                w,
                "Save query by name",
                feature("save")
                    && !snapshot().isEmpty(),
                () -> namedQuery(false)
            );
            menu(
                x + w + 12,
                y + 81,
                w,
                "Run named query",
                feature("run"),
                () -> namedQuery(true)
            );
            menu(
                x,
                y + 108,
                w,
                "Export received rows locally",
                !rows.isEmpty(),
                () -> localExport()
            );
            menu(
                x + w + 12,
                y + 108,
                w,
                "Read local bookmarks",
                true,
                () ->
                    LocalEvidence.bookmarks(
                        s ->
                            field_22787
                                .method_1507(
                                    CompanionDialog.info(
                                        CompanionScreen.this,
                                        "Local bookmarks",
                                        s
                                    )
                                )
                    )
            );
            // Switching the detail mode nulls the layout cache, because renderDetail does not
            // compare the mode itself.
            menu(
                x + w + 12,
                y + 135,
                w,
                technicalDetails
                    ? "Show incident summary"
                    : "Show technical details",
                selected() != null,
                () -> {
                    technicalDetails =
                        !technicalDetails;
                    detailLayout = null;
                    detailOffset = 0;
                }
            );
            menu(
                x,
                y + 135,
                w,
                "Preview rollback from search",
                !snapshot().isEmpty()
                    && !bool(
                        view,
                        "pending"
                    ),
                () ->
                    field_22787.method_1507(
                        new SearchRollbackScreen(
                            CompanionScreen.this,
                            str(
                                snapshot(),
                                "filters"
                            )
                        )
                    )
            );
            method_37063(
                new CompanionTheme.Button(
                    16,
                    field_22790 - 32,
                    100,
                    20,
                    "Back  [Esc]",
                    false,
                    this::method_25419
                )
            );
        }

        /**
         * Each button first reopens the workspace and then runs its action, so an action that
         * opens a dialog replaces the workspace instead of being replaced by it. Disabled buttons
         * explain the requirement in a tooltip.
         */
        private void menu(
            int x,
            int y,
            int w,
            String label,
            boolean active,
            Runnable action
        ) {
            CompanionTheme.Button b =
                method_37063(
                    new CompanionTheme.Button(
                        x,
                        y,
                        w,
                        21,
                        label,
                        false,
                        () -> {
                            field_22787.method_1507(
                                CompanionScreen.this
                            );
                            action.run();
                        }
                    )
                );
            b.field_22763 = active;
            if (!active) {
                b.method_47400(
                    class_7919.method_47407(
                        class_2561.method_43470(
                            "Requires an active selected snapshot and the server's advertised capability."
                        )
                    )
                );
            }
        }

        @Override
        protected void renderCompanion(
            class_332 c,
            int mx,
            int my,
            float delta
        ) {
            c.method_25294(
                0,
                0,
                field_22789,
                field_22790,
                CompanionTheme.BASE
            );
            CompanionTheme.text(
                c,
                "LOGBOOK / EVIDENCE ACTIONS",
                16,
                16,
                CompanionTheme.GOLD
            );
            wrapped(
                c,
                "Local bookmarks are references, not holds. Server actions use the selected session and await a server outcome.",
                16,
                35,
                field_22789 - 32,
                CompanionTheme.MUTED,
                2
            );
            renderChildren(c, mx, my, delta);
        }

        @Override
        public void method_25419() {
            field_22787.method_1507(
                CompanionScreen.this
            );
        }

        @Override
        public boolean method_25421() {
            return false;
        }

        /**
         * When the engine's connection generation no longer equals the generation the workspace
         * last recorded, a fresh workspace replaces this menu instead of returning to the old one.
         */
        @Override
        public void method_25393() {
            if (engine().connectionGeneration()
                != CompanionScreen.this.generation) {
                field_22787.method_1507(
                    new CompanionScreen()
                );
            }
        }
    }

    /**
     * Preference screen for overlay, time display, marker and HUD toggles; each toggle rebuilds
     * the layout to refresh its label, and closing reopens the workspace.
     */
    private final class SettingsMenu
        extends CompanionBaseScreen {

        SettingsMenu() {
            super(
                class_2561.method_43470(
                    "Companion preferences"
                )
            );
        }

        @Override
        protected void method_25426() {
            // The overlay toggle takes two thirds of the row and the cap button the rest after an
            // 8-pixel gap, ending 16 pixels from the right edge.
            int overlayWidth =
                (field_22789 - 40) * 2 / 3;
            method_37063(
                new CompanionTheme.Button(
                    16,
                    66,
                    overlayWidth,
                    22,
                    CompanionClient.overlaysEnabled()
                        ? "Historical overlay: on"
                        : "Historical overlay: off",
                    false,
                    () -> {
                        CompanionClient
                            .setOverlaysEnabled(
                                !CompanionClient
                                    .overlaysEnabled()
                            );
                        method_37067();
                        method_25426();
                    }
                )
            );
            CompanionTheme.Button cap =
                method_37063(
                    new CompanionTheme.Button(
                        24 + overlayWidth,
                        66,
                        field_22789 - 40 - overlayWidth,
                        22,
                        "Cap: "
                            + CompanionClient
                                .overlayCap(),
                        false,
                        () -> {
                            // Cycles the cap 32 → 64 → 128 → 32; any value at or below 32 goes to
                            // 64, and any value above 64 goes to 32.
                            int current =
                                CompanionClient
                                    .overlayCap();
                            CompanionClient
                                .setOverlayCap(
                                    current <= 32
                                        ? 64
                                        : current <= 64
                                        ? 128
                                        : 32
                                );
                            method_37067();
                            method_25426();
                        }
                    )
                );
            cap.method_47400(
                class_7919.method_47407(
                    class_2561.method_43470(
                        "Lower the shared world marker limit to 32, 64 or 128. Markers remain within 64 blocks and are culled by distance and view."
                    )
                )
            );
            method_37063(
                new CompanionTheme.Button(
                    16,
                    94,
                    field_22789 - 32,
                    22,
                    localTime
                        ? "Time: UTC + labelled local"
                        : "Time: UTC only",
                    false,
                    () -> {
                        // localTime belongs to the workspace, so its detail layout is rebuilt with
                        // or without local time when it is shown again.
                        localTime =
                            !localTime;
                        method_37067();
                        method_25426();
                    }
                )
            );
            method_37063(
                new CompanionTheme.Button(
                    16,
                    122,
                    field_22789 - 32,
                    22,
                    CompanionClient
                        .focusedLocationEnabled()
                        ? "Selected evidence location marker: on"
                        : "Selected evidence location marker: off",
                    false,
                    () -> {
                        CompanionClient
                            .setFocusedLocationEnabled(
                                !CompanionClient
                                    .focusedLocationEnabled()
                            );
                        method_37067();
                        method_25426();
                    }
                )
            );
            method_37063(
                new CompanionTheme.Button(
                    16,
                    150,
                    field_22789 - 32,
                    22,
                    CompanionClient
                        .pinnedHudEnabled()
                        ? "Pinned in-world evidence summary: on"
                        : "Pinned in-world evidence summary: off",
                    false,
                    () -> {
                        CompanionClient
                            .setPinnedHudEnabled(
                                !CompanionClient
                                    .pinnedHudEnabled()
                            );
                        method_37067();
                        method_25426();
                    }
                )
            );
            method_37063(
                new CompanionTheme.Button(
                    16,
                    178,
                    field_22789 - 32,
                    22,
                    "Keyboard help & privacy",
                    false,
                    () ->
                        field_22787
                            .method_1507(
                                CompanionDialog.info(
                                    this,
                                    "Keyboard & privacy",
                                    "F8 opens the in-world dock. F9 inspects the block under your crosshair. Both bindings can be changed in Minecraft Controls. Outside click closes the dock and returns to the world without using that click on a block.\n\nTab / Shift+Tab moves between controls. Arrow keys navigate the single virtualized list; Enter loads selected detail. Page Up / Page Down scroll long views. Ctrl+Enter submits search or preview. Ctrl+Backspace opens cancellation. F6 switches narrow detail tab. Escape closes without cancelling server work.\n\nAll timestamps are UTC unless a second local display is enabled. Unknown time stays unknown.\n\nNo evidence is persisted automatically. Bookmark and local export actions explicitly write into the game directory's logbook-companion folder. No telemetry, credentials, or incident details are uploaded. Historical overlays default off and render received preview steps only. Selected event location markers never load chunks or change blocks.\n\nPer-connection evidence and plan tokens clear on disconnect. Settings here last for this workspace. No destructive request queue is persisted."
                                )
                            )
                )
            );
            method_37063(
                new CompanionTheme.Button(
                    16,
                    field_22790 - 32,
                    100,
                    20,
                    "Back  [Esc]",
                    false,
                    this::method_25419
                )
            );
        }

        @Override
        protected void renderCompanion(
            class_332 c,
            int mx,
            int my,
            float delta
        ) {
            c.method_25294(
                0,
                0,
                field_22789,
                field_22790,
                CompanionTheme.BASE
            );
            CompanionTheme.text(
                c,
                "LOGBOOK / PREFERENCES",
                16,
                16,
                CompanionTheme.GOLD
            );
            CompanionTheme.text(
                c,
                "Quiet by default. No idle polling or automatic evidence files.",
                16,
                37,
                CompanionTheme.MUTED
            );
            renderChildren(
                c,
                mx,
                my,
                delta
            );
        }

        @Override
        public void method_25419() {
            field_22787.method_1507(
                CompanionScreen.this
            );
        }

        @Override
        public boolean method_25421() {
            return false;
        }

        /**
         * Same replacement rule as the action menu when the connection generation changes.
         */
        @Override
        public void method_25393() {
            if (engine()
                .connectionGeneration()
                != CompanionScreen.this.generation) {
                field_22787.method_1507(
                    new CompanionScreen()
                );
            }
        }
    }

    /**
     * Copies a field of the selected row: "coordinates" as x, y, z and dimension, "utc" as an ISO
     * instant or "Unknown time", and any other key as its string value.
     */
    private void copy(String key) {
        Map<String, Object> event = selected();
        if (event == null) return;
        String value = switch (key) {
            case "coordinates" -> coordinates(
                event
            );
            case "utc" -> utc(event);
            default -> str(event, key);
        };
        field_22787
            .field_1774
            .method_1455(value);
        flash("Copied plain text locally.");
    }

    /**
     * Opens a note dialog for the selected event; notes over 512 characters are refused, and
     * saving passes the event and note to local storage with flash as the result callback.
     */
    private void bookmark() {
        Map<String, Object> event = selected();
        if (event == null) return;
        field_22787.method_1507(new CompanionDialog(
            this,
            "Bookmark locally",
            "Save a local reference keyed by exact event ID and source server. This does not protect server evidence and cannot retrieve an expired event.\n\n"
                + str(event, "server_id") + " / " + str(event, "event_id"),
            "Optional local note",
            "",
            "Save bookmark",
            s -> s.length() > 512 ? "Keep notes within 512 characters." : "",
            s -> LocalEvidence.bookmark(event, s, this::flash)
        ));
    }

    private void protect() {
        Map<String, Object> event = selected();
        if (event == null) return;
        // The session and row are captured here and sent unchanged, so protection targets the event
        // that was selected when the dialog opened.
        String capturedSession = session();
        int row = (int) num(event, "row");
        field_22787.method_1507(new CompanionDialog(
            this,
            "Protect evidence",
            "Request server protection with an explicit case ID. Pending is not a hold. The final response can report separate local and central outcomes. This replaces pending asynchronous investigation work.\n\nEvent: "
                + str(event, "event_id") + "\n" + effectiveScope(),
            "Case ID",
            "",
            "Request protection",
            s -> {
                // Confirmation needs a nonblank case id, an unchanged snapshot session and engine
                // validation of exactly the request that will be sent.
                if (s.isBlank()) return "A nonblank case ID is required.";
                if (!session().equals(capturedSession)) return "The snapshot changed. Select the event again.";
                Models.Validation v = engine().validate(
                    "protect",
                    Map.of("session", capturedSession, "row", row, "case", s)
                );
                return v.valid() ? "" : String.join("; ", v.errors().values());
            },
            s -> submit(engine().request(
                "protect",
                Map.of("session", capturedSession, "row", row, "case", s)
            ))
        ));
    }

    /**
     * Names must be 1 to 32 ASCII letters, digits, underscores or hyphens. Saving binds the
     * session captured when the dialog opened and refuses once it changes; running sends only the
     * name.
     */
    private void namedQuery(boolean run) {
        String capturedSession = session();
        field_22787.method_1507(new CompanionDialog(
            this,
            run ? "Run saved query" : "Save query by name",
            (run
                ? "Run a query owned by your moderator identity. Relative time is evaluated again."
                : "Save the active server query under your moderator identity. Reusing a name replaces it.")
                + " No enumeration, rename or delete API exists. This replaces active asynchronous investigation work.",
            "Query name: 1–32 letters, digits, _ or -",
            "",
            run ? "Run query" : "Save query",
            s -> {
                if (!s.matches("[A-Za-z0-9_-]{1,32}"))
                    return "Use 1–32 ASCII letters, digits, _ or -.";
                if (!run && !session().equals(capturedSession))
                    return "Snapshot changed; reopen Save query.";
                return "";
            },
            s -> submit(engine().request(
                run ? "run" : "save",
                run
                    ? Map.of("name", s)
                    : Map.of("session", capturedSession, "name", s)
            ))
        ));
    }

    /**
     * Freezes the current rows, snapshot scope and completeness flags when the dialog opens. rows
     * already excludes locally hidden position samples, so those are not written.
     */
    private void localExport() {
        List<Map<String, Object>> received = List.copyOf(rows);
        Map<String, Object> scope = Map.copyOf(snapshot());
        boolean incomplete = bool(view, "incomplete");
        boolean oldRows = bool(view, "oldRows");
        field_22787.method_1507(new CompanionDialog(
            this,
            "Export received evidence locally",
            "Write a local NDJSON copy of " + received.size()
                + " received records and their effective scope into your game directory. Unreceived pages are not included. Partial results remain partial. This is separate from server export and protection.",
            null,
            "",
            "Write local file",
            s -> "",
            s -> LocalEvidence.exportRows(
                received,
                scope,
                incomplete,
                oldRows,
                this::flash
            )
        ));
    }

    private Map<String, Object> snapshot() {
        return map(view, "snapshot");
    }

    /**
     * Returns the engine validation for the current search or rewind query, cached by query
     * string. A recompute also refreshes the matching local error map, so those maps are only as
     * fresh as the last call here.
     */
    private Models.Validation validation(boolean rewind) {
        String query = filters.query(rewind);
        if (rewind) {
            if (rewindValidation == null
                || !query.equals(validatedRewindQuery)) {
                validatedRewindQuery = query;
                rewindValidation = engine().validate(
                    "rewind_preview",
                    Map.of("query", query)
                );
                rewindErrors = filters.errors(true);
            }
            return rewindValidation;
        }
        if (searchValidation == null
            || !query.equals(validatedQuery)) {
            validatedQuery = query;
            searchValidation = engine().validate(
                "search",
                Map.of("query", query)
            );
            searchErrors = filters.errors(false);
        }
        return searchValidation;
    }

    /**
     * Builds display strings for every row, fitted to the current list width. It is skipped when
     * no list width is known or the strings already match it; the tick resets the width marker on
     * new rows to force a rebuild.
     */
    private void prepareRows() {
        if (listW <= 0 || rowDisplayWidth == listW) return;
        rowDisplayWidth = listW;
        List<RowDisplay> prepared = new ArrayList<>(rows.size());
        for (Map<String, Object> event : rows) {
            String actor = EvidenceText.actorLabel(event);
            // A zero timestamp is shown as unknown rather than formatted.
            String time = num(event, "timestamp") == 0
                ? "unknown UTC"
                : CLOCK.format(Instant.ofEpochMilli(num(event, "timestamp")));
            prepared.add(new RowDisplay(
                CompanionTheme.fit(actor + " · " + EvidenceText.action(event), listW - 118),
                CompanionTheme.fit(time, 88),
                CompanionTheme.fit(EvidenceText.objectLine(event), listW - 40),
                CompanionTheme.fit(quality(event), listW - 40),
                outcomeColor(str(event, "outcome"))
            ));
        }
        rowDisplays = List.copyOf(prepared);
    }

    /**
     * Heights of 280 pixels or less use the compact layout.
     */
    private boolean compact() {
        return field_22790 <= 280;
    }

    private int eventRowHeight() {
        return compact() ? 32 : 40;
    }

    private int stepRowHeight() {
        return compact() ? 48 : 65;
    }

    private Map<String, Object> rewind() {
        return map(view, "rewind");
    }

    private String session() {
        return str(snapshot(), "session");
    }

    private boolean ready() {
        return str(view, "availability").equals("READY");
    }

    /**
     * The generic "search" feature resolves to the active source's search capability; every other
     * name goes straight to the engine.
     */
    private boolean feature(String name) {
        if (name.equals("search")) {
            return feature(filters.get("source") + "_search");
        }
        return engine().feature(name);
    }

    /**
     * Selection controls are disabled while the server phase shows scanning, previewing or an
     * active restoration; an empty or any other phase allows editing.
     */
    private boolean selectionEditable() {
        return !Set.of(
            "running",
            "paused",
            "persisting",
            "waiting_storage",
            "scanning",
            "previewing"
        ).contains(str(rewind(), "phase"));
    }

    private boolean snapshotPartial() {
        return bool(snapshot(), "partial")
            || str(snapshot(), "state")
                .equals("partial");
    }

    /**
     * Preview pages hold 50 blocks, rounded up: 120 blocks give (120 + 49) / 50 = 3 pages, and 0
     * blocks still count as 1 page.
     */
    private int rewindPages() {
        return Math.max(
            1,
            (
                (int) num(rewind(), "blocks")
                    + 49
            ) / 50
        );
    }

    private String sourceLabel() {
        return switch (filters.get("source")) {
            case "combined" -> "Combined";
            case "central" -> "Central";
            default -> "Local";
        };
    }

    /**
     * Returns the selected row only while index, event id and session all agree; after a new
     * snapshot session, or a rebuilt row list with no re-selection, it yields null.
     */
    private Map<String, Object> selected() {
        if (selectedIndex >= 0
            && selectedIndex < rows.size()
            && str(
                rows.get(selectedIndex),
                "event_id"
            ).equals(selectedId)
            && selectedSession.equals(
                session()
            )) {
            return rows.get(selectedIndex);
        }
        return null;
    }

    private String effectiveScope() {
        return snapshot().isEmpty()
            ? "No search results yet."
            : "Source: "
                + str(
                    snapshot(),
                    "source"
                )
                + " | Page "
                + currentPage
                + " / "
                + num(
                    snapshot(),
                    "pages"
                )
                + " | Hover over search status for exact filters";
    }

    /**
     * With both corners accepted as three numbers, shows the normalized inclusive box and its
     * volume: corners (0, 64, 0) and (2, 60, 3) give [0, 60, 0] → [2, 64, 3] and 3 × 5 × 4 = 60
     * blocks. Otherwise each corner is shown as received, or as unset.
     */
    private String selectionText(
        Map<String, Object> r
    ) {
        List<?> first = list(r.get("first"));
        List<?> second = list(r.get("second"));
        String dim = fallback(
            str(r, "dimension"),
            "dimension not confirmed"
        );
        if (first.size() == 3 && second.size() == 3) {
            long[] lo = new long[3];
            long[] hi = new long[3];
            long volume = 1;
            for (int i = 0; i < 3; i++) {
                lo[i] = Math.min(
                    ((Number) first.get(i)).longValue(),
                    ((Number) second.get(i)).longValue()
                );
                hi[i] = Math.max(
                    ((Number) first.get(i)).longValue(),
                    ((Number) second.get(i)).longValue()
                );
                volume *= hi[i] - lo[i] + 1;
            }
            return dim
                + " · "
                + Arrays.toString(lo)
                + " → "
                + Arrays.toString(hi)
                + " inclusive · "
                + volume
                + " blocks";
        }
        return dim
            + " · first "
            + (
                first.isEmpty()
                    ? "unset"
                    : first
            )
            + " · second "
            + (
                second.isEmpty()
                    ? "unset"
                    : second
            )
            + " · server accepted corners only";
    }

    /**
     * Draws a gold heading with a rule 12 pixels below it and returns y + 20 for the next content.
     */
    private int section(
        class_332 c,
        String label,
        int x,
        int y,
        int w
    ) {
        CompanionTheme.text(
            c,
            CompanionTheme.fit(
                label,
                w
            ),
            x,
            y,
            CompanionTheme.GOLD
        );
        c.method_25294(
            x,
            y + 12,
            x + w,
            y + 13,
            CompanionTheme.LINE
        );
        return y + 20;
    }

    /**
     * Draws a muted label and its wrapped value of up to 100 lines, returning the next y with 7
     * pixels of spacing.
     */
    private int detailLine(
        class_332 c,
        String label,
        String value,
        int x,
        int y,
        int w,
        int color
    ) {
        CompanionTheme.text(
            c,
            CompanionTheme.fit(
                label,
                w
            ),
            x,
            y,
            CompanionTheme.MUTED
        );
        return wrapped(
            c,
            value,
            x,
            y + 12,
            w - 7,
            color,
            100
        ) + 7;
    }

    private int wrapped(
        class_332 c,
        String text,
        int x,
        int y,
        int w,
        int color,
        int maxLines
    ) {
        int count = 0;
        for (class_5481 line :
            field_22793.method_1728(
                class_2561.method_43470(
                    text
                ),
                Math.max(10, w)
            )) {
            // The count is compared before it increments, so exactly maxLines lines are drawn at
            // most.
            if (count++ >= maxLines) break;
            c.method_51430(
                field_22793,
                line,
                x,
                y,
                color,
                false
            );
            y += 11;
        }
        return y;
    }

    /**
     * Centres a title and message block vertically, at least 4 pixels from the top, and lets the
     * message use the lines that fit: h = 200 puts the title 82 pixels down and allows (200 - 20)
     * / 11 = 16 lines.
     */
    private void empty(
        class_332 c,
        int x,
        int y,
        int w,
        int h,
        String title,
        String message
    ) {
        int top = y + Math.max(
            4,
            (h - 36) / 2
        );
        CompanionTheme.text(
            c,
            CompanionTheme.fit(
                title,
                w - 28
            ),
            x + 14,
            top,
            CompanionTheme.TEXT
        );
        wrapped(
            c,
            message,
            x + 14,
            top + 16,
            w - 28,
            CompanionTheme.MUTED,
            Math.max(
                1,
                (h - 20) / 11
            )
        );
    }

    /**
     * Draws a track and thumb only when the content is taller than the view. The thumb is h² /
     * full, at least 12 pixels: h = 200 and full = 800 give 50, and offset 300 places it at (200 -
     * 50) × 300 / 600 = 75.
     */
    private void scrollbar(
        class_332 c,
        int x,
        int y,
        int h,
        int offset,
        int full
    ) {
        if (full <= h) return;
        c.method_25294(
            x,
            y,
            x + 2,
            y + h,
            CompanionTheme.LINE
        );
        int thumb =
            Math.max(
                12,
                h * h / full
            );
        int pos =
            (int)(
                (h - thumb)
                    * (
                        offset
                            / (
                                double)
                                Math.max(
                                    1,
                                    full
                                        - h
                                )
                    )
            );
        c.method_25294(
            x,
            y + pos,
            x + 2,
            y
                + pos
                + thumb,
            CompanionTheme.MUTED
        );
    }

    /**
     * Returns a one-line quality label. The checks run in priority order, so an unknown time masks
     * every other trait and a slot snapshot is reported before its outcome.
     */
    private static String quality(
        Map<String, Object> e
    ) {
        Map<String, Object> m =
            map(e, "metadata");
        if (num(e, "timestamp") == 0) {
            return "Legacy / unknown time";
        }
        if (str(
            e,
            "action"
        ).equals(
            "inventory.slot_snapshot"
        )) {
            return "Slot observation; no transfer proof";
        }
        if (str(
            e,
            "outcome"
        ).equals(
            "attempted"
        )) {
            return "Attempted; completion unproven";
        }
        if (m.containsKey("before")
            && m.containsKey("after")) {
            return "Captured before / after";
        }
        return switch (
            str(e, "outcome")
        ) {
            case "completed" ->
                "Integration completion recorded";
            case "observed" ->
                "Observed; inspect integration context";
            default ->
                "Recorded "
                    + str(
                        e,
                        "outcome"
                    );
        };
    }

    /**
     * Matches substrings in this order, so an action containing both "block" and "inventory" gets
     * the block glyph; anything unmatched shows "?".
     */
    private static String actionGlyph(
        String action
    ) {
        if (action.contains(
            "block"
        )) {
            return "#";
        }
        if (action.contains(
            "inventory"
        ) || action.contains(
            "transfer"
        )) {
            return "=";
        }
        if (action.contains(
            "trade"
        )) {
            return "+";
        }
        return "?";
    }

    /**
     * Colour for an outcome; unknown or empty outcomes are muted.
     */
    private static int outcomeColor(
        String outcome
    ) {
        return switch (outcome) {
            case "completed" ->
                CompanionTheme.TEAL;
            case "attempted" ->
                CompanionTheme.WARNING;
            case "denied", "cancelled" ->
                CompanionTheme.ERROR;
            default -> CompanionTheme.MUTED;
        };
    }

    /**
     * Builds a comma-separated spoken description of an event; a missing actor name reads as
     * "unknown actor".
     */
    private static String narration(
        Map<String, Object> e
    ) {
        return utc(e)
            + ", "
            + fallback(
                str(e, "actor_name"),
                "unknown actor"
            )
            + ", "
            + str(e, "actor_kind")
            + ", "
            + str(e, "action")
            + ", "
            + str(
                e,
                "outcome"
            )
            + ", "
            + str(
                e,
                "object_id"
            )
            + ", source "
            + str(
                e,
                "server_id"
            )
            + ", "
            + quality(e);
    }

    private static String coordinates(
        Map<String, Object> e
    ) {
        return e.get(
            "x"
        )
            + ", "
            + e.get("y")
            + ", "
            + e.get("z")
            + " · "
            + str(
                e,
                "dimension"
            );
    }

    /**
     * A zero timestamp means unknown; otherwise the result is the ISO-8601 text from
     * Instant.toString.
     */
    private static String utc(
        Map<String, Object> e
    ) {
        return num(
            e,
            "timestamp"
        ) == 0
            ? "Unknown time"
            : Instant.ofEpochMilli(
                num(
                    e,
                    "timestamp"
                )
            ).toString();
    }

    private static String fallback(
        String s,
        String fallback
    ) {
        return s.isEmpty()
            ? fallback
            : s;
    }

    /**
     * Typed readers over loosely typed maps: a missing or differently typed value yields an empty
     * string, 0, 0.0, false, an empty map or an empty list, so callers can chain lookups without
     * null checks.
     */
    private static String str(
        Map<String, ?> m,
        String k
    ) {
        Object v = m.get(k);
        return v instanceof String s
            ? s
            : "";
    }

    private static long num(
        Map<String, ?> m,
        String k
    ) {
        Object v = m.get(k);
        return v instanceof Number n
            ? n.longValue()
            : 0;
    }

    private static double decimal(
        Map<String, ?> m,
        String k
    ) {
        Object v = m.get(k);
        return v instanceof Number n
            ? n.doubleValue()
            : 0.0;
    }

    private static boolean bool(
        Map<String, ?> m,
        String k
    ) {
        return Boolean.TRUE.equals(
            m.get(k)
        );
    }

    /**
     * The cast is unchecked; any map found under the key is returned as is.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(
        Map<String, ?> m,
        String k
    ) {
        Object v = m.get(k);
        return v instanceof Map<?, ?>
            ? (Map<String, Object>) v
            : Map.of();
    }

    /**
     * List elements are not checked; callers treat each one as a map.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(
        Object v
    ) {
        return v instanceof List<?>
            ? (List<Map<String, Object>>) v
            : List.of();
    }

    private static List<?> list(
        Object v
    ) {
        return v instanceof List<?> l
            ? l
            : List.of();
    }

    /**
     * Turns a value into display text: null reads "Not supplied", a map becomes key=value pairs
     * joined by " · ", a list is joined by ", ", and anything else uses its string form.
     */
    private static String readable(
        Object value
    ) {
        if (value == null) {
            return "Not supplied";
        }
        if (value instanceof Map<?, ?> m) {
            StringJoiner s =
                new StringJoiner(
                    " · "
                );
            m.forEach(
                (k, v) ->
                    s.add(
                        String.valueOf(
                            k
                        )
                            + "="
                            + String.valueOf(
                                v
                            )
                    )
            );
            return s.toString();
        }
        if (value instanceof List<?> l) {
            return String.join(
                ", ",
                l.stream()
                    .map(
                        String::valueOf
                    )
                    .toList()
            );
        }
        return String.valueOf(
            value
        );
    }

    /**
     * Labels a summary row by its value, or its server id when there is none. For the time group
     * the label is read as epoch milliseconds and shown as a UTC hour instant; 0 reads as unknown,
     * and text that does not parse is shown unchanged.
     */
    private static String summaryRowLabel(
        Map<String, Object> header,
        Map<String, Object> row
    ) {
        Object value = row.get("value");
        String label = value == null
            ? str(row, "server_id")
            : String.valueOf(
                value
            );
        if (str(
            header,
            "group"
        ).equals("time")) {
            try {
                long timestamp =
                    value instanceof Number n
                        ? n.longValue()
                        : Long.parseLong(
                            label
                        );
                return timestamp == 0
                    ? "Unknown time"
                    : Instant.ofEpochMilli(
                        timestamp
                    )
                        + " / UTC hour";
            } catch (RuntimeException e) {
                return label;
            }
        }
        return label;
    }

    /**
     * Pairs a button with its capability name (null for none), an extra enable condition and the
     * hint shown when both pass; the tick evaluates every gate.
     */
    private record Gate(
        CompanionTheme.Button button,
        String feature,
        BooleanSupplier extra,
        String hint
    ) {}

    /**
     * Pre-fitted strings and colour for one event row, so painting does not measure text on every
     * frame.
     */
    private record RowDisplay(
        String identity,
        String time,
        String object,
        String quality,
        int color
    ) {}

}
