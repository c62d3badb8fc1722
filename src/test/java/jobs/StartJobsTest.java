/*
 * Checks the companion's entry points and access gating. It covers the F8, F9 and F10 keys and
 * their bindings, the operator-level check and its revocation, and clearing on a dimension change
 * or on leaving. It also swaps in a fixture engine through reflection. Below the required level
 * the dock shows the optional-access notice, and gated widgets carry the GATE tooltip until a
 * check confirms access. The last test swaps the client's engine inside the game class loader and
 * puts the original back in a finally block.
 */
package jobs;

import static jobs.Console.run;
import static jobs.Console.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import standin.launch.Launcher;

class StartJobsTest {
    /**
     * One stone break by Steve at 1,64,-2.
     */
    static final String EVENTS = "[{\"event_id\":\"e1\",\"ago\":\"10m\",\"actor_name\":\"Steve\",\"actor_kind\":\"player\",\"action\":\"block.break\","
            + "\"outcome\":\"completed\",\"object_id\":\"minecraft:stone\",\"dimension\":\"minecraft:overworld\",\"x\":1,\"y\":64,\"z\":-2,"
            + "\"metadata\":{\"before\":\"minecraft:stone\",\"after\":\"minecraft:air\"}}]";
    /**
     * Adds Alex's plank placement at 3,64,2 by replacing the closing "}}]" of EVENTS, which occurs
     * only at its end.
     */
    static final String ROWS = EVENTS.replace("}}]", "}},{\"event_id\":\"e2\",\"ago\":\"5m\",\"actor_name\":\"Alex\",\"actor_kind\":\"player\","
            + "\"action\":\"block.place\",\"outcome\":\"completed\",\"object_id\":\"minecraft:oak_planks\",\"dimension\":\"minecraft:overworld\","
            + "\"x\":3,\"y\":64,\"z\":2,\"metadata\":{\"before\":\"minecraft:air\",\"after\":\"minecraft:oak_planks\"}}]");
    static final String GATE = "tooltip=\"Unavailable or unauthorized: check server access once.\"";

    /**
     * Matches the dump's `widget "label" state` prefix; position and tooltip text may follow the
     * state.
     */
    static boolean widget(String screen, String label, String state) { return screen.contains("widget \"" + label + "\" " + state); }

    @Test
    void f8OpensTheWorkspaceOnTheTitleScreenAndTheDockInAWorld() {
        run("leave");
        // Without a world, F8 opens the workspace, and a second press closes it.
        run("key F8");
        until("screen", "screen CompanionScreen");
        run("key F8");
        until("screen", "screen none");
        String dock = Console.dock(EVENTS);
        assertTrue(dock.contains("screen DockedInspectorScreen"), dock);
        run("key F8");
        until("screen", "screen none");
        String keys = run("keys");
        // Each of the three bindings must sit in the companion category with order 8.
        for (String key : new String[]{"workspace F8", "inspect F9", "ar F10"})
            assertTrue(keys.contains("key key.logbook_companion." + key + " key.categories.logbook_companion order 8"), keys);
    }

    @Test
    void aPlayerBelowOperatorLevelIsToldTheServerRefusesAccess() {
        run("leave");
        // Level 2 is too low: the dock shows the refusal and no Nearby button.
        run("op 2");
        Console.join(EVENTS);
        run("key F8");
        String dock = until("screen", "Your permission level does not");
        assertTrue(dock.contains("OPTIONAL SERVER ACCESS") && !dock.contains("widget \"Nearby\""), dock);
        run("key F8");
    }

    @Test
    void theWorkspaceAccessButtonTakesItsClickOverTheListAndStatusLineBeneath() {
        // Each pair names a workspace tab and the text proving the check ran from it. Raising the
        // level to 4 before Check server access lets the check succeed. Each round leaves and
        // rejoins at level 0.
        for (String[] tab : new String[][]{{"Evidence", "Server access confirmed."}, {"Rewind", "widget \"First corner\" active"}}) {
            run("leave");
            run("op 0");
            Console.join(EVENTS);
            run("key F8");
            until("screen", "Your permission level does not");
            run("click Expand");
            // One tick after Expand, before the tab is clicked.
            run("tick 1");
            run("click " + tab[0]);
            run("op 4");
            run("click Check server access");
            until("screen", tab[1]);
        }
    }

