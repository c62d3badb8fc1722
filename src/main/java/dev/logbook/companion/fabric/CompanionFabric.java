/*
 * Fabric client entry point whose only step, when the client initializes, is calling
 * CompanionClient.initialize.
 */
package dev.logbook.companion.fabric;

import dev.logbook.companion.client.CompanionClient;

import net.fabricmc.api.ClientModInitializer;

public final class CompanionFabric implements ClientModInitializer {

  @Override
  public void onInitializeClient() {
    CompanionClient.initialize();
  }
}
