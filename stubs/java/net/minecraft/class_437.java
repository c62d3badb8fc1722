// Stand-in for Minecraft 1.20.1 Screen (intermediary class_437): children, focus and input dispatch as vanilla does them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789, field_22790;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) { field_22785 = title; }

    public final void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_37067();
        method_25395(null);
        method_25426();
    }

    protected void method_25426() {}
    public void method_25393() {}
    public void method_25419() { field_22787.method_1507(null); }
    public boolean method_25421() { return true; }
    public List<? extends class_364> method_25396() { return children; }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : drawables) drawable.method_25394(context, mouseX, mouseY, delta);
    }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    protected void method_37067() {
        drawables.clear();
        children.clear();
    }

    protected void method_48265(class_364 element) { method_25395(element); }

    public void method_25395(class_364 element) {
        if (focused != null) focused.method_25365(false);
        if (element != null) element.method_25365(true);
        focused = element;
    }

    public class_364 method_25399() { return focused; }

    /**
     * Vanilla also starts dragging when button 0 hits a child; this stub keeps no drag state.
     */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : List.copyOf(children))
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                return true;
            }
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double amount) {
        for (class_364 child : children) if (child.method_25405(mouseX, mouseY)) return child.method_25401(mouseX, mouseY, amount);
        return false;
    }

    /** Esc closes, the focused element goes first, then Tab (Shift+Tab back) moves the focus over the active widgets. */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Esc closes even when method_25421 returns false, which vanilla checks first; vanilla
        // also moves focus with the arrow keys, while here only Tab does.
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        if (focused != null && focused.method_25404(keyCode, scanCode, modifiers)) return true;
        if (keyCode != 258) return false;
        List<class_364> order = children.stream().filter(c -> c instanceof class_339 w && w.field_22763 && w.field_22764).toList();
        if (order.isEmpty()) return false;
        int i = order.indexOf(focused), n = order.size();
        method_25395(order.get((modifiers & 1) != 0 ? (i <= 0 ? n - 1 : i - 1) : (i + 1) % n));
        return true;
    }

    public boolean method_25400(char chr, int modifiers) { return focused != null && focused.method_25400(chr, modifiers); }
}
