// Stand-in for Minecraft 1.20.1 ClickableWidget (intermediary class_339): only what the mod calls, as vanilla does it.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068, class_6379 {
    public boolean field_22763 = true, field_22764 = true;
    private final int x, y, width, height;
    private class_2561 message;
    private class_7919 tooltip;
    private boolean hovered, focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        // No tooltip is shown after drawing, unlike Minecraft; the tooltip is only stored.
        method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    /** Clicked: called for a left click inside an active, visible widget. */
    public void method_25348(double mouseX, double mouseY) {}

    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0 || !method_25405(mouseX, mouseY)) return false;
        // Unlike Minecraft, no click sound plays before method_25348.
        method_25348(mouseX, mouseY);
        return true;
    }

    @Override public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override public void method_25365(boolean focused) { this.focused = focused; }
    @Override public boolean method_25370() { return focused; }
    public boolean method_49606() { return hovered; }
    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25368() { return width; }
    public int method_25364() { return height; }
    public class_2561 method_25369() { return message; }
    public void method_25355(class_2561 message) { this.message = message; }
    public void method_47400(class_7919 tooltip) { this.tooltip = tooltip; }
    /**
     * The delay is ignored here, unlike Minecraft.
     */
    public void method_47402(int delay) {}
    /** The tooltip set last (host plumbing). */
    public class_7919 standin$tooltip() { return tooltip; }
}
