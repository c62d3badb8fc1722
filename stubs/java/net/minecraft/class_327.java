// Stand-in for Minecraft 1.20.1 TextRenderer (intermediary class_327): fixed-width glyphs, 6 px a character, 9 px high.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import standin.host.WorldLog;

public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) { return 6 * text.length(); }

    public String method_27523(String text, int width) { return text.substring(0, Math.min(text.length(), Math.max(0, width) / 6)); }

    /** Word wrap; a word longer than the width is cut; "\n" breaks; empty text gives no line. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        String all = text.getString();
        if (all.isEmpty()) return lines;
        for (String rest : all.split("\n", -1)) {
            while (method_1727(rest) > width) {
                int fit = Math.max(1, method_27523(rest, width).length()), cut = rest.lastIndexOf(' ', fit);
                String line = rest.substring(0, cut > 0 ? cut : fit);
                lines.add(() -> line);
                rest = rest.substring(cut > 0 ? cut + 1 : fit);
            }
            String last = rest;
            lines.add(() -> last);
        }
        return lines;
    }

    /** Text drawn in the world: recorded as "label TEXT at x,y,z", the matrix translation in world coordinates rounded to 0.1. */
    public int method_27521(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, class_4597 consumers,
            class_6415 layerType, int backgroundColor, int light) {
        Vector3f at = class_761.world(matrix.m30(), matrix.m31(), matrix.m32());
        WorldLog.add("label " + text + " at " + Math.round(at.x * 10) / 10.0 + "," + Math.round(at.y * 10) / 10.0 + "," + Math.round(at.z * 10) / 10.0);
        return (int) x + method_1727(text);
    }

    public enum class_6415 { field_33993 }
}
