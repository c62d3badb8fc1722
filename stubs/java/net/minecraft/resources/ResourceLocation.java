// Stand-in for Minecraft's (Mojang-named) ResourceLocation as NeoForge uses it: only the factory the mod calls.
package net.minecraft.resources;

public final class ResourceLocation {
    private ResourceLocation() {}

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(); }
}
