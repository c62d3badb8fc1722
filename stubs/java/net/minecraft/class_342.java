// Stand-in for Minecraft 1.20.1 TextFieldWidget (intermediary class_342): text, cursor, typing and editing keys.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 font;
    private String text = "";
    private int maxLength = 32, cursor, first;
    private Consumer<String> listener;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void method_1880(int length) {
        maxLength = length;
        if (text.length() > length) changed(text.substring(0, length));
    }

    public void method_1852(String value) {
        cursor = maxLength;
        changed(value.length() > maxLength ? value.substring(0, maxLength) : value);
    }

    public String method_1882() { return text; }
    public void method_1863(Consumer<String> listener) { this.listener = listener; }

    private void changed(String value) {
        text = value;
        cursor = Math.min(cursor, text.length());
        if (listener != null) listener.accept(text);
    }

    private boolean editing() { return field_22764 && method_25370(); }

    @Override public boolean method_25400(char chr, int modifiers) {
        if (!editing() || chr < ' ' || chr == 127 || chr == '\u00a7') return false;
        if (text.length() < maxLength) {
            changed(text.substring(0, cursor) + chr + text.substring(cursor));
            cursor++;
        }
        return true;
    }

    /**
     * Only Backspace, Delete, the arrows, Home and End are handled here and modifiers are ignored,
     * so there is no selection, clipboard shortcut or Ctrl word jump, all of which vanilla
     * supports.
     */
    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!editing()) return false;
        switch (keyCode) {
            case 259 -> { if (cursor > 0) { cursor--; changed(text.substring(0, cursor) + text.substring(cursor + 1)); } }
            case 261 -> { if (cursor < text.length()) changed(text.substring(0, cursor) + text.substring(cursor + 1)); }
            case 262 -> cursor = Math.min(text.length(), cursor + 1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = text.length();
            default -> { return false; }
        }
        return true;
    }

    /** A click inside focuses the field and puts the cursor under the mouse; a click outside unfocuses it. */
    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22764) return false;
        boolean inside = mouseX >= method_46426() && mouseX < method_46426() + method_25368() && mouseY >= method_46427() && mouseY < method_46427() + method_25364();
        method_25365(inside);
        if (!inside || button != 0) return false;
        cursor = Math.min(text.length(), first + font.method_27523(text.substring(first), Math.max(0, (int) mouseX - method_46426() - 4)).length());
        return true;
    }

    /**
     * Draws only the border, the background and the visible text; vanilla also draws the blinking
     * cursor and any selection highlight.
     */
    @Override protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364(), inner = w - 8;
        context.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, method_25370() ? -1 : -6250336);
        context.method_25294(x, y, x + w, y + h, -16777216);
        first = Math.min(first, cursor);
        while (first < cursor && font.method_1727(text.substring(first, cursor)) > inner) first++;
        context.method_51433(font, font.method_27523(text.substring(first), inner), x + 4, y + (h - 8) / 2, 14737632, true);
    }
}
