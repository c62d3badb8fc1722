// Stand-in for Minecraft 1.20.1 Property (intermediary class_2769): a named list of values; only what the mod calls, plus the name.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public class class_2769<T extends Comparable<T>> {
    private final String name;
    final List<T> values;

    @SafeVarargs
    class_2769(String name, T... values) { this.name = name; this.values = List.of(values); }

    public String method_11899() { return name; }
    public Optional<T> method_11900(String value) { return values.stream().filter(v -> v.toString().equals(value)).findFirst(); }
}
