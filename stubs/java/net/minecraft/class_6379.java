// Stand-in for Minecraft 1.20.1 Selectable (intermediary class_6379): a marker here.
package net.minecraft;

public interface class_6379 {}
