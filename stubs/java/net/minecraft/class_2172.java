// Stand-in for Minecraft 1.20.1 CommandSource (intermediary class_2172): the dispatcher's type argument.
package net.minecraft;

public interface class_2172 {}
