// Stand-in for Minecraft 1.20.1 BakedModelManager (intermediary class_1092): only the missing model.
package net.minecraft;

public class class_1092 {
    static final class_1087 MISSING = class_776.model("minecraft:missingno", new double[][] {{0, 0, 0, 1, 1, 1}});

    public class_1087 method_4744() { return MISSING; }
}
