// Stand-in for NeoForge's RegisterGuiLayersEvent: registered layers are drawn by class_329.method_1753 after the vanilla HUD.
package net.neoforged.neoforge.client.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    public static final List<LayeredDraw.Layer> LAYERS = new CopyOnWriteArrayList<>();

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) { LAYERS.add(layer); }
}
