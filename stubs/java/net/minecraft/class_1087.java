// Stand-in for Minecraft 1.20.1 BakedModel (intermediary class_1087): only what the mod calls.
package net.minecraft;

import java.util.List;

public interface class_1087 {
    List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random);
    default boolean method_4713() { return false; }
}
