// Stand-in for Minecraft 1.20.1 ServerInfo (intermediary class_642): only the address.
package net.minecraft;

public class class_642 {
    public String field_3761;

    public class_642(String name, String address, boolean local) { field_3761 = address; }
}
