// Stand-in for Minecraft 1.20.1 SaveProperties (intermediary class_5219): only what the mod calls.
package net.minecraft;

public interface class_5219 {
    String method_150();
}
