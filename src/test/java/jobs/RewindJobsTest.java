/*
 * Exercises area selection, duration-based previews, plan review, confirmed application, job
 * control and evidence teleport on the companion screens. Each step sends console commands and
 * waits for text in the screen dump. The EVENTS fixture pairs logged block changes with a
 * "current" map of present block states, so the preview can show differences against the world.
 * The helpers build on each other: area selects the 0,64,0..3,65,3 box, plan previews it and
 * returns once Review & apply is enabled, and apply types the confirmation and submits.
 */
package jobs;

import static jobs.Console.has;
import static jobs.Console.run;
import static jobs.Console.until;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RewindJobsTest {
    // Inside the box 0,64,0..3,65,3: five positions (the chest is skipped, 2,64,2 is stone now); 6,64,6 lies outside it.
    static final String EVENTS = "{\"current\":{\"2,64,2\":\"minecraft:stone\"},\"events\":["
            + ev("e1", "20m", "Steve", "block.break", "stone", 1, 64, 1, "minecraft:stone", "minecraft:air", "") + ","
            + ev("e2", "10m", "Steve", "block.place", "dirt", 1, 64, 1, "minecraft:air", "minecraft:dirt", "") + ","
            + ev("e3", "30m", "Alex", "block.place", "oak_planks", 2, 64, 2, "minecraft:grass_block snowy=false", "minecraft:oak_planks", "") + ","
            + ev("e4", "40m", "Alex", "block.break", "oak_log", 0, 65, 1, "minecraft:oak_log axis=y", "minecraft:air", "") + ","
            + ev("e5", "15m", "Steve", "block.place", "oak_stairs", 3, 64, 0, "minecraft:air", "minecraft:oak_stairs facing=east half=bottom", "") + ","
            + ev("e6", "50m", "Alex", "block.break", "chest", 2, 65, 3, "minecraft:chest facing=north", "minecraft:air", ",\"block_entity\":\"27 slots captured, 2 occupied\"") + ","
            + ev("e7", "5m", "Alex", "block.break", "stone", 6, 64, 6, "minecraft:stone", "minecraft:air", "") + "]}";

    /**
     * Builds one completed player event in the overworld as JSON, with the object prefixed by
     * "minecraft:". The extra text is pasted raw inside metadata after location_kind, so it must
     * be empty or start with a comma, as the chest row's block_entity entry does.
     */
    static String ev(String id, String ago, String actor, String action, String object, int x, int y, int z, String before, String after, String extra) {
        return "{\"event_id\":\"" + id + "\",\"ago\":\"" + ago + "\",\"actor_name\":\"" + actor + "\",\"actor_kind\":\"player\",\"action\":\"" + action
                + "\",\"outcome\":\"completed\",\"object_id\":\"minecraft:" + object + "\",\"dimension\":\"minecraft:overworld\",\"x\":" + x + ",\"y\":" + y + ",\"z\":" + z
                + ",\"metadata\":{\"before\":\"" + before + "\",\"after\":\"" + after + "\",\"location_kind\":\"block\"" + extra + "}}";
    }


    /** Large window, dock, Area, both corners of the box 0,64,0..3,65,3. */
    static void area() {
        run("size 854 480");
        Console.dock(EVENTS);
        run("click Area");
        until("screen", "AREA SELECTION");
        corner("First", "0 64 0", "First: [0, 64, 0]");
        // The box spans x 0–3, y 64–65 and z 0–3, which is 4 × 2 × 4 = 32 positions, the count the
        // summary shows.
        corner("Second", "3 65 3", "inclusive / 32 blocks");
    }

    /**
     * Aims the crosshair at the position and presses the corner button. It then waits for the
     * expected summary and also for the button to report active before returning.
     */
    static void corner(String button, String target, String shown) {
        run("target " + target);
        run("click " + button);
        until("screen", shown);
        until("screen", "widget \"" + button + "\" active");
    }

    /** Previews the selected area for 24h; the workspace loads the review by itself. */
    static String plan() {
        area();
        run("click Rewind area");
        run("click Preview changes");
        until("screen", "RESTORE · 2 logged change(s) by Steve");
        // Returns the screen at the point where Review & apply is enabled, so apply can click it
        // right away.
        return until("screen", "widget \"Review & apply\" active");
    }

    /**
     * Expects to start on a previewed plan, as plan leaves it, and confirms with the uppercase
     * word.
     */
    static void apply() {
        run("click Review & apply");
        run("type APPLY");
        run("click Apply exact plan");
    }

    @Test
    void selectsCornersClearsAndSearchesTheArea() {
        run("size 854 480");
        Console.dock(EVENTS);
        run("click Area");
        // Before any corner is set, Search area is disabled and a hint asks for both corners.
        has(until("screen", "AREA SELECTION"), "First: unset / second: unset", "Select both corners in this dimension first.", "widget \"Search area\" inactive");
        corner("First", "0 64 0", "First: [0, 64, 0] / second: unset");
        // Clear resets both corners and leaves the First button usable for a new selection.
        run("click Clear");
        until("screen", "First: unset / second: unset");
        until("screen", "widget \"First\" active");
        corner("First", "0 64 0", "First: [0, 64, 0]");
        corner("Second", "3 65 3", "[0, 64, 0] → [3, 65, 3] inclusive / 32 blocks");
        run("click Wand");
        has(until("screen", "widget \"Wand: on\""), "Wand on: left-click sets the first corner");
        run("click Search area");
        // The box holds e1 to e6, six events; e7 at 6,64,6 lies outside. The search carries the
        // box and both block actions.
        has(until("screen", "6 / 6 received"), "screen CompanionScreen", "box=0,64,0,3,65,3 action=block.break,block.place");
    }

    @Test
    void previewsTheSelectedAreaForTheTypedDuration() {
        area();
        run("click Rewind area");
        has(until("screen", "REWIND SELECTED AREA"), "minecraft:overworld / [0, 64, 0] to [3, 65, 3]", "Preview only · block.break,block.place", "text=\"24h\" focused");
        // Three backspaces erase the prefilled "24h". A zero duration like "0m" is then refused
        // and keeps Preview changes disabled.
        for (int i = 0; i < 3; i++) run("key BACKSPACE");
        run("type 0m");
        has(until("screen", "How long: enter a duration such as 30m, 2h or 7d."), "widget \"Preview changes\" inactive");
        // Two backspaces remove "0m" before the valid "25m" is typed.
        run("key BACKSPACE");
        run("key BACKSPACE");
        run("type 25m");
        run("click Preview changes");
        // Within 25 minutes only e1 (20m), e2 (10m) and e5 (15m) count. They touch 1,64,1 and
        // 3,64,0, hence two blocks.
        has(until("screen", "HISTORICAL PREVIEW  /  READY"), "screen CompanionScreen", "Blocks 2  ·", "2 blocks ready for review");
    }

    @Test
    void rollbackFromANearbySearchMovesTheSelectionAndPreviews() {
        run("size 427 240");
        Console.dock(EVENTS);
        run("click Nearby");
        until("screen", "RECEIVED · 7 / 7");
        until("screen", "widget \"Rollback\" active");
        run("click Rollback");
        // Rollback starts from the default nearby box, −8..8 on x and z and 56..72 on y: 17 × 17 ×
        // 17 = 4913 blocks.
        has(until("screen", "LOGBOOK / PREVIEW ROLLBACK"), "[-8, 56, -8] → [8, 72, 8] inclusive · 4913 blocks", "Who: Everyone   Time: 24h");
        // While the player is in another dimension the preview is disabled. After returning, one
        // tick passes before clicking.
        run("dim minecraft:the_nether");
        has(until("screen", "Return to minecraft:overworld to preview."), "widget \"Preview rollback\" inactive");
        run("dim minecraft:overworld");
        run("tick 1");
        run("click Preview rollback");
        until("screen", "Moving the selection to this area (1 / 2)…");
        // The nearby box covers all six logged positions, including 6,64,6, and the selection
        // corners move to that box.
        has(until("screen", "HISTORICAL PREVIEW  /  READY"), "screen CompanionScreen", "Blocks 6  ·", "First: [-8, 56, -8] · second: [8, 72, 8]");
    }

    @Test
    void loadsAndReviewsThePreviewPlan() {
        run("size 854 480");
        Console.dock(EVENTS);
        run("click Expand");
        run("click Rewind");
        until("screen", "Select an area to begin");
        corner("First corner", "0 64 0", "First: [0, 64, 0]");
        corner("Second corner", "3 65 3", "[3, 65, 3] inclusive · 32 blocks");
        run("click Advanced preview");
        // The one overwrite difference is 2,64,2, whose current stone differs from the logged oak
        // planks.
        has(until("screen", "Preview ready — load review"), "widget \"Review & apply\" inactive", "Overwrite differences 1 · unsupported evidence 1");
        run("click Load review");
        until("screen", "#2  2, 64, 2");
        String out = until("screen", "widget \"Review & apply\" active");
        has(out, "#1  1, 64, 1  ·  2 logged actions", "HISTORICAL TARGET", "LATEST LOGGED", "CURRENT INSPECTED",
                "minecraft:grass_block snowy=false", "minecraft:oak_planks", "minecraft:stone", "minecraft:oak_stairs facing=east half=bottom");
        // In row #2 the latest logged state (oak planks) must come before the current inspected
        // state (stone), which pins the column order.
        assertTrue(out.indexOf("minecraft:oak_planks") < out.indexOf("minecraft:stone\n", out.indexOf("#2 ")), out);
        // This fixed point opens the review of position 2, 64, 2, as the next wait confirms.
        run("click 400 285");
        has(until("screen", "Historical position review"), "Position: 2, 64, 2", "LATEST SELECTED LOGGED STATE\ntext", "minecraft:oak_planks",
                "CURRENT INSPECTED STATE", "will be overwritten", "Plan: plan-");
    }

    @Test
    void appliesTheReviewedPlanOnce() {
        plan();
        run("click Review & apply");
        has(until("screen", "Apply historical block restoration"), "5 positions; 1 overwrite differences", "Exact plan: plan-");
        // Lowercase "apply" is rejected, because the confirmation must match APPLY exactly.
        run("type apply");
        run("click Apply exact plan");
        has(until("screen", "Type APPLY to confirm."), "screen CompanionDialog");
        run("click Type APPLY");
        // Five backspaces clear the rejected five-letter word.
        for (int i = 0; i < 5; i++) run("key BACKSPACE");
        run("type APPLY");
        run("click Apply exact plan");
        run("tick 1");
        // One tick after applying, the workspace is back on the preview with Review & apply
        // disabled, so the same plan is not offered again.
        has(run("screen"), "screen CompanionScreen", "HISTORICAL PREVIEW  /  READY", "widget \"Review & apply\" inactive");
        run("click 774 433");
        assertTrue(run("screen").startsWith("screen CompanionScreen"));
        String out = until("screen", "BLOCK RESTORATION  /  COMPLETE");
        // Of the five positions, four are applied and one is skipped, and no "applied once" text
        // may appear.
        has(out, "Applied 4  ·  Skipped 1", "Restoration complete: 4 applied, 1 skipped.");
        assertFalse(out.contains("applied once"), out);
    }

    @Test
    void pausesResumesAndCancelsTheRestoration() {
        plan();
        apply();
        until("screen", "BLOCK RESTORATION  /  RUNNING");
        run("click Pause");
        // Pause stops after some progress and swaps which of Pause and Resume is enabled.
        has(until("screen", "/  PAUSED"), "Paused after", "widget \"Resume\" active", "widget \"Pause\" inactive");
        run("click Resume");
        until("screen", "/  RUNNING");
        run("click Status");
        until("screen", "Server phase: running");
        run("click Cancel job");
        // The first Cancel job only opens a confirmation, which warns that applied changes stay;
        // the second click cancels.
        has(until("screen", "Cancel restoration"), "Already applied changes remain");
        run("click Cancel job");
        has(until("screen", "/  CANCELLED"), "Cancelled while running after");
        // Once the job is cancelled, further Cancel job clicks end in the "nothing to cancel"
        // message.
        run("click Cancel job");
        run("click Cancel job");
        until("screen", "No rewind job to cancel.");
    }

    @Test
    void teleportsToReviewedEvidence() {
        run("size 427 240");
        Console.dock(EVENTS);
        run("click Nearby");
        until("screen", "Alex broke");
        run("click 300 150");
        run("click Info");
        run("click Teleport");
        has(until("screen", "LOGBOOK / TRAVEL REVIEW"), "PROPOSED LANDING / awaiting server", "widget \"Teleport me\" inactive");
        // The landing is one block above the recorded break at 6,64,6.
        has(until("screen", "LANDING / 6, 65, 6"), "Review expires in", "Landing above the recorded block");
        run("click Teleport me");
        has(until("screen", "Teleported to minecraft:overworld 6.0 65.0 6.0."), "Travel submitted / server result below", "widget \"Teleport me\" inactive");
        // After travel, a further click and three ticks must not report the review as already
        // used.
        run("click 339 206");
        run("tick 3");
        assertFalse(run("screen").contains("already used"));
        run("key ESC");
        // Twenty ticks pass before the next search, the same wait the search tests use to clear
        // the rate limit.
        run("tick 20");
        run("click Near");
        run("click Nearby");
        // The new 8-block search centres on the landing at 6,65,6: 6−8 = −2, 65−8 = 57, 6+8 = 14
        // and 65+8 = 73.
        until("screen", "box=-2,57,-2,14,73,14");
    }
}
