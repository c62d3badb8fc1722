/*
 * Full-screen dialog that shows wrapped, scrollable body text and, when a label is given, a single
 * text field checked by a validator. The validator runs on every edit and again on accept; a blank
 * or null result lets the accept button return to the parent screen and pass the field value to
 * the action. A change in the engine's connection generation, seen on tick or on accept, replaces
 * the dialog with a new CompanionScreen and skips the action.
 */
package dev.logbook.companion.client.screen;

import dev.logbook.companion.client.CompanionClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_342;

import org.lwjgl.glfw.GLFW;

final class CompanionDialog extends CompanionBaseScreen {
    private final net.minecraft.class_437 parent;
    private final String body, label, initial, acceptLabel;
    /**
     * Returns an error text for a value; blank or null means the value is accepted.
     */
    private final Function<String, String> validate;
    private final Consumer<String> action;
    private final long generation;
    private class_342 field;
    private String error = "";
    /**
     * Vertical scroll offset in pixels; each body line is 12 px tall.
     */
    private int scroll;
    private int bodyBottom;
    private final List<net.minecraft.class_5481> lines = new ArrayList<>();

    CompanionDialog(net.minecraft.class_437 parent, String title, String body, String label,
                    String initial, String acceptLabel, Function<String, String> validate,
                    Consumer<String> action) {
        super(net.minecraft.class_2561.method_43470(title));
        this.parent = parent;
        this.body = body; this.label = label; this.initial = initial;
        this.acceptLabel = acceptLabel; this.validate = validate; this.action = action;
        this.generation = CompanionClient.engine().connectionGeneration();
    }

    /**
     * Info dialogs have no label, so no text field is made, and the validator always passes, so
     * Done just returns to the parent.
     */
    static CompanionDialog info(net.minecraft.class_437 parent, String title, String body) {
        return new CompanionDialog(parent, title, body, null, "", "Done", ignored -> "", ignored -> {});
    }

    @Override
    protected void method_25426() {
        // Body width is at most 560 and centred with a 16 px minimum margin: an 800 px screen
        // gives left 120 and w 560, a 400 px screen left 16 and w 368.
        int left = Math.max(16, (field_22789 - 560) / 2);
        int w = Math.min(560, field_22789 - 32);
        // The text field and its label need 42 more pixels at the bottom, so the body ends 96 px
        // above the bottom instead of 54.
        bodyBottom = field_22790 - (label == null ? 54 : 96);
        lines.clear();
        // A limit of -1 keeps trailing empty strings, so blank lines, including final ones, stay
        // as empty rows.
        for (String line : body.split("\n", -1)) {
            if (line.isEmpty()) lines.add(net.minecraft.class_2561.method_43473().method_30937());
            else lines.addAll(field_22793.method_1728(net.minecraft.class_2561.method_43470(line), w - 32));
            // Checked after each source line, so one long line can push the count past 12,000
            // before the notice is added.
            if (lines.size() > 12_000) {
                lines.add(net.minecraft.class_2561.method_43470("Display limit reached. Local bookmark references remain in bookmarks.json.").method_30937());
                break;
            }
        }
        if (label != null) {
            field = method_37063(new class_342(field_22793, left + 16, field_22790 - 77, w - 32, 20, net.minecraft.class_2561.method_43470(label)));
            field.method_1880(512);
            field.method_1852(initial);
            // Revalidates on each edit so the error text updates as the user types.
            field.method_1863(value -> error = validate.apply(value));
            method_48265(field);
        }
        method_37063(new CompanionTheme.Button(left + 16, field_22790 - 34, 80, 20, "Back", false, this::method_25419));
        method_37063(new CompanionTheme.Button(left + w - 148, field_22790 - 34, 132, 20, acceptLabel, true, () -> {
            String value = field == null ? "" : field.method_1882();
            error = validate.apply(value);
            // A connection change wins over validation and drops the action.
            if (CompanionClient.engine().connectionGeneration() != generation) {
                field_22787.method_1507(new CompanionScreen());
                return;
            }
            if (error == null || error.isBlank()) {
                // The parent is shown before the action runs, so a screen the action opens is not
                // overwritten by the parent.
                field_22787.method_1507(parent);
                action.accept(value);
            }
        }));
    }

    @Override
    public void method_25393() {
        if (CompanionClient.engine().connectionGeneration() != generation) field_22787.method_1507(new CompanionScreen());
    }

    @Override
    protected void renderCompanion(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, CompanionTheme.BASE);
        int left = Math.max(16, (field_22789 - 560) / 2);
        int w = Math.min(560, field_22789 - 32);
        CompanionTheme.text(context, "LOGBOOK  /  REVIEW", left, 16, CompanionTheme.GOLD);
        CompanionTheme.text(context, field_22785.getString(), left, 34, CompanionTheme.TEXT);
        CompanionTheme.box(context, left, 54, w, Math.max(1, bodyBottom - 54), CompanionTheme.PANEL);
        context.method_44379(left + 10, 60, left + w - 10, bodyBottom - 6);
        // Maximum scroll is content height minus visible height: 100 lines with bodyBottom 400
        // give 1200 - 330 = 870 px.
        int max = Math.max(0, lines.size() * 12 - (bodyBottom - 70));
        scroll = Math.min(scroll, max);
        int first = scroll / 12;
        // Only the lines in view are drawn, plus two spare; at scroll 870 first is 72 and last is
        // min(100, 72 + 28 + 2) = 100.
        int last = Math.min(lines.size(), first + ((bodyBottom - 54) / 12) + 2);
        for (int i = first; i < last; i++) context.method_51430(field_22793, lines.get(i), left + 16, 64 + i * 12 - scroll, CompanionTheme.MUTED, false);
        context.method_44380();
        if (label != null) CompanionTheme.text(context, label, left + 16, field_22790 - 90, CompanionTheme.MUTED);
        if (!error.isBlank()) CompanionTheme.text(context, CompanionTheme.fit(error, w - 32), left + 16, field_22790 - 51, CompanionTheme.ERROR);
        renderChildren(context, mouseX, mouseY, delta);
    }

    @Override public boolean method_25401(double x, double y, double amount) {
        // This is clamped to 0 and the content height here at 24 px per notch; render then clamps
        // to the last visible page.
        scroll = Math.max(0, Math.min(lines.size() * 12, scroll - (int) (amount * 24)));
        return true;
    }

    /**
     * Overload taking horizontal and vertical amounts; only the vertical one is passed on.
     */
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) { return method_25401(x, y, vertical); }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Page keys move 80 px within the same bounds as the wheel.
        if (key == GLFW.GLFW_KEY_PAGE_DOWN) { scroll = Math.min(lines.size() * 12, scroll + 80); return true; }
        if (key == GLFW.GLFW_KEY_PAGE_UP) { scroll = Math.max(0, scroll - 80); return true; }
        return super.method_25404(key, scan, mods);
    }

    @Override public void method_25419() { field_22787.method_1507(parent); }

    @Override public boolean method_25421() {
        return false;
    }
}
