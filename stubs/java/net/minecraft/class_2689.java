// Stand-in for Minecraft 1.20.1 StateManager (intermediary class_2689): builds every state of a block; only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class class_2689<O, S extends class_2688<O, S>> {
    private final Map<String, class_2769<?>> properties = new LinkedHashMap<>();
    final S defaultState;

    class_2689(O owner, BiFunction<O, Map<class_2769<?>, Comparable<?>>, S> factory, class_2769<?>... properties) {
        List<Map<class_2769<?>, Comparable<?>>> combinations = new ArrayList<>(List.of(Map.of()));
        for (class_2769<?> property : properties) {
            // Names are not validated, and a repeated name replaces the earlier one; Minecraft's
            // builder rejects both.
            this.properties.put(property.method_11899(), property);
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> combination : combinations) for (Comparable<?> value : property.values) {
                Map<class_2769<?>, Comparable<?>> entries = new HashMap<>(combination);
                entries.put(property, value);
                next.add(entries);
            }
            combinations = next;
        }
        Map<Map<class_2769<?>, Comparable<?>>, S> table = new HashMap<>();
        for (Map<class_2769<?>, Comparable<?>> entries : combinations) table.put(entries, factory.apply(owner, entries));
        for (S state : table.values()) state.table = table;
        defaultState = table.get(combinations.get(0));
    }

    public class_2769<?> method_11663(String name) { return properties.get(name); }
}
