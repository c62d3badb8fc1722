// Stand-in for Minecraft 1.20.1 Tooltip (intermediary class_7919): only what the mod calls.
package net.minecraft;

public class class_7919 {
    public final class_2561 content;

    private class_7919(class_2561 content) { this.content = content; }

    public static class_7919 method_47407(class_2561 content) { return new class_7919(content); }
}
