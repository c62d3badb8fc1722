/*
 * Runs the client under the NeoForge loader through console commands. With no world the HUD is
 * empty. A docked Nearby search then receives one event. F8 closes the dock, and F10 pressed twice
 * first opens the AR tools screen and then draws the hologram HUD that summarizes that row.
 */
package jobs;

import static jobs.Console.run;
import static jobs.Console.until;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NeoForgeStartTest {
    static final String EVENTS = "[{\"event_id\":\"n1\",\"ago\":\"20m\",\"actor_name\":\"Steve\",\"actor_kind\":\"player\",\"action\":\"block.place\","
            + "\"outcome\":\"completed\",\"object_id\":\"minecraft:oak_planks\",\"dimension\":\"minecraft:overworld\",\"x\":2,\"y\":64,\"z\":1,"
            + "\"metadata\":{\"before\":\"minecraft:air\",\"after\":\"minecraft:oak_planks\"}}]";

    @Test
    void neoForgeStartOpensTheDockAndDrawsTheEvidenceStatusLayer() {
        Console.loader = "neoforge";
        run("leave");
        assertTrue(run("hud").equals("no hud"));
        String dock = Console.dock(EVENTS);
        assertTrue(dock.contains("screen DockedInspectorScreen"), dock);
        run("click Nearby");
        until("screen", "RECEIVED · 1 / 1");
        run("key F8");
        run("key F10");
        until("screen", "screen ArToolsScreen");
        run("key F10");
        String hud = until("hud", "HOLOGRAM LENS / RECEIVED ACTIVITY");
        // The single event at 2,64,1 gives one received row at one location, so every HUD count
        // reads 1.
        assertTrue(hud.contains("1 / 1 received rows / 1 locations"), hud);
    }
}
