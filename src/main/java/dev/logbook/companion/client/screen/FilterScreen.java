/*
 * Edits an InvestigationFilters object through tabbed groups of text inputs and writes each
 * keystroke straight into the filters, so closing the screen is all that "Use filters" needs to
 * do. method_25426 builds the widgets for the current tab, and it is re-run after method_37067
 * whenever the tab, the scope source or an action preset changes. renderCompanion draws each
 * input's label and, beneath it, the message that filters.errors(rewind) gives for that key. In
 * rewind mode the third tab, the scope button and the action presets are left out. A change of
 * connection generation replaces the screen with a new CompanionScreen.
 */
package dev.logbook.companion.client.screen;

import dev.logbook.companion.client.CompanionClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

final class FilterScreen extends CompanionBaseScreen {
    private final class_437 parent;
    private final InvestigationFilters filters;
    private final boolean rewind;
    /**
     * Connection generation captured at construction; method_25393 compares against it to spot a
     * new connection.
     */
    private final long generation;
    /**
     * Index into KEYS and LABELS; only 0 and 1 are reachable when rewind is true, because then
     * only two tab buttons exist.
     */
    private int tab = 0;
    private final List<Field> fields = new ArrayList<>();
    /**
     * Row-aligned with LABELS: KEYS[t][i] is the filter key written by the input labelled
     * LABELS[t][i], so both arrays must keep the same shape.
     */
    private static final String[][] KEYS = {
            {"since","after","before","player"},
            {"action","outcome","mod","object"},
            {"servers","cluster","world","dimension","box","limit"}};
    private static final String[][] LABELS = {
            {"Relative time (30m / 2h / 7d)","Start UTC (inclusive)","End UTC (exclusive)","Player UUID or exact name"},
            {"Action IDs (comma separated)","Outcome","Object namespace","Exact object ID"},
            {"Server IDs (comma separated)","Cluster (central only)","World ID","Dimension ID","Area: minX,minY,minZ,maxX,maxY,maxZ","Rows per page (1\u201350)"}};

    FilterScreen(class_437 parent, InvestigationFilters filters, boolean rewind) {
        super(class_2561.method_43470(rewind ? "Historical scope" : "Investigation filters"));
        this.parent = parent; this.filters = filters; this.rewind = rewind;
        generation = CompanionClient.engine().connectionGeneration();
    }

