// Stand-in for Minecraft 1.20.1 SpriteAtlasTexture (intermediary class_1059): the block atlas id, and a row of 64 sprites for the stand-in models.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1059 {
    public static final class_2960 field_5275 = class_2960.method_12829("minecraft:textures/atlas/blocks.png");
    private static final List<String> SPRITES = new ArrayList<>();

    /** The u of a sprite's left (corner 0) or right (corner 1) edge; v spans the whole atlas. */
    static synchronized float u(String sprite, int corner) {
        if (!SPRITES.contains(sprite)) SPRITES.add(sprite);
        return (SPRITES.indexOf(sprite) + corner) / 64f;
    }
    static synchronized String sprite(float u) {
        int index = (int) (u * 64);
        return index >= 0 && index < SPRITES.size() ? SPRITES.get(index) : "unknown sprite";
    }
}
