// Stand-in for Minecraft 1.20.1 World (intermediary class_1937): only the dimension key.
package net.minecraft;

public abstract class class_1937 {
    /** The dimension; the host changes it. */
    public class_5321<class_1937> registryKey;

    public class_5321<class_1937> method_27983() { return registryKey; }
}
