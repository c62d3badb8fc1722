// Stand-in for Minecraft 1.20.1 Random (intermediary class_5819): only what the mod calls.
package net.minecraft;

public interface class_5819 {
    static class_5819 method_43049(long seed) { return new java.util.Random(seed)::setSeed; }
    void method_43052(long seed);
}
