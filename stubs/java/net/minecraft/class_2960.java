// Stand-in for Minecraft 1.20.1 Identifier (intermediary class_2960): a namespaced id.
package net.minecraft;

/**
 * Lacks equals and hashCode, unlike Minecraft, so equal ids differ.
 */
public final class class_2960 {
    private final String namespace, path;

    public class_2960(String namespace, String path) {
        this.namespace = namespace.isEmpty() ? "minecraft" : namespace;
        this.path = path;
    }

    public class_2960(String id) { this(id.indexOf(':') < 0 ? "" : id.substring(0, id.indexOf(':')), id.substring(id.indexOf(':') + 1)); }

    public static class_2960 method_12829(String id) {
        class_2960 parsed = new class_2960(id);
        return parsed.namespace.matches("[a-z0-9_.-]+") && parsed.path.matches("[a-z0-9/._-]*") ? parsed : null;
    }

    @Override public String toString() { return namespace + ":" + path; }
}
