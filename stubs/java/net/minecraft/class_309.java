// Stand-in for Minecraft 1.20.1 Keyboard (intermediary class_309): key presses, typed characters and the clipboard.
package net.minecraft;

public class class_309 {
    private final class_310 client;
    private String clipboard = "";

    public class_309(class_310 client) { this.client = client; }

    /** A press or repeat goes to the open screen; with no screen, a press goes to the key bindings. */
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        if (action == 0) return;
        if (client.field_1755 != null) client.field_1755.method_25404(key, scancode, modifiers);
        else if (action == 1) class_304.press(key);
    }

    public void method_1457(long window, int codePoint, int modifiers) {
        if (client.field_1755 != null) for (char c : Character.toChars(codePoint)) client.field_1755.method_25400(c, modifiers);
    }

    public String method_1460() { return clipboard; }
    public void method_1455(String text) { clipboard = text; }
}
