// Stand-in for Minecraft 1.20.1 BakedQuad (intermediary class_777): only what the mod calls.
package net.minecraft;

public class class_777 {
    private final int[] vertexData;

    public class_777(int[] vertexData) { this.vertexData = vertexData; }

    public int[] method_3357() { return vertexData; }
}
