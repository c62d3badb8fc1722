/*
 * Base for the companion screens: each widget added through method_37063 that is a class_339 gets
 * a 650 delay from TooltipDelay. method_25394 is final and runs renderCompanion inside
 * context.method_51741, so subclasses draw their own panel there and call renderChildren to draw
 * the widgets through the superclass.
 */
package dev.logbook.companion.client.screen;

abstract class CompanionBaseScreen extends net.minecraft.class_437 {
    protected CompanionBaseScreen(net.minecraft.class_2561 title) { super(title); }

    @Override
    protected <T extends net.minecraft.class_364 & net.minecraft.class_4068 & net.minecraft.class_6379> T method_37063(T child) {
        if (child instanceof net.minecraft.class_339 widget) TooltipDelay.apply(widget, 650);
        return super.method_37063(child);
    }

    @Override
    public final void method_25394(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        context.method_51741(() -> renderCompanion(context, mouseX, mouseY, delta));
    }

    protected abstract void renderCompanion(net.minecraft.class_332 context, int mouseX, int mouseY, float delta);

    protected final void renderChildren(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
    }

    public void renderBackground(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {}
}
