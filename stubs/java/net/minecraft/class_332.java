// Stand-in for Minecraft 1.20.1 DrawContext (intermediary class_332): records the frame's strings and filled rectangles.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class class_332 {
    private final int width;
    private final Deque<int[]> scissors = new ArrayDeque<>();
    /** "x,y text" of every string drawn (inside the scissor), in drawing order, and the number of fills. */
    public final List<String> strings = new ArrayList<>();
    public int rects;

    public class_332(int width) { this.width = width; }

    public void method_25294(int x1, int y1, int x2, int y2, int color) { rects++; }

    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        int w = font.method_1727(text);
        int[] clip = scissors.peek();
        // Recorded only when overlapping the top scissor; color and shadow are ignored.
        if (!text.isEmpty() && (clip == null || x < clip[2] && x + w > clip[0] && y < clip[3] && y + font.field_2000 > clip[1]))
            strings.add(x + "," + y + " " + text);
        return x + w;
    }

    public int method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.text(), x, y, color, shadow);
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        int[] p = scissors.peek();
        scissors.push(p == null ? new int[]{x1, y1, x2, y2}
                : new int[]{Math.max(x1, p[0]), Math.max(y1, p[1]), Math.min(x2, p[2]), Math.min(y2, p[3])});
    }

    /**
     * An empty stack is ignored here; Minecraft throws on scissor underflow.
     */
    public void method_44380() { scissors.poll(); }
    public void method_51452() {}
    public void method_51741(Runnable draw) { draw.run(); }
    public int method_51421() { return width; }
}
