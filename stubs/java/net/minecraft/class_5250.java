// Stand-in for Minecraft 1.20.1 MutableText (intermediary class_5250): a literal string.
package net.minecraft;

public class class_5250 implements class_2561 {
    private final String text;

    class_5250(String text) { this.text = text; }

    @Override public String getString() { return text; }
}
