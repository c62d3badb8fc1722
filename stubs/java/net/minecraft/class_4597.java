// Stand-in for Minecraft 1.20.1 VertexConsumerProvider (intermediary class_4597) and its Immediate (class_4598): only what the mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.joml.Vector3f;

import standin.host.WorldLog;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    class class_4598 implements class_4597 {
        private final Map<class_1921, Recorder> buffers = new LinkedHashMap<>();

        public class_4588 getBuffer(class_1921 layer) { return buffers.computeIfAbsent(layer, l -> new Recorder()); }
        public void method_22993() { buffers.values().forEach(Recorder::flush); }
        public void method_22994(class_1921 layer) { if (buffers.containsKey(layer)) buffers.get(layer).flush(); }

        /** Collects the quads written into a layer per block cell and sprite; drawing the layer logs one line per cell. */
        private static final class Recorder implements class_4588 {
            private final Vector3f[] corners = new Vector3f[4];
            private final Map<String, int[]> cells = new LinkedHashMap<>();
            private int vertex, alpha;
            private float u;

            public class_4588 method_22912(double x, double y, double z) { corners[vertex] = class_761.world((float) x, (float) y, (float) z); return this; }
            public class_4588 method_1336(int red, int green, int blue, int alpha) { this.alpha = alpha; return this; }
            public class_4588 method_22913(float u, float v) { this.u += u; return this; }
            public class_4588 method_22917(int u, int v) { return this; }
            public class_4588 method_22921(int u, int v) { return this; }
            public class_4588 method_22914(float x, float y, float z) { return this; }
            public void method_1344() {
                if (++vertex < 4) return;
                Vector3f normal = new Vector3f(corners[2]).sub(corners[0]).cross(new Vector3f(corners[3]).sub(corners[1])).normalize();
                // A quarter block inside the face, so a face on a cell border counts for its own block.
                Vector3f inside = new Vector3f(corners[0]).add(corners[1]).add(corners[2]).add(corners[3]).div(4).sub(normal.mul(.25f));
                String key = class_1059.sprite(u / 4) + " at " + (int) Math.floor(inside.x) + "," + (int) Math.floor(inside.y) + "," + (int) Math.floor(inside.z);
                int[] cell = cells.computeIfAbsent(key, k -> new int[2]);
                cell[0]++; cell[1] = alpha; vertex = 0; u = 0;
            }
            void flush() {
                cells.forEach((key, cell) -> WorldLog.add("ghost block " + key + " quads " + cell[0] + " alpha " + String.format(Locale.ROOT, "%.2f", cell[1] / 255f)));
                cells.clear();
            }
        }
    }
}
