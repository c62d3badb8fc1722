/*
 * Exercises the AR lens strip opened with F10: its local filters and focus, HUD overlays, world
 * rendering of boxes, ghost blocks and labels, and the Signals status, coverage, inventory and
 * aggregate views. Event rows come from row, which builds one JSON event with a player actor on
 * server srv-a at y 64 in the overworld. The helpers combine for each test: nearby joins and
 * searches, expand waits for the workspace, ar opens the lens from any screen state, and world
 * retries until the world render holds every expected part. Tests that enlarge the window restore
 * it to 427x240 in finally.
 */
package jobs;

import static jobs.Console.has;
import static jobs.Console.run;
import static jobs.Console.until;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class LensJobsTest {
    /**
     * A UUID template whose only letter is the final "a". Passing "b" to row yields
     * 00000000-0000-4000-8000-00000000000b, while "a" leaves it unchanged.
     */
    static final String STEVE = "00000000-0000-4000-8000-00000000000a";
    /**
     * Two rows: a1 breaks stone ten minutes ago at 0,64,5, and a2 places dirt three hours ago at
     * 4,64,3.
     */
    static final String EVENTS = "[" + row("a1", "10m", "Steve", "a", "block.break", "stone", 0, 5, "{\"before\":\"minecraft:stone\",\"after\":\"minecraft:air\",\"location_kind\":\"block\"}")
            + "," + row("a2", "3h", "Alex", "b", "block.place", "dirt", 4, 3, "{\"before\":\"minecraft:air\",\"after\":\"minecraft:dirt\",\"location_kind\":\"block\"}") + "]";
    // The stairs row's captured state omits the block's properties: no ghost model, a generic marker instead.
    static final String WORLD = "[" + row("w1", "10m", "Steve", "a", "block.break", "stone", 0, 5, "{\"before\":\"minecraft:stone\",\"after\":\"minecraft:air\",\"location_kind\":\"block\"}")
            + "," + row("w2", "20m", "Alex", "b", "block.place", "oak_stairs", 4, 3, "{\"before\":\"minecraft:air\",\"after\":\"minecraft:oak_stairs\",\"location_kind\":\"block\"}") + "]";
    // Eleven servers and objects: two summary pages of ten.
    static final String SIGNALS = IntStream.range(0, 11).mapToObj(i -> row("s" + i, i + 1 + "m", "Steve", "a", "block.break", "o" + i, i % 4, 2, "{}")
            .replace("srv-a", "srv-" + i)).collect(Collectors.joining(",", "[", "]"));

    static String row(String id, String ago, String name, String uuid, String action, String object, int x, int z, String metadata) {
        // The server_id literal srv-a is the text that SIGNALS replaces to give each row its own
        // server.
        return "{\"event_id\":\"" + id + "\",\"ago\":\"" + ago + "\",\"actor_name\":\"" + name + "\",\"actor_id\":\"" + STEVE.replace("a", uuid)
                + "\",\"actor_kind\":\"player\",\"action\":\"" + action + "\",\"outcome\":\"completed\",\"object_id\":\"minecraft:" + object
                + "\",\"dimension\":\"minecraft:overworld\",\"server_id\":\"srv-a\",\"x\":" + x + ",\"y\":64,\"z\":" + z + ",\"metadata\":" + metadata + "}";
    }


    static void nearby(String events) {
        Console.dock(events);
        run("click Nearby");
        // Waits only on the "RECEIVED · " prefix, because the row counts differ between event
        // sets.
        until("screen", "RECEIVED · ");
    }

    static void expand() {
        run("click Expand");
        // Waits for the workspace's screen header followed by a text line, meaning the expanded
        // screen has drawn its content.
        until("screen", "screen CompanionScreen\ntext ");
    }

    static String ar(String expected) {
        // "screen none" means no screen is open. Any open screen is closed with F8 first, so that
        // F10 opens the lens strip from the world.
        if (!run("screen").contains("screen none")) run("key F8");
        run("key F10");
        return until("screen", expected);
    }

    /** Reopens the strip (which retries a budget-paused lens), closes it and reads the world render until it shows all parts; the JVM warms meanwhile. */
    static String world(String... parts) {
        String out = "";
        // Makes up to fifteen attempts; after the last one, has reports which parts were still
        // missing.
        for (int i = 0; i < 15; i++) {
            if (run("screen").contains("screen none")) run("key F10");
            // Holograms are switched on if the strip reports them off, because the world render is
            // read with holograms shown.
            if (until("screen", "L / AR LENS").contains("Holograms: off")) run("click Holograms: off");
            run("click X");
            run("tick 3");
            String seen = out = run("world");
            if (java.util.Arrays.stream(parts).allMatch(seen::contains)) return out;
            run("tick 20");
            // A paused budget also switched the focus marker off: Settings turns it back on.
            run("key F8");
            until("screen", "DockedInspectorScreen");
            expand();
            run("click Settings");
            run("click Selected evidence location marker: off");
            run("key F8");
        }
        has(out, parts);
        return out;
    }

    @Test
    void arToolsStripFiltersModesAndFocus() {
        Console.dock(EVENTS);
        // Before any search, the lens reports that it has no snapshot.
        String s = ar("No snapshot / use Nearby to receive evidence first");
        run("click Nearby");
        run("click Nearby");
        until("screen", "RECEIVED · 2 / 2");
        s = ar("2 / 2 received · local filters");
        // Filtering starts at all activity within a local 32-block radius.
        has(s, "• Activity", "2 / 2 received rows / 2 locations / local 32 blocks", "Search Nearby, then focus a received hotspot.");
        run("click 32 blocks");
        run("click All received");
        // After the radius and range widgets are clicked, only one of the two rows passes, and the
        // widgets now read 64 blocks and 30m.
        s = until("screen", "1 / 2 received · local filters");
        has(s, "widget \"64 blocks\"", "widget \"30m\"");
        run("click Clear");
        until("screen", "2 / 2 received · local filters");
        run("click All actors");
        until("screen", "LOCAL / RECEIVED ACTORS");
        // The typed "alex" filters the actors, leaving one actor with one row.
        run("type alex");
        run("key ENTER");
        s = until("screen", "1 / 2 received · local filters");
        has(s, "widget \"Alex (1)\"");
        // The > button focuses the next passing row and pins it, showing its coordinates 4, 64, 3.
        run("click >");
        s = until("screen", "Alex placed minecraft:dirt");
        has(s, "widget \"Focus: pinned\"", "4, 64, 3");
        run("click Press Enter to open the full scope readout");
        s = until("screen", "AR / SCOPE & EVIDENCE");
        has(s, "Server source: local");
        run("click Back to AR");
        run("click Historical");
        s = until("screen", "No received historical preview. Open Review plan to begin.");
        has(s, "• Historical", "HISTORICAL PREVIEW / exact reviewed scope", "widget \"Review plan\"", "widget \"Plan actor scope\" inactive");
        run("click Activity");
        run("click Clear");
        run("click AR: on");
        // Turning AR off tells the user to check server access before turning it on again.
        has(until("screen", "AR off / enable after checking server access"), "widget \"AR: off\"");
        run("key F8");
    }

    @Test
    void searchPlayerNearby() {
        nearby(EVENTS);
        String s = ar("L / AR LENS");
        run("click Search name / UUID");
        until("screen", "Search activity");
        run("key ESC");
        ar("L / AR LENS");
        run("click >");
        until("screen", "Steve broke minecraft:stone");
        // Searches the server for the focused actor's UUID inside a box around the join point
        // 0,64,0: 32 blocks on each side gives x and z from -32 to 32, and y from 32 to 96.
        run("click Search player nearby");
        s = until("screen", "RECEIVED · 1 / 1 · local");
        has(s, "player=" + STEVE, "Steve broke", "box=-32,32,-32,32,96,32");
        // The player search returns only the focused actor's row.
        assertFalse(s.contains("Alex"), s);
        run("key F8");
    }

    @Test
    void hudOverlays() {
        nearby(EVENTS);
        run("click Map");
        run("click World:off");
        run("click Near");
        run("click Received evidence");
        run("click Area");
        // Corners are set by targeting blocks 0,64,5 and 4,64,3, the two row locations, before the
        // area is confirmed.
        run("target 0 64 5");
        run("click First");
        until("screen", "First: [0, 64, 5]");
        until("screen", "widget \"Second\" active");
        run("target 4 64 3");
        run("click Second");
        until("screen", "Selection confirmed");
        run("click Rewind area");
        run("click Preview changes");
        // The preview spans 2 blocks, and nothing has been applied or skipped yet.
        has(until("hud", "PREVIEW  /  "), " / 2 blocks", "Applied 0  |  Skipped 0", "F8 controls  |  ");
        run("click Overlay: off");
        run("key ESC");
        String h = until("hud", "SELECTED AREA / F8 > Area / server-confirmed corners");
        has(h, "HISTORICAL PREVIEW  |  F8: controls", " target markers / ", "RECEIVED ACTIVITY  /  local snapshot",
                " nearby markers / 2 received rows only", "LOGGED LOCATION  |  srv-a");
        run("key F8");
        until("screen", "DockedInspectorScreen");
        expand();
        run("click Settings");
        run("click Pinned in-world evidence summary: off");
        until("screen", "Pinned in-world evidence summary: on");
        run("key F8");
        // With the pinned summary on, the HUD shows the focused row and its location 0, 64, 5.
        has(until("hud", "Steve broke minecraft:stone"), "0, 64, 5  |  ");
        ar("L / AR LENS");
        run("click X");
        h = until("hud", "HOLOGRAM LENS / RECEIVED ACTIVITY");
        has(h, "All actors / All actions / All received");
        // Once the lens is closed with X, the HUD shows the hologram lens summary instead of the
        // pinned location lines.
        assertFalse(h.contains("LOGGED LOCATION") || h.contains("Steve broke"), h);
    }

    @Test
    void worldRendering() {
        nearby(WORLD);
        run("click Rollback");
        run("click Preview rollback");
        // The rollback preview prepares both received blocks before historical mode is opened.
        until("screen", "2 blocks ready for review");
        run("key ESC");
        ar("L / AR LENS");
        run("click Historical");
        until("screen", "Historical preview · ready · 2 received steps");
        // Row markers are the block grown by 0.012 on each side. Block 0,64,5 gives
        // -0.012,63.988,4.988 to 1.012,65.012,6.012.
        world("box -8,56,-8 9,73,9 rgba 0.3,0.91,0.85", "box 8.28,72.28,8.28 8.72,72.72,8.72 rgba 1,0.78,0.35",
                "box -0.012,63.988,4.988 1.012,65.012,6.012 rgba 0.5,0.65,1", "box 3.988,63.988,2.988 5.012,65.012,4.012 rgba 0.5,0.65,1",
                "ghost block minecraft:block/stone at 0,64,5");
        ar("L / AR LENS");
        run("click Activity");
        run("click >");
        run("click >");
        until("screen", "Alex placed minecraft:oak_stairs");
        // The focused w2 is drawn grown by 0.02 and in a new colour. Labels sit at the block
        // centre raised 1.6, so block 0,64,5 gives a label at 0.5,65.6,5.5.
        String w = world("box 3.98,63.98,2.98 5.02,65.02,4.02 rgba 1,0.84,0.45", "box -0.012,63.988,4.988 1.012,65.012,6.012 rgba 0.35,0.87,1",
                "ghost block minecraft:block/stone at 0,64,5", "label Steve / broke [completed] at 0.5,65.6,5.5", "label Alex / placed [completed]");
        assertFalse(w.contains("ghost block minecraft:block/oak_stairs"), w);
        // The HUD states why the focused stairs row shows a generic marker.
        has(run("hud"), "Generic marker / Capture omits installed state", "Pinned location");
    }

    @Test
    void statusAndCoverage() {
        Console.dock(SIGNALS);
        // A 600-high window gives the Signals panels room; finally restores the dock size even if
        // an assertion fails.
        run("size 427 600");
        try {
            expand();
            run("click Signals");
            String s = until("screen", "SERVER STATUS");
            // Before Status or Coverage is requested, the panels only explain what each one reads.
            has(s, "Use Status to read storage and capture health.", "Coverage has not been requested. Missing coverage is different");
            run("click Status");
            s = until("screen", "Storage online; 11 events");
            // Status reports the eleven stored events, their servers, the action outcome and the
            // transport.
            has(s, "servers srv-0, srv-1", "SERVER ACTION OUTCOME / READY", "TRANSPORT");
            run("click Coverage");
            s = until("screen", "Coverage read from 11 stored events.");
            has(s, "Coverage read from 11 stored events.", "hooks", "block.break");
            assertFalse(s.contains("Coverage has not been requested"), s);
        } finally {
            run("key F8");
            run("size 427 240");
        }
    }

    @Test
    void serverInventoryAndAggregates() {
        Console.dock(SIGNALS);
        run("size 427 600");
        try {
            expand();
            run("click Signals");
            // Before any search, Aggregate and both paging buttons are inactive.
            has(until("screen", "widget \"Aggregate\" inactive"), "widget \"Previous\" inactive", "widget \"Next\" inactive");
            // Pressing F8 twice closes the screen and reopens the dock.
            run("key F8");
            run("key F8");
            until("screen", "DockedInspectorScreen");
            run("click Nearby");
            // Nearby receives 10 of the 11 stored rows, and Aggregate then becomes active.
            until("screen", "RECEIVED · 10 / 11");
            expand();
            run("click Signals");
            until("screen", "widget \"Aggregate\" active");
            run("click Servers");
            // The inventory dialog shows the request size before sending: 34 of 220 UTF-16 units.
            has(until("screen", "Read authorized server inventory"), "Request size: 34 / 220 UTF-16 units.");
            run("click Continue");
            String s = until("screen", "Page 1 / 2 · 11 authorized servers");
            has(s, "SERVERS / server_id", "server_id=srv-0 · count=1", "widget \"Previous\" inactive", "widget \"Next\" active");
            run("click Next");
            has(until("screen", "Page 2 / 2 · 11 authorized servers"), "server_id=srv-9", "widget \"Next\" inactive");
            // Clicks four field labels in turn, after which the aggregate dialog groups by
            // object_id.
            for (int i = 0; i < 4; i++) run("click " + new String[]{"action", "actor_id", "server_id", "namespace"}[i]);
            run("click Aggregate");
            until("screen", "Aggregate by object_id");
            run("click Continue");
            s = until("screen", "Page 1 / 2 · 11 groups over 11 rows");
            has(s, "AGGREGATE / object_id", "value=minecraft:o0 · count=1");
            run("click Next");
            until("screen", "Page 2 / 2 · 11 groups over 11 rows");
            run("click Previous");
            // Previous returns to the first page of groups.
            until("screen", "Page 1 / 2 · 11 groups over 11 rows");
        } finally {
            run("key F8");
            run("size 427 240");
        }
    }
}
