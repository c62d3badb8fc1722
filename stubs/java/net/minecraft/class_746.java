// Stand-in for Minecraft 1.20.1 ClientPlayerEntity (intermediary class_746): the player with its permission level.
package net.minecraft;

public class class_746 extends class_1657 {
    /** Permission (op) level; the host sets it. */
    public int permission = 4;

    @Override public boolean method_5687(int level) { return permission >= level; }
}
