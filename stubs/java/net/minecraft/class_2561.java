// Stand-in for Minecraft 1.20.1 Text (intermediary class_2561): plain literal text only.
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message, class_5348 {
    static class_5250 method_43470(String text) { return new class_5250(text); }
    static class_5250 method_43473() { return new class_5250(""); }

    default class_5481 method_30937() {
        String text = getString();
        return () -> text;
    }
}
