// Stand-in for Minecraft 1.20.1 Registry (intermediary class_2378): only what the mod calls.
package net.minecraft;

public interface class_2378<T> {
    boolean method_10250(class_2960 id);
    T method_10223(class_2960 id);
}