    @Override protected void method_25426() {
        // Cleared because this method is re-run on every rebuild; without it, Field entries from
        // the previous layout would still be drawn.
        fields.clear();
        int left = 16, w = field_22789 - 32;
        // Cycles the source central, then combined, then local, then central again; any other
        // value, including blank, goes to central, and a blank source is shown as local.
        if (!rewind) method_37063(new CompanionTheme.Button(field_22789 - 128, 12, 112, 20, "Scope: " + (filters.get("source").isBlank() ? "local" : filters.get("source")), false, () -> {
            filters.set("source", switch (filters.get("source")) { case "central" -> "combined"; case "combined" -> "local"; default -> "central"; }); method_37067(); method_25426();
        }));
        String[] names = {"Time & actor","Action & object","Server & area"};
        // Tab width is w / n; on a 400 px wide screen w is 368, so three tabs get 122 px each and
        // each button is 116 px after the 6 px gap.
        int n = rewind ? 2 : 3;
        for (int i = 0; i < n; i++) {
            int index = i; method_37063(new CompanionTheme.Button(left + i * (w / n), 46, w / n - 6, 20, names[i], tab == i, () -> { tab = index; method_37067(); method_25426(); }));
        }
        // Two-column grid with a 12 px gutter; input i goes to column i % 2 and row i / 2, 40 px
        // apart from y 82, so the six server keys fill rows at 82, 122 and 162.
        int col = (w - 12) / 2;
        for (int i = 0; i < KEYS[tab].length; i++) {
            String key = KEYS[tab][i]; int x = left + (i % 2) * (col + 12), y = 82 + (i / 2) * 40;
            class_342 input = method_37063(new class_342(field_22793, x, y, col, 20, class_2561.method_43470(LABELS[tab][i])));
            // Each input is prefilled from the filters, and every change is written back under the
            // same key at once; there is no separate apply step.
            input.method_1880(512); input.method_1852(filters.get(key)); input.method_1863(v -> filters.set(key, v)); fields.add(new Field(key, LABELS[tab][i], input, x, y));
        }
        // Only the inputs of the current tab are emptied; values on other tabs stay as they are.
        method_37063(new CompanionTheme.Button(left, field_22790 - 34, 98, 20, "Clear this tab", false, () -> fields.forEach(f -> f.input.method_1852(""))));
        method_37063(new CompanionTheme.Button(field_22789 - 132, field_22790 - 34, 116, 20, "Use filters", true, this::method_25419));
        // Presets replace the action filter with a fixed comma list ("All actions" sets it to an
        // empty string), then rebuild so the action input shows the new value.
        if (tab == 1 && !rewind) {
            String[] labels = {"Blocks","Items","Positions","All actions"};
            String[] actions = {"block.break,block.place","item.drop,item.pickup,inventory.slot_snapshot","player.state",""};
            // Four preset buttons with three 6 px gaps share w, hence (w - 18) / 4.
            int bw = (w - 18) / 4;
            for (int i = 0; i < labels.length; i++) {
                String preset = actions[i]; method_37063(new CompanionTheme.Button(left + i * (bw + 6), 156, bw, 20, labels[i], false, () -> { filters.set("action", preset); method_37067(); method_25426(); }));
            }
        }
        if (!fields.isEmpty()) method_48265(fields.get(0).input);
    }

    @Override protected void renderCompanion(class_332 c, int mx, int my, float delta) {
        c.method_25294(0, 0, field_22789, field_22790, CompanionTheme.BASE); CompanionTheme.text(c, "LOGBOOK  /  SCOPE", 16, 14, CompanionTheme.GOLD);
        CompanionTheme.text(c, field_22785.getString(), 16, 29, CompanionTheme.TEXT);
        // Errors are recomputed from the current filters every frame, so the messages follow
        // typing without any extra hook.
        Map<String,String> errors = filters.errors(rewind);
        for (Field f : fields) {
            CompanionTheme.text(c, CompanionTheme.fit(f.label, f.input.method_25368()), f.x, f.y - 12, CompanionTheme.MUTED);
            if (errors.containsKey(f.key)) CompanionTheme.text(c, CompanionTheme.fit(errors.get(f.key), f.input.method_25368()), f.x, f.y + 23, CompanionTheme.ERROR);
        }
        // The two footer lines sit 64 and 51 px above the bottom edge; they are hidden on the
        // server tab when the height is under 270, that being the tab whose third input row
        // reaches lowest.
        if (field_22790 >= 270 || tab != 2) { int y=field_22790-64; CompanionTheme.text(c, CompanionTheme.fit(filters.relativeMeaning(), field_22789-32), 16, y, CompanionTheme.MUTED); CompanionTheme.text(c, CompanionTheme.fit(rewind?"Selection supplies area and dimension. Actor filtering may overwrite later work by others.":"Editing scope takes effect on the next search. Received results keep their original effective scope.", field_22789-32), 16, y+13, rewind?CompanionTheme.WARNING:CompanionTheme.MUTED); }
        renderChildren(c, mx, my, delta);
    }
    @Override public void method_25419() { field_22787.method_1507(parent); }
    /**
     * After a connection change the screen goes to a fresh CompanionScreen rather than back to the
     * parent.
     */
    @Override public void method_25393() { if (CompanionClient.engine().connectionGeneration() != generation) field_22787.method_1507(new CompanionScreen()); }
    @Override public boolean method_25421() { return false; }
    /**
     * The position is kept so that labels are drawn 12 px above the input and error text 23 px
     * below its top.
     */
    private record Field(String key, String label, class_342 input, int x, int y) {}
}
