// Stand-in for Minecraft's (Mojang-named) LayeredDraw as NeoForge uses it: only the layer interface.
package net.minecraft.client.gui;

import net.minecraft.class_332;

public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(class_332 context, float delta);
    }
}