    @Test
    void f10XAndEscCloseCompanionScreens() {
        run("leave");
        run("key F8");
        String ws = until("screen", "COMPANION ACCESS");
        assertTrue(ws.contains("Join a Minecraft server to open an investigation."), ws);
        run("key F10");
        until("screen", "screen none");
        Console.dock(EVENTS);
        // The dock's X button closes it like ESC does.
        assertTrue(run("click X").startsWith("clicked"));
        until("screen", "screen none");
        run("key F8");
        until("screen", "screen DockedInspectorScreen");
        run("key ESC");
        until("screen", "screen none");
        run("key F8");
        until("screen", "screen DockedInspectorScreen");
        run("click Expand");
        until("screen", "screen CompanionScreen");
        run("key F10");
        until("screen", "screen none");
    }

    @Test
    void accessCheckConfirmsSupportUngatesButtonsAndKeepsProtocolLinesOutOfChat() {
        run("leave");
        run("key F8");
        // With no world, Search and Local are disabled and show GATE at a fixed position.
        String off = until("screen", "widget \"Search\" inactive 12,64,76,20 " + GATE);
        assertTrue(off.contains("COMPANION ACCESS") && widget(off, "Local", "inactive"), off);
        run("key ESC");
        String dock = Console.dock(EVENTS);
        assertTrue(widget(dock, "Nearby", "active") && widget(dock, "Look", "active"), dock);
        run("click Expand");
        String ws = until("screen", "widget \"Search\" active 12,64,76,20 tooltip=\"Validate fields");
        assertTrue(ws.contains("Server access confirmed.") && widget(ws, "Local", "active") && !ws.contains("COMPANION ACCESS"), ws);
        // The access check's protocol exchange adds nothing to chat, while an ordinary server
        // message still arrives.
        assertTrue(run("chat").startsWith("chat 0\n"), run("chat"));
        run("say Server restarts soon");
        assertTrue(run("chat").startsWith("chat 1\nServer restarts soon"), run("chat"));
    }

    @Test
    void f9AndLookInspectTheBlockUnderTheCrosshair() {
        Console.join(ROWS);
        run("key F9");
        // Before F8 has checked access, F9 only reports on the action bar and opens no screen.
        until("chat", "action bar: Logbook inspect unavailable. Open F8 to check access and capabilities.");
        assertEquals("screen none", run("screen"));
        run("key F8");
        until("screen", "Server access confirmed.");
        run("target none");
        run("click Look");
        until("screen", "No block under the crosshair within reach.");
        run("key F8");
        run("target 1 64 -2");
        // Targeting 1,64,-2 matches only e1, so Alex's row at 3,64,2 stays out.
        run("key F9");
        String s = until("screen", "Steve broke");
        assertTrue(s.contains("RECEIVED · 1 / 1") && !s.contains("Alex"), s);
    }

    @Test
    void losingOperatorRevokesTheCompanionAndDropsLateReplies() {
        Console.dock(ROWS);
        run("target 1 64 -2");
        run("click Look");
        // Dropping to level 0 revokes access, and the pending Look reply is not shown.
        run("op 0");
        String d = until("screen", "Logbook access was revoked on");
        assertTrue(d.contains("OPTIONAL SERVER ACCESS") && !d.contains("Steve") && !d.contains("widget \"Nearby\""), d);
        assertTrue(run("chat").startsWith("chat 0\n"), run("chat"));
        run("op 4");
        // A new check on the same connection keeps the revoked state after three ticks.
        run("click Check server access");
        run("tick 3");
        d = run("screen");
        assertTrue(d.contains("revoked on") && !d.contains("Server access confirmed."), d);
        Console.dock(ROWS);
        run("click Expand");
        run("tick 1");
        run("click Settings");
        until("screen", "screen SettingsMenu");
        run("click Keyboard help & privacy");
        until("screen", "screen CompanionDialog");
        // Revocation while a dialog is open returns to the workspace with Search gated again.
        run("op 0");
        String ws = until("screen", "widget \"Search\" inactive 12,64,76,20 " + GATE);
        assertTrue(ws.contains("screen CompanionScreen") && ws.contains("Logbook access was revoked on this connection."), ws);
    }

