// Stand-in for Minecraft's (Mojang-named) ResourceLocation as NeoForge uses it: a namespaced id.
package net.minecraft.resources;

public final class ResourceLocation {
    private final String id;

    private ResourceLocation(String id) { this.id = id; }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(namespace + ":" + path); }

    @Override public String toString() { return id; }
}
