// Stand-in for Minecraft 1.20.1 Camera (intermediary class_4184): only what the mod calls, plus update for the host.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
    private class_243 pos = new class_243(0, 0, 0);
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f horizontalPlane = new Vector3f(0, 0, 1), verticalPlane = new Vector3f(0, 1, 0), diagonalPlane = new Vector3f(1, 0, 0);

    /** Yaw and pitch in degrees as Minecraft: yaw 0 faces +Z (south), positive pitch looks down. */
    public void update(class_243 eyePos, float yaw, float pitch) {
        pos = eyePos;
        rotation.rotationYXZ(-yaw * ((float) Math.PI / 180), pitch * ((float) Math.PI / 180), 0);
        horizontalPlane.set(0, 0, 1).rotate(rotation);
        verticalPlane.set(0, 1, 0).rotate(rotation);
        diagonalPlane.set(1, 0, 0).rotate(rotation);
    }

    public class_243 method_19326() { return pos; }
    public Quaternionf method_23767() { return rotation; }
    public Vector3f method_19335() { return horizontalPlane; }
    public Vector3f method_19336() { return verticalPlane; }
    public Vector3f method_35689() { return diagonalPlane; }
}
