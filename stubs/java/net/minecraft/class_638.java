// Stand-in for Minecraft 1.20.1 ClientWorld (intermediary class_638): only what the mod calls.
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638(class_5321<class_1937> key) { registryKey = key; }
}
