// Stand-in for Minecraft 1.20.1 InGameHud (intermediary class_329): the HUD render hook, chat lines and the action bar.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.LayeredDraw;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

public class class_329 {
    public final List<String> chat = new ArrayList<>();
    public String actionBar = "";

    /** The vanilla HUD draws nothing here; the registered loader layers follow it. */
    public void method_1753(class_332 context, float tickDelta) {
        for (LayeredDraw.Layer layer : RegisterGuiLayersEvent.LAYERS) layer.render(context, tickDelta);
    }

    void message(class_2561 message, boolean overlay) {
        if (overlay) actionBar = message.getString();
        else chat.add(message.getString());
    }
}
