// Stand-in for Minecraft 1.20.1 RenderLayer (intermediary class_1921): only the layers the mod asks for.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1921 {
    private static final class_1921 LINES = new class_1921();
    private static final Map<String, class_1921> ENTITY_TRANSLUCENT = new HashMap<>();

    private class_1921() {}

    public static class_1921 method_23594() { return LINES; }
    public static class_1921 method_23580(class_2960 texture) { return ENTITY_TRANSLUCENT.computeIfAbsent(texture.toString(), t -> new class_1921()); }
}
