// Stand-in for Minecraft 1.20.1 GameOptions (intermediary class_315): the key list and the options load.
package net.minecraft;

public class class_315 {
    public final class_304[] field_1839 = {};

    public void method_1636() {}
}
