// Stand-in for Minecraft 1.20.1 LightmapTextureManager (intermediary class_765): a parameter type of the world render only.
package net.minecraft;

public class class_765 {
}
