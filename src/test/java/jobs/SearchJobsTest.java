/*
 * Covers evidence searches from the dock and the workspace: radius and time buttons, refined and
 * advanced filters with validation, paging, cancellation, actor summaries and searches taken from
 * a selected event. Each test docks with its own JSON fixture built by ev and data. Fixture
 * coordinates and ages decide which rows each box and time window keeps. Between searches the
 * tests advance ticks, because a search sent too soon gets a "Wait a moment" message.
 */
package jobs;

import static jobs.Console.has;
import static jobs.Console.run;
import static jobs.Console.show;
import static jobs.Console.until;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SearchJobsTest {
    /**
     * The actor id is this prefix plus the length of the actor's name, so it ends in 5 for Steve
     * and 4 for Alex, matching the player= filters checked later.
     */
    static final String UUID = "00000000-0000-4000-8000-00000000000";

    /**
     * Every row sits at y 64 in the overworld. A null actor leaves out the name, id and kind
     * fields, and the client shows such rows as an unknown actor.
     */
    static String ev(String id, String ago, String actor, String action, String object, int x, int z) {
        return "{\"event_id\":\"" + id + "\",\"ago\":\"" + ago + "\"," + (actor == null ? "" : "\"actor_name\":\"" + actor
                + "\",\"actor_id\":\"" + UUID + actor.length() + "\",\"actor_kind\":\"player\",") + "\"action\":\"" + action
                + "\",\"outcome\":\"completed\",\"object_id\":\"minecraft:" + object + "\",\"x\":" + x + ",\"y\":64,\"z\":" + z
                + ",\"dimension\":\"minecraft:overworld\"}";
    }

    /**
     * Joins the rows into a JSON array; with no rows it gives "[]".
     */
    static String data(String... rows) { return "[" + String.join(",", rows) + "]"; }

    /**
     * With the default 8 blocks and 24h, only n1 qualifies. n2 at 20,20 is outside the box and n3
     * is three days old.
     */
    static final String NEARBY = data(ev("n1", "5m", "Steve", "block.break", "stone", 2, 2),
            ev("n2", "10m", "Alex", "block.place", "tnt", 20, 20), ev("n3", "3d", "Steve", "block.break", "dirt", 1, 1));
    /**
     * The default 8-block search keeps r2 and r3. A 15-block search for Alex's placements keeps
     * only r1 at 12,12.
     */
    static final String SCOPE = data(ev("r1", "5m", "Alex", "block.place", "tnt", 12, 12),
            ev("r2", "6m", "Alex", "block.break", "stone", 1, 1), ev("r3", "7m", "Steve", "block.place", "tnt", 2, 2));
    /**
     * since=2h with object tnt leaves only f1, because f2 is stone and f3 is five hours old.
     */
    static final String FILTERS = data(ev("f1", "30m", "Steve", "block.place", "tnt", 1, 1),
            ev("f2", "30m", "Steve", "block.break", "stone", 1, 1), ev("f3", "5h", "Steve", "block.place", "tnt", 1, 1));
    /**
     * Three fire changes with no actor make up the unknown-actor row with 3 logs in the Who
     * summary.
     */
    static final String ACTORS = data(ev("w1", "1m", "Alex", "block.place", "tnt", 1, 1),
            ev("w2", "2m", null, "fire.change", "fire", 1, 2), ev("w3", "3m", null, "fire.change", "fire", 1, 3),
            ev("w4", "4m", null, "fire.change", "fire", 1, 4), ev("w5", "5m", "Steve", "block.break", "stone", 2, 2),
            ev("w6", "6m", "Steve", "block.break", "dirt", 3, 3));
    /**
     * The single-block box at 2,64,2 holds b1 and b2, while b3 at 3,64,2 falls out.
     */
    static final String AREA = data(ev("b1", "3m", "Steve", "block.place", "tnt", 2, 2),
            ev("b2", "5m", "Steve", "block.break", "stone", 2, 2), ev("b3", "4m", "Alex", "block.break", "stone", 3, 2));
    static final String MANY;
    static {
        // Thirteen breaks at x −6 to 6, with Steve on even i. A 10-row page leaves 3 rows for page
        // 2.
        String[] rows = new String[13];
        for (int i = 0; i < rows.length; i++) rows[i] = ev("p" + i, (i + 1) + "m", i % 2 == 0 ? "Steve" : "Alex", "block.break", "stone", i - 6, 0);
        MANY = data(rows);
    }



    /**
     * Clicks, then advances one tick before the next command.
     */
    static void tap(String target) {
        run("click " + target);
        run("tick 1");
    }

    /**
     * Three backspaces clear a three-character value such as the default "24h" before the
     * replacement is typed.
     */
    static void replace(String text) {
        for (int i = 0; i < 3; i++) run("key BACKSPACE");
        run("type " + text);
    }

    @Test
    void nearbySearchUsesRadiusAndTime() {
        has(Console.dock(NEARBY), "Arrive at the affected area.", "widget \"8 blocks\"", "widget \"24h\"");
        run("click Nearby");
        has(until("screen", "RECEIVED · 1 / 1 · local"), "Steve broke", "Filters: since=24h dimension=minecraft:overworld box=-8,56,-8,8,72,8");
        // Each click steps a button to its next value: 8 → 16 → 32 blocks and 24h → 7d.
        run("click 8 blocks");
        run("click 16 blocks");
        run("click 24h");
        run("click Nearby");
        // The immediate repeat is turned away by the rate limit; twenty ticks later the search
        // goes through.
        has(show(), "Wait a moment before another", "widget \"32 blocks\"", "widget \"7d\"");
        run("tick 20");
        run("click Nearby");
        // A 32-block box, −32..32 on x and z and 32..96 on y, reaches n2, and 7d reaches n3.
        has(until("screen", "RECEIVED · 3 / 3 · local"), "since=7d", "box=-32,32,-32,32,96,32");
    }

    @Test
    void refineSearchScope() {
        Console.dock(SCOPE);
        run("click Refine…");
        has(until("screen", "LOGBOOK / SEARCH ACTIVITY"), "widget \"Search activity\" active");
        run("click Selection");
        // Selection scope needs an Area selection first, so Search activity turns inactive.
        has(show(), "Use Area to select two corners first.", "widget \"Search activity\" inactive");
        run("click Nearby 15");
        run("click Player name");
        run("type Alex");
        run("click Placed");
        run("click Search activity");
        String s = until("screen", "RECEIVED   1 / 1 received");
        // A 15-block radius around y 64 gives 49..79.
        has(s, "screen CompanionScreen", "Filters: since=24h player=Alex action=block.place dimension=minecraft:overworld box=-15,49,-15,15,79,15",
                "Alex · placed", "minecraft:tnt", "widget \"Local\" active");
        // After twelve ticks the dock's Search is enabled again.
        run("tick 12");
        has(show(), "widget \"Search\" active");
    }

    @Test
    void advancedFiltersShowErrorsAndMeaning() {
        Console.dock(FILTERS);
        run("click Refine…");
        run("click Advanced");
        has(until("screen", "Investigation filters"), "since=24h means the 24 hours before the server starts the search.",
                "Editing scope takes effect on the next search.", "widget \"Scope: local\"");
        replace("5x");
        // replace turns "24h" into "5x", which raises a field error; the two backspaces below
        // remove it.
        has(show(), "text 16,105 Relative time: a number", "Relative time is a number and a unit: 30m, 2h, 7d.");
        run("key BACKSPACE");
        run("key BACKSPACE");
        run("type 2h");
        String s = show();
        has(s, "since=2h means the 2 hours before the server starts the search.");
        // The valid "2h" removes the field error.
        assertTrue(!s.contains("Relative time: a number"), s);
        run("click Action & object");
        run("click Blocks");
        run("click Exact object ID");
        run("type tnt");
        // Blocks fills the action field with both block actions.
        has(show(), "text=\"block.break,block.place\"", "text=\"tnt\"");
        run("click Use filters");
        has(until("screen", "LOGBOOK / SEARCH ACTIVITY"), "widget \"Advanced *\"", "text=\"2h\"");
        run("click Search activity");
        has(until("screen", "RECEIVED   1 / 1 received"), "since=2h action=block.break,block.place object=tnt", "minecraft:tnt");
    }

    @Test
    void workspaceSearchFromExpand() {
        Console.dock(SCOPE);
        run("click Nearby");
        until("screen", "RECEIVED · 2 / 2");
        run("click Expand");
        has(until("screen", "RECEIVED   2 / 2 received"), "screen CompanionScreen", "Source: local | Page 1 / 1");
        run("click Player UUID");
        run("type Alex");
        run("click Relative time");
        replace("5x");
        // While the time is invalid, Search is disabled as well.
        has(show(), "text 12,89 Relative time: a number", "widget \"Search\" inactive");
        run("key BACKSPACE");
        run("key BACKSPACE");
        run("type 7d");
        // The wait lets the earlier search's rate limit pass before the next one.
        run("tick 12");
        run("click Search");
        has(until("screen", "RECEIVED   1 / 1 received"), "player=Alex", "Alex · broke", "since=7d means the 7 days");
        run("key CTRL+ENTER");
        // Ctrl+Enter resubmits at once and hits the rate limit.
        has(show(), "Wait a moment before submitting the next search.");
    }

    @Test
    void pageThroughServerResults() {
        Console.dock(MANY);
        run("click Nearby");
        // The first page holds 10 of 13 rows, so only ">" is enabled.
        has(until("screen", "RECEIVED · 10 / 13 · local"), "widget \"<\" inactive", "widget \">\" active");
        run("click >");
        // Page 2 holds the remaining three rows, among them 4, 64, 0.
        has(until("screen", "RECEIVED · 3 / 13 · local"), "widget \"<\" active", "widget \">\" inactive", "4, 64, 0");
        run("click <");
        until("screen", "RECEIVED · 10 / 13 · local");
        run("click Expand");
        // Expand carries over the same results and page count.
        has(until("screen", "Page 1 / 2"), "RECEIVED   10 / 13 received");
        run("click >");
        has(until("screen", "RECEIVED   3 / 13 received"), "Page 2 / 2", "widget \">\" inactive");
    }

    @Test
    void cancelTheInvestigation() {
        has(Console.dock(NEARBY), "widget \"Stop\" inactive");
        run("click Nearby");
        until("screen", "RECEIVED · 1 / 1");
        run("click Stop");
        has(until("screen", "Cancel investigation"), "screen CompanionDialog", "widget \"Cancel search\" active");
        // Back leaves the search running, so Stop stays enabled.
        run("click Back");
        has(until("screen", "RECEIVED · 1 / 1"), "widget \"Stop\" active");
        run("click Stop");
        run("click Cancel search");
        // Confirming cancels session s1 and releases its rows, so the counts drop to 0 / 0.
        has(until("screen", "CANCELLED · 0 / 0"), "Session s1 cancelled; its rows are released.", "widget \"Stop\" inactive");
        run("tick 20");
        run("click Nearby");
        until("screen", "RECEIVED · 1 / 1");
        run("click Expand");
        until("screen", "RECEIVED   1 / 1 received");
        // In the workspace, Ctrl+Backspace opens the same cancel dialog for the next session, s2.
        run("key CTRL+BACKSPACE");
        run("click Cancel search");
        has(until("screen", "Session s2 cancelled"), "screen CompanionScreen", "CANCELLED");
    }

    @Test
    void actorSummaryAndSameActor() {
        Console.dock(ACTORS);
        run("click Who");
        // Who before any search only asks for one.
        has(until("screen", "WHO APPEARS HERE"), "Search Nearby first. Actor");
        run("click Near");
        run("click Nearby");
        until("screen", "RECEIVED · 6 / 6");
        run("click Who");
        has(until("screen", "RECEIVED · 3 actors"), "text 226,103 Unknown actor", "text 361,103 3 logs", "text 226,145 Steve");
        run("tick 20");
        // Choosing the unknown-actor row and then Near cannot filter by an id, so the six results
        // stay.
        run("click 300 110");
        run("click Near");
        has(show(), "This actor has no stored ide", "RECEIVED · 6 / 6");
        run("click Who");
        run("click 300 150");
        // Choosing Steve searches by his id, which ends in 5, and keeps w5 and w6.
        has(until("screen", "RECEIVED · 2 / 2 · local"), "player=" + UUID + "5", "Steve broke");
        // Docking again starts from fresh results.
        Console.dock(ACTORS);
        run("click Nearby");
        has(until("screen", "RECEIVED · 6 / 6"), "Alex placed");
        tap("300 150");
        tap("Detail");
        run("click Same actor");
        // Same actor keeps the 8-block box and filters to Alex's id, which ends in 4, leaving w1.
        has(until("screen", "RECEIVED · 1 / 1"), "box=-8,56,-8,8,72,8 player=" + UUID + "4", "Alex placed");
    }

    @Test
    void thisAreaSearchFromDetail() {
        Console.dock(AREA);
        run("click Nearby");
        until("screen", "RECEIVED · 3 / 3");
        run("click Info");
        // Without a selected event, This area stays disabled.
        has(show(), "Select an event in Evidence to", "widget \"This area\" inactive");
        run("click Near");
        tap("300 150");
        run("click Detail");
        has(show(), "widget \"This area\" active");
        run("click This area");
        // This area searches the single block of the selected event.
        has(until("screen", "RECEIVED · 2 / 2"), "dimension=minecraft:overworld box=2,64,2,2,64,2", "Steve placed");
    }
}