    @Test
    void dimensionChangeAndLeavingClearTheCompanion() {
        Console.dock(ROWS);
        run("click Nearby");
        until("screen", "RECEIVED · 2 / 2");
        run("key F8");
        run("key F10");
        until("screen", "Holograms: on");
        run("key F10");
        // The second F10 draws a ghost block for the placement at 3,64,2.
        until("world", "ghost block minecraft:block/oak_planks at 3,64,2");
        until("hud", "HOLOGRAM LENS / RECEIVED ACTIVITY");
        run("dim minecraft:the_nether");
        run("tick 1");
        run("dim minecraft:overworld");
        run("tick 2");
        // Leaving the overworld and coming back clears both the world drawing and the HUD.
        assertEquals("nothing drawn", run("world"));
        assertFalse(run("hud").contains("HOLOGRAM LENS"), run("hud"));
        run("leave");
        run("key F8");
        String ws = until("screen", "Join a Minecraft server to open an investigation.");
        // After leaving, the workspace holds 0 / 0 rows and none of the old actors.
        assertTrue(ws.contains("0 / 0 received") && !ws.contains("Steve"), ws);
        assertEquals("nothing drawn", run("world"));
        run("key ESC");
    }

    @Test
    void fixtureEngineAnswersTheAccessCheckAndGatesUnadvertisedFeatures() throws Exception {
        run("leave");
        // The client classes are loaded through the launcher's private gameLoader, so the
        // reflective calls reach the same classes the running client uses.
        Field f = Launcher.class.getDeclaredField("gameLoader");
        f.setAccessible(true);
        ClassLoader game = (ClassLoader) f.get(null);
        Class<?> engineClass = Class.forName("co.playcdu.logbook.companion.core.ClientEngine", true, game);
        Class<?> client = Class.forName("dev.logbook.companion.client.CompanionClient", true, game);
        Method use = client.getMethod("useFixtureEngine", engineClass);
        // The current engine is kept so the finally block can restore it.
        Object original = client.getMethod("engine").invoke(null);
        Method receive = engineClass.getMethod("receiveSystemText", long.class, String.class), generation = engineClass.getMethod("connectionGeneration");
        // A one-element array lets the server lambda reach the engine, which is created after the
        // lambda.
        Object[] engine = new Object[1];
        // A fake server: for each hello command with a numeric id, it answers at once with a hello
        // reply carrying the same id, protocol 1 and only the inspect feature, tagged with the
        // engine's current connection generation.
        Consumer<String> server = command -> {
            Matcher m = Pattern.compile("\"id\":\"(\\d+)\",\"op\":\"hello\"").matcher(command);
            try {
                if (m.find()) receive.invoke(engine[0], generation.invoke(engine[0]),
                        "[logbook/1] {\"id\":\"" + m.group(1) + "\",\"t\":\"hello\",\"protocol\":1,\"features\":[\"inspect\"]}");
            } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        };
        engine[0] = engineClass.getConstructor(Consumer.class).newInstance(server);
        engineClass.getMethod("connect", String.class).invoke(engine[0], "fixture");
        // Without the system property, useFixtureEngine refuses with "Fixture mode disabled".
        InvocationTargetException refused = assertThrows(InvocationTargetException.class, () -> use.invoke(null, engine[0]));
        assertEquals("Fixture mode disabled", refused.getCause().getMessage());
        System.setProperty("logbook.companion.fixture", "true");
        try {
            use.invoke(null, engine[0]);
            run("key F8");
            // Only inspect is advertised, so Search is gated with the "does not advertise search"
            // tooltip.
            String ws = until("screen", "widget \"Search\" inactive 12,64,76,20 tooltip=\"This server does not advertise search.\"");
            assertTrue(ws.contains("Server access confirmed.") && !ws.contains("COMPANION ACCESS"), ws);
            run("key F8");
            until("screen", "screen none");
        } finally {
            use.invoke(null, original);
            System.clearProperty("logbook.companion.fixture");
        }
    }
}
