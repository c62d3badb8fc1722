/*
 * Shared colours and drawing helpers for the companion screens, plus a Button that paints itself
 * with them. box() and border() both leave the corner pixels out so they line up, and fit()
 * shortens labels for the given pixel width.
 */
package dev.logbook.companion.client.screen;

final class CompanionTheme {
    private CompanionTheme() {}

    /**
     * Colours are ARGB values with full alpha.
     */
    static final int BASE = 0xFF0D141C, PANEL = 0xFF141F2A, RAISED = 0xFF1C2B37;
    static final int LINE = 0xFF30434D, TEXT = 0xFFE7EEEB, MUTED = 0xFFA0B3B9;
    static final int GOLD = 0xFFE4C787, TEAL = 0xFF80D9C8, WARNING = 0xFFF1BE75, ERROR = 0xFFF49D9D;

    /**
     * Two overlapping fills, one inset horizontally and one vertically, give a rectangle without
     * its four corner pixels; sizes under 2 draw nothing.
     */
    static void box(net.minecraft.class_332 context, int x, int y, int w, int h, int color) {
        if (w < 2 || h < 2) return;
        context.method_25294(x + 1, y, x + w - 1, y + h, color);
        context.method_25294(x, y + 1, x + w, y + h - 1, color);
    }

    /**
     * One-pixel edges that stop short of the corners, matching the cut corners of box().
     */
    static void border(net.minecraft.class_332 context, int x, int y, int w, int h, int color) {
        context.method_25294(x + 1, y, x + w - 1, y + 1, color);
        context.method_25294(x + 1, y + h - 1, x + w - 1, y + h, color);
        context.method_25294(x, y + 1, x + 1, y + h - 1, color);
        context.method_25294(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    static void text(net.minecraft.class_332 context, String value, int x, int y, int color) {
        context.method_51433(net.minecraft.class_310.method_1551().field_1772, value, x, y, color, false);
    }

    /**
     * Returns the text unchanged if it fits; otherwise passes the width left after the dots to
     * method_27523 and appends the dots, and a width narrower than the dots gives 0.
     */
    static String fit(String value, int width) {
        var font = net.minecraft.class_310.method_1551().field_1772;
        if (font.method_1727(value) <= width) return value;
        return font.method_27523(value, Math.max(0, width - font.method_1727("..."))) + "...";
    }

    static final class Button extends net.minecraft.class_4185 {
        /**
         * Accent buttons get their own fill and border colours and a GOLD label.
         */
        private final boolean accent;
        private net.minecraft.class_2561 preparedMessage;
        /**
         * Cache of the fitted label; a preparedWidth of -1 forces the first paint to measure.
         */
        private int preparedWidth = -1, labelWidth;
        private String preparedLabel = "";

        Button(int x, int y, int w, int h, String label, boolean accent, Runnable action) {
            super(x, y, w, h, net.minecraft.class_2561.method_43470(label), ignored -> action.run(),
                    net.minecraft.class_4185.field_40754);
            this.accent = accent;
        }

        @Override
        public void method_48579(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) { paint(context); }

        /**
         * Same painting under a second method name, so either render entry point draws this look.
         */
        public void renderWidget(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) { paint(context); }

        private void paint(net.minecraft.class_332 context) {
            // Disabled buttons use PANEL; enabled ones lighten when hovered or focused, and focus
            // also turns the border GOLD.
            int bg = accent ? 0xFF29473F : RAISED;
            if (!field_22763) bg = PANEL;
            else if (method_49606() || method_25370()) bg = accent ? 0xFF385E50 : 0xFF2B3E49;
            box(context, method_46426(), method_46427(), method_25368(), method_25364(), bg);
            border(context, method_46426(), method_46427(), method_25368(), method_25364(),
                    method_25370() ? GOLD : accent ? 0xFF658D72 : LINE);
            var font = net.minecraft.class_310.method_1551().field_1772;
            // Re-measure the fitted label only when the message or width changes.
            if (preparedMessage != method_25369() || preparedWidth != method_25368()) {
                preparedMessage = method_25369();
                preparedWidth = method_25368();
                // Leaves 5 px of padding on each side before the label is cut.
                preparedLabel = fit(preparedMessage.getString(), method_25368() - 10);
                labelWidth = font.method_1727(preparedLabel);
            }
            // Centred horizontally by the measured label width and vertically for an 8 px text
            // height; disabled labels use a separate dim colour.
            text(context, preparedLabel, method_46426() + (method_25368() - labelWidth) / 2,
                    method_46427() + (method_25364() - 8) / 2, field_22763 ? (accent ? GOLD : TEXT) : 0xFF697F86);
        }
    }
}
