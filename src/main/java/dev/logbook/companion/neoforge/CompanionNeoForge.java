/*
 * Client-only NeoForge entry point: initializes the companion client, then registers a GUI layer,
 * placed above all others, that draws the historical overlay.
 */
package dev.logbook.companion.neoforge;

import dev.logbook.companion.client.CompanionClient;
import dev.logbook.companion.client.HistoricalOverlay;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

@Mod(value = "logbook_companion", dist = Dist.CLIENT)
public final class CompanionNeoForge {
	public CompanionNeoForge(IEventBus events) {
		CompanionClient.initialize();
		events.addListener(CompanionNeoForge::layers);
	}

	private static void layers(RegisterGuiLayersEvent event) {
		// The frame delta is unused, so the overlay renders from the graphics context alone.
		event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("logbook_companion", "evidence_status"), (context, delta) -> HistoricalOverlay.hud(context));
	}
}
