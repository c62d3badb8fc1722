// Stand-in for Minecraft 1.20.1 Entity (intermediary class_1297): only what the mod and the host call.
package net.minecraft;

public abstract class class_1297 {
    private double x, y, z;
    private float yaw, pitch;

    public void method_5814(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { this.yaw = yaw; }
    public void method_36457(float pitch) { this.pitch = pitch; }
    public final double method_23317() { return x; }
    public final double method_23318() { return y; }
    public final double method_23321() { return z; }
    public final class_243 method_19538() { return new class_243(x, y, z); }
    /**
     * Fixed 1.62 eye height; Minecraft uses each entity's own.
     */
    public final class_243 method_33571() { return new class_243(x, y + 1.62, z); }
    public class_2338 method_24515() { return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public boolean method_5687(int level) { return false; }

    /**
     * tickDelta is ignored; Minecraft interpolates pitch and yaw.
     */
    public class_243 method_5828(float tickDelta) {
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }
}
