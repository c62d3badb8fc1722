// Stand-in for Minecraft 1.20.1 State (intermediary class_2688): property values and the table of sibling states.
package net.minecraft;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class class_2688<O, S> {
    protected final O field_24739;
    private final Map<class_2769<?>, Comparable<?>> entries;
    Map<Map<class_2769<?>, Comparable<?>>, S> table;

    protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> entries) { field_24739 = owner; this.entries = entries; }

    public Collection<class_2769<?>> method_28501() { return entries.keySet(); }

    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) {
        if (!entries.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property.method_11899() + " on " + field_24739);
        Map<class_2769<?>, Comparable<?>> key = new HashMap<>(entries);
        key.put(property, value);
        S state = table.get(key);
        if (state == null) throw new IllegalArgumentException("Cannot set property " + property.method_11899() + " to " + value);
        return state;
    }

    /**
     * Gives null for an unknown name; Minecraft's State has no such lookup.
     */
    Comparable<?> value(String name) {
        return entries.entrySet().stream().filter(e -> e.getKey().method_11899().equals(name)).findFirst().map(Map.Entry::getValue).orElse(null);
    }
}
