// Stand-in for Minecraft 1.20.1 PlayerEntity (intermediary class_1657): only what the mod calls.
package net.minecraft;

public abstract class class_1657 extends class_1297 {
    public void method_7353(class_2561 message, boolean overlay) { class_310.method_1551().field_1705.message(message, overlay); }
}
