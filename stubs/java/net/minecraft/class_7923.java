// Stand-in for Minecraft 1.20.1 Registries (intermediary class_7923): a block registry with a few vanilla-like blocks.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_7923 {
    private static final double[][] CUBE = {{0, 0, 0, 1, 1, 1}};
    private static final class_2769<String> FACING = new class_2769<>("facing", "north", "south", "west", "east");

    /** Keyed by "namespace:path"; an unknown id gives air, as a defaulted registry does. */
    public static final class_7922<class_2248> field_41175 = new class_7922<>() {
        private final Map<String, class_2248> blocks = new LinkedHashMap<>();
        {
            // These properties are a subset of vanilla's: stairs and chests lack waterlogged,
            // stairs lack shape and chests lack type.
            for (class_2248 block : List.of(
                    new class_2248("minecraft:air", class_2464.field_11455, false, null),
                    new class_2248("minecraft:stone", class_2464.field_11458, false, s -> CUBE),
                    new class_2248("minecraft:dirt", class_2464.field_11458, false, s -> CUBE),
                    new class_2248("minecraft:grass_block", class_2464.field_11458, false, s -> CUBE, new class_2769<>("snowy", "false", "true")),
                    new class_2248("minecraft:oak_planks", class_2464.field_11458, false, s -> CUBE),
                    new class_2248("minecraft:oak_log", class_2464.field_11458, false, s -> CUBE, new class_2769<>("axis", "y", "x", "z")),
                    new class_2248("minecraft:oak_stairs", class_2464.field_11458, false, class_7923::stairs, FACING, new class_2769<>("half", "bottom", "top")),
                    new class_2248("minecraft:chest", class_2464.field_11456, true, null, FACING),
                    // No model here, so its state resolves to the missing model.
                    new class_2248("minecraft:torch", class_2464.field_11458, false, null),
                    new class_2248("minecraft:water", class_2464.field_11455, false, null,
                            new class_2769<>("level", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15"))))
                blocks.put(block.id, block);
        }
        public boolean method_10250(class_2960 id) { return blocks.containsKey(id.toString()); }
        public class_2248 method_10223(class_2960 id) { return blocks.getOrDefault(id.toString(), blocks.get("minecraft:air")); }
    };

    /** A half slab plus the step on the facing side, in the other half. */
    private static double[][] stairs(class_2680 state) {
        boolean top = "top".equals(state.value("half"));
        // Every stair is straight here; vanilla also builds inner and outer corner shapes from its
        // shape property.
        double[] step = switch ((String) state.value("facing")) {
            case "east" -> new double[] {.5, 0, 0, 1, 1, 1};
            case "west" -> new double[] {0, 0, 0, .5, 1, 1};
            case "south" -> new double[] {0, 0, .5, 1, 1, 1};
            default -> new double[] {0, 0, 0, 1, 1, .5};
        };
        step[1] = top ? 0 : .5; step[4] = top ? .5 : 1;
        return new double[][] {{0, top ? .5 : 0, 0, 1, top ? 1 : .5, 1}, step};
    }
}
