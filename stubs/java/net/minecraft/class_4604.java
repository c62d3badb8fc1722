// Stand-in for Minecraft 1.20.1 Frustum (intermediary class_4604): boxes in front of the camera within a view distance.
package net.minecraft;

import org.joml.Vector3f;

public class class_4604 {
    private final class_243 eye;
    private final Vector3f forward;
    private final double distance;

    public class_4604(class_4184 camera, double distance) {
        eye = camera.method_19326(); forward = new Vector3f(camera.method_19335()); this.distance = distance;
    }

    public boolean method_23093(class_238 box) {
        double nx = Math.max(box.field_1323, Math.min(eye.field_1352, box.field_1320)), ny = Math.max(box.field_1322, Math.min(eye.field_1351, box.field_1325)),
                nz = Math.max(box.field_1321, Math.min(eye.field_1350, box.field_1324));
        if (eye.method_1028(nx, ny, nz) > distance * distance) return false;
        // Visible when the corner farthest along the view direction is not behind the camera.
        double fx = forward.x >= 0 ? box.field_1320 : box.field_1323, fy = forward.y >= 0 ? box.field_1325 : box.field_1322, fz = forward.z >= 0 ? box.field_1324 : box.field_1321;
        return (fx - eye.field_1352) * forward.x + (fy - eye.field_1351) * forward.y + (fz - eye.field_1350) * forward.z >= 0;
    }
}
