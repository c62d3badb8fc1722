// Stand-in for Minecraft 1.20.1 ButtonWidget (intermediary class_4185): clicks and Enter/Space run the press action.
package net.minecraft;

import java.util.function.Supplier;

public class class_4185 extends class_339 {
    protected static final class_7841 field_40754 = Supplier::get;
    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public void method_25306() { onPress.onPress(this); }

    @Override public void method_25348(double mouseX, double mouseY) { method_25306(); }

    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !field_22764 || keyCode != 257 && keyCode != 32 && keyCode != 335) return false;
        method_25306();
        return true;
    }

    /**
     * Draws only the centered white label; vanilla also draws the button texture and greys the
     * label when the button is inactive.
     */
    @Override protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        class_327 font = class_310.method_1551().field_1772;
        String label = method_25369().getString();
        context.method_51433(font, label, method_46426() + (method_25368() - font.method_1727(label)) / 2, method_46427() + (method_25364() - 8) / 2, -1, true);
    }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public interface class_7841 {
        class_5250 createNarrationMessage(Supplier<class_5250> textSupplier);
    }
}
