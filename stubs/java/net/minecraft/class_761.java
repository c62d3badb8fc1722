// Stand-in for Minecraft 1.20.1 WorldRenderer (intermediary class_761): only what the mod calls; logs what is drawn in world coordinates.
package net.minecraft;

import java.math.BigDecimal;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import standin.host.WorldLog;

public class class_761 {
    /** Undoes this frame's matrix stack and camera offset, giving world coordinates. */
    private static final Matrix4f WORLD = new Matrix4f();
    private class_4604 field_4056;

    /**
     * Renders no world, unlike vanilla; it only begins the log, keeps the inverse matrix and sets
     * a frustum.
     */
    public void method_22710(class_4587 matrices, float tickDelta, long limitTime, boolean renderBlockOutline, class_4184 camera,
                             class_757 gameRenderer, class_765 lightmap, Matrix4f projection) {
        WorldLog.begin();
        class_243 eye = camera.method_19326();
        WORLD.translation((float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350).mul(new Matrix4f(matrices.method_23760().method_23761()).invert());
        field_4056 = new class_4604(camera, 192);
    }

    /**
     * Writes no vertices to vertexConsumer, as vanilla does; it logs the box in world coordinates.
     */
    public static void method_22982(class_4587 matrices, class_4588 vertexConsumer, class_238 box, float red, float green, float blue, float alpha) {
        Matrix4f toWorld = new Matrix4f(WORLD).mul(matrices.method_23760().method_23761());
        Vector3f a = toWorld.transformPosition((float) box.field_1323, (float) box.field_1322, (float) box.field_1321, new Vector3f());
        Vector3f b = toWorld.transformPosition((float) box.field_1320, (float) box.field_1325, (float) box.field_1324, new Vector3f());
        Vector3f min = new Vector3f(a).min(b), max = a.max(b);
        WorldLog.add("box " + num(min.x) + "," + num(min.y) + "," + num(min.z) + " " + num(max.x) + "," + num(max.y) + "," + num(max.z)
                + " rgba " + num(red) + "," + num(green) + "," + num(blue) + "," + num(alpha));
    }

    static Vector3f world(float x, float y, float z) { return WORLD.transformPosition(x, y, z, new Vector3f()); }
    private static String num(double value) { return BigDecimal.valueOf(Math.round(value * 1000) / 1000d).stripTrailingZeros().toPlainString(); }
}
