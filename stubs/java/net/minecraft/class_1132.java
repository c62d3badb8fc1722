// Stand-in for Minecraft 1.20.1 IntegratedServer (intermediary class_1132): only what the mod calls (never created here).
package net.minecraft;

public abstract class class_1132 {
    public abstract class_5219 method_27728();
}
