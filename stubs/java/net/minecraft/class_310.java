// Stand-in for Minecraft 1.20.1 MinecraftClient (intermediary class_310): only what the mod and the host call.
package net.minecraft;

import java.io.File;
import org.joml.Matrix4f;

public class class_310 extends class_4093<Runnable> {
    private static class_310 instance;
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final class_309 field_1774 = new class_309(this);
    public final class_315 field_1690 = new class_315();
    public final class_329 field_1705 = new class_329();
    public final class_761 field_1769 = new class_761();
    public final class_757 field_1773 = new class_757();
    public final File field_1697;
    private final class_1092 models = new class_1092();
    private final class_776 blocks = new class_776();
    private final class_4599 buffers = new class_4599();
    public class_634 networkHandler;
    public class_642 serverEntry;
    /** Scaled window size, the mouse position and the last frames drawn (host plumbing). */
    public int width = 427, height = 240;
    public double mouseX = -1, mouseY = -1;
    public class_332 hudFrame, screenFrame;

    public class_310(File runDirectory) {
        field_1697 = runDirectory;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }
    public class_634 method_1562() { return networkHandler; }
    public class_642 method_1558() { return serverEntry; }
    /**
     * Always null here; Minecraft returns the integrated server during singleplayer.
     */
    public class_1132 method_1576() { return null; }
    public class_1092 method_1554() { return models; }
    public class_776 method_1541() { return blocks; }
    public class_4599 method_22940() { return buffers; }

    /**
     * Unlike Minecraft, does not call removed() on the old screen or open the title screen for
     * null.
     */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        screenFrame = null;
        if (screen != null) screen.method_25423(this, width, height);
    }

    public void method_1574() { if (field_1755 != null) field_1755.method_25393(); }

    /**
     * Ignores tick and draws only world, HUD and screen at tickDelta 1, unlike Minecraft's full
     * frame.
     */
    public void method_1523(boolean tick) {
        hudFrame = null;
        if (field_1687 != null && field_1724 != null) {
            class_4184 camera = field_1773.method_19418();
            camera.update(field_1724.method_33571(), field_1724.method_36454(), field_1724.method_36455());
            field_1769.method_22710(new class_4587(), 1f, 0L, false, camera, field_1773, null, new Matrix4f());
            field_1705.method_1753(hudFrame = new class_332(width), 1f);
        }
        if (field_1755 != null) field_1755.method_25394(screenFrame = new class_332(width), (int) mouseX, (int) mouseY, 1f);
    }

    public void method_18099() { reset(null); }
    public void method_18096(class_437 screen) { reset(screen); }

    private void reset(class_437 screen) {
        field_1687 = null;
        field_1724 = null;
        networkHandler = null;
        serverEntry = null;
        method_1507(screen);
    }
}
