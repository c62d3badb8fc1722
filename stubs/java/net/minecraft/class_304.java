// Stand-in for Minecraft 1.20.1 KeyBinding (intermediary class_304): only what the mod calls, plus press counting.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_304 {
    private static final Map<String, Integer> field_1656 = new HashMap<>(Map.of("key.categories.movement", 1,
            "key.categories.gameplay", 2, "key.categories.inventory", 3, "key.categories.creative", 4,
            "key.categories.multiplayer", 5, "key.categories.ui", 6, "key.categories.misc", 7));
    private static final List<class_304> ALL = new ArrayList<>();
    /** The binding's translation key and category (host plumbing for its key list). */
    public final String name, category;
    private final int code;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.name = translationKey;
        this.category = category;
        this.code = code;
        ALL.add(this);
    }

    /** The category's place in the Controls screen, or null when unregistered (host plumbing). */
    public static Integer categoryOrder(String category) { return field_1656.get(category); }

    /** A key press with no screen open: every binding of that key counts one press. */
    public static void press(int keyCode) { for (class_304 key : ALL) if (key.code == keyCode) key.timesPressed++; }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public boolean method_1417(int keyCode, int scanCode) { return keyCode == code; }

    public class_2561 method_16007() {
        return class_2561.method_43470(code >= 290 && code <= 314 ? "F" + (code - 289) : code > 32 && code < 97 ? String.valueOf((char) code) : "Key " + code);
    }
}
