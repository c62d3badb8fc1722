package dev.logbook.companion.client;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_777;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Writes captured block model quads into the ghost layer as tinted, translucent, full-bright geometry. */
final class GhostRenderBridge {
    private GhostRenderBridge() {}

    /**
     * Every color written through the returned consumer, including a fixed color, carries the
     * given alpha; the rest passes through unchanged.
     */
    static class_4588 translucent(class_4588 buffer, float alpha) {
        int a = (int) (alpha * 255);
        return new class_4588() {
            public class_4588 method_22912(double x, double y, double z) { buffer.method_22912(x, y, z); return this; }
            public class_4588 method_1336(int red, int green, int blue, int ignored) { buffer.method_1336(red, green, blue, a); return this; }
            public class_4588 method_22913(float u, float v) { buffer.method_22913(u, v); return this; }
            public class_4588 method_22917(int u, int v) { buffer.method_22917(u, v); return this; }
            public class_4588 method_22921(int u, int v) { buffer.method_22921(u, v); return this; }
            public class_4588 method_22914(float x, float y, float z) { buffer.method_22914(x, y, z); return this; }
            public void method_1344() { buffer.method_1344(); }
            public void method_22901(int red, int green, int blue, int ignored) { buffer.method_22901(red, green, blue, a); }
            public void method_35666() { buffer.method_35666(); }
        };
    }

    static void quad(class_4587.class_4665 entry, class_4588 vc, class_777 quad, float r, float g, float b, float a) {
        // The vertex data holds 8 ints per vertex: x, y, z as float bits, color, u, v, light, normal.
        int[] data = quad.method_3357();
        Matrix4f position = entry.method_23761();
        Vector3f[] corners = new Vector3f[4];
        for (int v = 0; v < 4; v++)
            corners[v] = position.transformPosition(Float.intBitsToFloat(data[v * 8]), Float.intBitsToFloat(data[v * 8 + 1]),
                    Float.intBitsToFloat(data[v * 8 + 2]), new Vector3f());
        // Captured quads carry no normal, so it is taken from the transformed diagonals; with the
        // model's counter-clockwise winding it points out of the face.
        Vector3f normal = new Vector3f(corners[2]).sub(corners[0]).cross(new Vector3f(corners[3]).sub(corners[1])).normalize();
        int red = (int) (r * 255), green = (int) (g * 255), blue = (int) (b * 255), alpha = (int) (a * 255);
        // Overlay 0,10 is the default (no hurt flash); light 0xF0,0xF0 is full bright.
        for (int v = 0; v < 4; v++)
            vc.method_22912(corners[v].x, corners[v].y, corners[v].z).method_1336(red, green, blue, alpha)
                    .method_22913(Float.intBitsToFloat(data[v * 8 + 4]), Float.intBitsToFloat(data[v * 8 + 5]))
                    .method_22917(0, 10).method_22921(0xF0, 0xF0).method_22914(normal.x, normal.y, normal.z).method_1344();
    }
}
