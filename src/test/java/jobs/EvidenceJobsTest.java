/*
 * Drives the evidence dock and the expanded workspace through typed Console commands, checking the
 * text of the drawn screen, world, HUD and clipboard. Each test joins a server whose evidence is
 * the two JSON rows in EVENTS, and most then run a Nearby search until both rows are received. The
 * helpers build on one another: dock sizes the window and joins, nearby adds the search, workspace
 * expands to 700x400. Clicks name a widget by its label or give screen coordinates. Results appear
 * on later ticks, so the tests wait with until rather than reading the screen once.
 */
package jobs;

import static jobs.Console.has;
import static jobs.Console.run;
import static jobs.Console.show;
import static jobs.Console.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class EvidenceJobsTest {
    /** The host's run directory, so a test can lay local files where the mod reads them. */
    static final Path RUN = Path.of(System.getProperty("java.io.tmpdir"), "logbook-evidence-" + ProcessHandle.current().pid());

    static { System.setProperty("logbook.rundir", RUN.toString()); }

    /**
     * Two rows on server s1: ev-a breaks stone at 2,64,0 ten minutes ago, and ev-b places tnt at
     * -3,64,3 twenty minutes ago. Each carries before and after block states in its metadata.
     */
    static final String EVENTS = "[{\"event_id\":\"ev-a\",\"ago\":\"10m\",\"actor_name\":\"Steve\",\"actor_kind\":\"player\",\"action\":\"block.break\","
            + "\"outcome\":\"completed\",\"object_id\":\"minecraft:stone\",\"dimension\":\"minecraft:overworld\",\"x\":2,\"y\":64,\"z\":0,\"server_id\":\"s1\","
            + "\"metadata\":{\"before\":\"minecraft:stone\",\"after\":\"minecraft:air\"}},"
            + "{\"event_id\":\"ev-b\",\"ago\":\"20m\",\"actor_name\":\"Alex\",\"actor_kind\":\"player\",\"action\":\"block.place\",\"outcome\":\"completed\","
            + "\"object_id\":\"minecraft:tnt\",\"dimension\":\"minecraft:overworld\",\"x\":-3,\"y\":64,\"z\":3,\"server_id\":\"s1\","
            + "\"metadata\":{\"before\":\"minecraft:air\",\"after\":\"minecraft:tnt\"}}]";

    static String dock() {
        // The host is booted once and keeps the previous test's window size, so each dock start
        // resets it to 427x240.
        run("size 427 240");
        return Console.dock(EVENTS);
    }

    /** The dock after a Nearby search that received both rows. */
    static String nearby() {
        dock();
        run("click Nearby");
        // The dock writes its count with a middle dot and the workspace with three spaces, so each
        // wait must match the spacing of its own layout.
        return until("screen", "RECEIVED · 2 / 2");
    }

    /** The workspace (700x400) expanded from the dock after a Nearby search. */
    static String workspace() {
        nearby();
        run("click Expand");
        // Expand is clicked at dock size, and only then is the window enlarged for the workspace
        // layout.
        run("size 700 400");
        return until("screen", "RECEIVED   2 / 2");
    }

    /** The screen as drawn after the last action took effect. */

    static String action(String item) {
        // Returns the answer to the item click itself, not a redrawn frame; callers use show when
        // they need the effect.
        run("click Actions");
        return run("click " + item);
    }


    @Test
    void browseSelectsAndFocusesEvidence() {
        nearby();
        // In the dock, point 300 150 lands on the first row and selects ev-a; DOWN then moves the
        // selection to ev-b.
        run("click 300 150");
        has(show(), "\"Steve, block.break, completed. Enter opens detail.\"");
        run("key DOWN");
        has(show(), "\"Alex, block.place, completed. Enter opens detail.\"");
        run("click Expand");
        run("size 700 400");
        until("screen", "RECEIVED   2 / 2");
        // In the workspace, y=240 picks the second row (ev-b) and y=195 the first (ev-a), as the
        // checks that follow show.
        run("click 100 240");
        has(show(), "INCIDENT DETAILS", "placed minecraft:tnt");
        run("key UP");
        has(show(), "broke minecraft:stone");
        // With the screen closed, ev-a's location stays outlined in the world: block 2,64,0 grown
        // by 0.02 on each side gives a box starting at 1.98,63.98,-0.02.
        run("key ESC");
        has(until("world", "box"), "box 1.98,63.98,-0.02");
        // F8 reopens the dock with ev-a still selected.
        run("key F8");
        has(until("screen", "Steve, block.break"), "\"Steve, block.break, completed. Enter opens detail.\"");
        run("click Expand");
        until("screen", "RECEIVED   2 / 2");
        run("click 100 195");
        has(show(), "broke minecraft:stone");
        // Search returns to the results pane, which still holds both rows.
        run("click Search");
        has(until("screen", "Select a row. Enter requests full"), "RECEIVED   2 / 2");
    }

    @Test
    void detailInDockAndWorkspace() {
        dock();
        run("click Info");
        // Info with nothing selected shows only a prompt; Near goes back to the list.
        has(show(), "Select an event in Evidence to");
        run("click Near");
        run("click Nearby");
        until("screen", "RECEIVED · 2 / 2");
        run("click 300 150");
        run("click Info");
        has(show(), "INCIDENT DETAILS", "broke minecraft:stone");
        run("click Technical");
        has(show(), "IDENTITY", "ev-a");
        run("click Summary");
        has(show(), "INCIDENT DETAILS");
        run("click Expand");
        run("size 700 400");
        until("screen", "RECEIVED   2 / 2");
        run("click 100 240");
        // Enter requests full detail for ev-b. The confirmation is awaited on the Signals view
        // before switching back to Evidence.
        run("key ENTER");
        run("click Signals");
        until("screen", "Detail received.");
        run("click Evidence");
        has(show(), "INCIDENT DETAILS", "placed minecraft:tnt", "-3, 64, 3");
        action("Show technical details");
        has(show(), "IDENTITY", "ev-b");
        action("Show incident summary");
        has(show(), "INCIDENT DETAILS");
    }

    @Test
    void copyEvidenceToClipboard() {
        nearby();
        run("click Info");
        // With no row selected, Copy ID is drawn inactive.
        has(show(), "widget \"Copy ID\" inactive");
        run("click Near");
        run("click 300 150");
        run("click Info");
        run("click Copy ID");
        assertEquals("ev-a", run("clipboard"));
        run("click Near");
        has(show(), "Event ID copied locally.");
        run("click Info");
        run("click Location");
        // Location copies "x, y, z · dimension" for the selected row.
        assertEquals("2, 64, 0 · minecraft:overworld", run("clipboard"));
        run("click Near");
        has(show(), "Coordinates copied;");
        run("click Expand");
        run("size 700 400");
        until("screen", "RECEIVED   2 / 2");
        run("click 100 240");
        action("Copy event ID");
        assertEquals("ev-b", run("clipboard"));
        has(show(), "Copied plain text locally.");
        action("Copy coordinates");
        assertTrue(run("clipboard").startsWith("-3, 64, 3"), run("clipboard"));
        action("Copy UTC time");
        // The copied UTC time must match the regex: a date, a T, then a Z, optionally followed by
        // more text.
        assertTrue(run("clipboard").matches("\\d{4}-\\d\\d-\\d\\dT.*Z.*"), run("clipboard"));
    }

    @Test
    void evidenceMapClickSelects() {
        dock();
        run("click Map");
        // Before any search, the map reports that it has no locations.
        has(show(), "EVIDENCE MAP", "No received locations");
        run("click Near");
        run("click Nearby");
        until("screen", "RECEIVED · 2 / 2");
        run("size 700 400");
        run("click Map");
        has(until("screen", "X/Z projection | 2 / 2 locations"), "EVIDENCE MAP", "minecraft:overworld");
        // Map point 600 195 selects ev-a; 502 254 marks the second location, #2, whose detail is
        // ev-b.
        run("click 600 195");
        run("click Detail");
        has(show(), "broke minecraft:stone");
        run("click Map");
        run("click 502 254");
        has(show(), "#2");
        run("click Detail");
        has(show(), "placed minecraft:tnt");
    }

    @Test
    void protectWithCaseId() {
        workspace();
        run("click 100 195");
        action("Protect with case ID");
        run("click Request protection");
        // Submitting without a case ID keeps the dialog open, still naming ev-a, and shows the
        // validation message.
        has(show(), "Protect evidence", "Event: ev-a", "A nonblank case ID is required.");
        run("click Case ID");
        run("type CASE-7");
        run("click Request protection");
        // Typed text goes into the Case ID field that was clicked; the hold confirmation echoes
        // both the event and the case.
        until("screen", "Event ev-a is held for case CASE-7.");
    }

    @Test
    void serverExport() throws Exception {
        dock();
        run("click Expand");
        run("size 700 400");
        until("screen", "READY TO SEARCH   0 / 0");
        run("click Actions");
        // Before any search the workspace holds 0 rows and Server export is inactive; it becomes
        // available only after Search activity receives rows.
        has(show(), "widget \"Server export\" inactive");
        run("click Back");
        run("click Search");
        run("click Search activity");
        until("screen", "RECEIVED   2 / 2");
        action("Server export");
        has(show(), "Export server snapshot");
        run("click Continue");
        // The export path is read from the status text, and the file must contain both event IDs.
        Matcher m = Pattern.compile("Exported 2 rows to (\\S+\\.ndjson)\\.").matcher(until("screen", "Exported 2 rows to "));
        assertTrue(m.find());
        has(Files.readString(Path.of(m.group(1))), "\"ev-a\"", "\"ev-b\"");
    }

    @Test
    void saveAndRunNamedQuery() {
        workspace();
        action("Save query by name");
        run("click Query name");
        run("type bad name");
        run("click Save query");
        // A name containing a space is rejected.
        has(show(), "Use 1–32 ASCII letters, digits, _ or -.");
        run("click Query name");
        // Five backspaces trim "bad name" to "bad", and typing "_01" then makes the valid name
        // bad_01.
        for (int i = 0; i < 5; i++) run("key BACKSPACE");
        run("type _01");
        run("click Save query");
        // The saved query shows the workspace's default since=24h, followed by dimension and box.
        until("screen", "Saved query bad_01: since=24h dimension=minecraft:overworld box=");
        run("click Cancel");
        run("click Cancel search");
        // Cancelling the search empties the results to 0/0, so the later 2/2 shows that the named
        // query itself ran.
        until("screen", "CANCELLED   0 / 0");
        action("Run named query");
        run("click Query name");
        run("type bad_01");
        run("click Run query");
        has(until("screen", "RECEIVED   2 / 2"), "Steve · broke", "Alex · placed");
    }

    @Test
    void localExportOfReceivedRows() throws Exception {
        workspace();
        action("Export received rows locally");
        has(show(), "Write a local NDJSON copy of 2 received records");
        run("click Write local file");
        // The saved path is taken from the screen's text line after the status appears.
        Matcher m = Pattern.compile("text \\d+,\\d+ (/\\S+\\.ndjson)").matcher(until("screen", "Local copy saved:"));
        assertTrue(m.find());
        Path file = Path.of(m.group(1));
        // The file is written under exports/test.server, matching the connection name that join
        // uses.
        assertTrue(file.toString().contains("/logbook-companion/exports/test.server/"), file.toString());
        var lines = Files.readAllLines(file);
        // Three lines: a header carrying "rows":2, then one line per row, with ev-a first.
        assertEquals(3, lines.size());
        has(lines.get(0), "\"rows\":2");
        has(lines.get(1), "\"ev-a\"");
        run("click Cancel");
        run("click Cancel search");
        until("screen", "CANCELLED   0 / 0");
        run("click Actions");
        // After cancelling, no rows are held, so local export becomes inactive.
        has(show(), "widget \"Export received rows locally\" inactive");
    }

    @Test
    void localBookmarks() throws Exception {
        workspace();
        action("Read local bookmarks");
        has(until("screen", "Local bookmarks"), "No local bookmarks.");
        run("click Done");
        run("click 100 240");
        action("Bookmark + local note");
        run("click Optional local note");
        // Typing 600 characters leaves exactly 512 in the field and shows no over-limit warning,
        // so input is capped rather than flagged.
        run("type " + "x".repeat(600));
        String dialog = show();
        has(dialog, "text=\"" + "x".repeat(512) + "\"");
        assertFalse(dialog.contains("x".repeat(513)) || dialog.contains("Keep notes within 512 characters."), dialog);
        run("click Back");
        action("Bookmark + local note");
        run("click Optional local note");
        run("type grief at spawn");
        run("click Save bookmark");
        until("screen", "Local bookmark saved. This is not a server evidence hold.");
        action("Read local bookmarks");
        // Each bookmark is listed under its connection and server_id, here "test.server / s1",
        // with its event and note.
        has(until("screen", "LOCAL BOOKMARKS"), "test.server / s1", "ev-b", "grief at spawn");
        run("click Done");
        StringBuilder many = new StringBuilder("[");
        for (int i = 0; i < 1100; i++) many.append(i == 0 ? "" : ",").append("{\"connection_identity\":\"test.server\",\"server_id\":\"s1\",\"event_id\":\"ev-").append(i).append("\",\"note\":\"n\"}");
        // Writes 1100 bookmarks straight into the run directory's bookmarks.json, the file the
        // bookmark reader lists from.
        Files.writeString(RUN.resolve("logbook-companion/bookmarks.json"), many.append("]"));
        action("Read local bookmarks");
        until("screen", "ev-0");
        run("scroll 100 100 -3000");
        // Scrolling far down must reach ev-1099, so the whole file is listed and not just a first
        // page.
        has(show(), "ev-1099");
    }

    @Test
    void preferencesAndPinnedHud() {
        workspace();
        run("click Settings");
        // All three preferences start off, and time is shown in UTC only.
        has(show(), "Pinned in-world evidence summary: off", "Historical overlay: off", "Time: UTC only");
        run("click Pinned in-world");
        run("click Historical overlay");
        run("click Time: UTC");
        run("click Cap:");
        has(show(), "Pinned in-world evidence summary: on", "Historical overlay: on", "Time: UTC + labelled local", "Cap: 32");
        // While the settings screen is open, the pinned summary is not drawn on the HUD; it
        // appears only after closing.
        assertFalse(run("hud").contains("LOGBOOK  |"));
        run("click Back");
        run("key ESC");
        // The pinned HUD reports the 2 received rows and the local source, alongside the
        // historical preview panel.
        has(until("hud", "LOGBOOK  |"), "LOGBOOK  |  2 received  |  local", "Local HUD / F8 opens inspector", "HISTORICAL PREVIEW");
    }
}
