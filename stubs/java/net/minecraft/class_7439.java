// Stand-in for Minecraft 1.20.1 GameMessageS2CPacket (intermediary class_7439): a system message.
package net.minecraft;

public record class_7439(class_2561 comp_763, boolean comp_764) {}
