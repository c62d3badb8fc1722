// Stand-in for Minecraft 1.20.1 OrderedText (intermediary class_5481): one line of text.
package net.minecraft;

public interface class_5481 {
    String text();
}
