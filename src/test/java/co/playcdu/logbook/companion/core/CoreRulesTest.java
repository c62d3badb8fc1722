/*
 * Checks the core's pure rules on hand-built maps: query term parsing and validation, scope
 * merging and area boxes, the fallbacks in evidence text, activity lens filtering and hotspots,
 * preview sampling and step classification, and the local store's export and bookmark files.
 */
package co.playcdu.logbook.companion.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreRulesTest {
    private static Map<String, Object> event(String id, String actor, String action, double x, double y, double z, long time, String kind) {
        // Map.of takes at most ten pairs, so object_id and metadata are added after it; the
        // HashMap copy lets tests change fields.
        Map<String, Object> e = new HashMap<>(Map.of("event_id", id, "actor_name", actor, "actor_kind", "player", "action", action,
                "outcome", "completed", "dimension", "minecraft:overworld", "x", x, "y", y, "z", z, "timestamp", time));
        e.put("object_id", "minecraft:stone");
        // Metadata is left out when kind is null, so these events have no recorded location kind.
        if (kind != null) e.put("metadata", Map.of("location_kind", kind));
        return e;
    }

    @Test
    void termsAndValidation() {
        // Leading spaces are skipped and a value keeps everything after the first '='. A token
        // with an empty key or no '=' is dropped, and a repeated key keeps its last value.
        assertEquals(Map.of("object", "a=b", "player", "Bob"), QueryValidator.terms("  object=a=b =x abc player=Al player=Bob"));
        assertTrue(QueryValidator.terms("").isEmpty());
        assertTrue(QueryValidator.errors("since=30m player=Steve action=block.break,block.place source=local dimension=minecraft:overworld box=-4,60,-4,4,70,4 limit=50", false).isEmpty());
        Map<String, String> bad = QueryValidator.errors("since=0h player=a-b box=1,2,3 limit=51 source=moon nope=1 stray", false);
        // The stray token gives a query error first, then the other errors follow in term order:
        // since=0h is rejected, the limit maximum is 50 so 51 fails, and the source and unknown
        // term fail too. A dimension error comes last because a box is present without a
        // dimension.
        assertEquals(List.of("query", "since", "player", "box", "limit", "source", "nope", "dimension"), List.copyOf(bad.keySet()));
        assertTrue(bad.get("since").startsWith("Relative time"));
        // A relative since can't be combined with a fixed after.
        assertTrue(QueryValidator.errors("since=2h after=2024-05-01", false).containsKey("after"));
        assertTrue(QueryValidator.errors("after=2024-05-02T00:00:00Z before=2024-05-01", false).containsKey("before"));
        // A time without seconds or zone and a bare date are both accepted.
        assertTrue(QueryValidator.errors("after=2024-05-01T10:00 before=2024-05-02", false).isEmpty());
        assertTrue(QueryValidator.errors("cluster=eu source=combined", false).containsKey("cluster"));
        // A box whose minimum exceeds its maximum on any axis is an error.
        assertTrue(QueryValidator.errors("box=3,0,0,2,0,0 dimension=minecraft:overworld", false).containsKey("box"));
        Map<String, String> rewind = QueryValidator.errors("player=Steve box=0,0,0,1,1,1", true);
        // In rewind mode a box term is not allowed, since the selection supplies the area, and
        // since is required.
        assertEquals(List.of("box", "since"), List.copyOf(rewind.keySet()));
        assertTrue(QueryValidator.errors("since=24h player=Steve", true).isEmpty());
        // The limit is inclusive: 220 characters pass, and 221 fail with a "221 / 220" message.
        Models.Validation ok = QueryValidator.validation(Map.of(), "x".repeat(220)), big = QueryValidator.validation(Map.of(), "x".repeat(221));
        assertTrue(ok.valid());
        assertFalse(big.valid());
        assertEquals(221, big.utf16Length());
        assertTrue(big.errors().get("request").contains("221 / 220"));
        // One emoji counts as two UTF-16 units.
        assertEquals(2, QueryValidator.utf16Length("\ud83d\ude00"));
    }

    @Test
    void scopeMergeAndAreas() {
        // An override replaces a term, and an empty override removes it, as with source here.
        assertEquals("since=2h player=Bob", InvestigationScope.merge("since=24h source=local player=Al", Map.of("since", "2h", "source", "", "player", "Bob")));
        Map<String, String> terms = new LinkedHashMap<>();
        terms.put("since", "24h");
        terms.put("player", " ");
        terms.put("source", " local ");
        // Values are trimmed and blank ones dropped.
        assertEquals("since=24h source=local", InvestigationScope.serialize(terms));
        SelectedArea near = InvestigationScope.nearby(Map.of("dimension", "minecraft:overworld", "x", 10, "y", 64, "z", -3), 8);
        // Radius 8 around 10, 64, -3 gives 2..18, 56..72 and -11..5, so each side spans 17 blocks.
        assertEquals("2,56,-11,18,72,5", near.queryBox());
        assertEquals(17L * 17 * 17, near.volume());
        assertEquals("since=24h dimension=minecraft:overworld box=2,56,-11,18,72,5", InvestigationScope.withArea("since=24h", near));
        IllegalArgumentException noWorld = assertThrows(IllegalArgumentException.class, () -> InvestigationScope.nearby(Map.of(), 8));
        assertEquals("Join a world before searching nearby.", noWorld.getMessage());
        // Double and integer corners are both floored, then ordered per axis to give 0..9, 64..70,
        // 0..4, so the volume is 10 × 7 × 5 = 350.
        Map<String, Object> rewind = Map.of("dimension", "minecraft:overworld", "first", List.of(9.0, 70.0, 4.0), "second", List.of(0, 64, 0));
        SelectedArea area = SelectedArea.from(rewind, "minecraft:overworld").orElseThrow();
        assertEquals("0,64,0,9,70,4", area.queryBox());
        assertEquals(350, area.volume());
        assertTrue(SelectedArea.from(rewind, "minecraft:the_nether").isEmpty());
        // A corner with only two numbers makes the area absent.
        assertTrue(SelectedArea.from(Map.of("dimension", "minecraft:overworld", "first", List.of(1, 2)), "minecraft:overworld").isEmpty());
        assertEquals(1, SelectedArea.parse("d", "-4,60,-4,-4,60,-4").volume());
        InvestigationScope.Rollback rb = InvestigationScope.rollback("source=local player=Steve dimension=minecraft:overworld box=0,60,0,3,62,3 limit=20 action=block.break", "minecraft:overworld");
        // Source, dimension, box and limit are dropped, the other terms keep their order, and
        // since=24h is appended when no since is given; the 4 × 3 × 4 box holds 48 blocks.
        assertEquals("player=Steve action=block.break since=24h", rb.query());
        assertEquals(48, rb.area().volume());
        assertTrue(QueryValidator.errors(rb.query(), true).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> InvestigationScope.rollback("since=2h", ""));
        assertEquals("The search area is not a valid box.", assertThrows(IllegalArgumentException.class,
                () -> InvestigationScope.rollback("box=1,2", "minecraft:overworld")).getMessage());
    }

    @Test
    void evidenceTextFallbacks() {
        Map<String, Object> e = event("e1", "Steve", "block.break", -3.5, 64, 2.25, 1_714_561_200_000L, null);
        assertEquals("Steve broke minecraft:stone", EvidenceText.summary(e));
        assertEquals("-3.5, 64, 2.25", EvidenceText.location(e));
        // Display coordinates are floored, so -3.5 becomes -4 and 2.25 becomes 2.
        assertEquals("-4, 64, 2", EvidenceText.displayLocation(e));
        assertEquals("2024-05-01 11:00:00 UTC", EvidenceText.utc(e));
        assertTrue(EvidenceText.hasKnownLocation(e) && BlockEvidenceLocation.block(e));
        // A zero timestamp reads as unknown.
        assertEquals("Unknown time", EvidenceText.utc(Map.of("timestamp", 0)));
        Map<String, Object> unknown = event("e2", "", "item.drop", 0, 0, 0, 5, "unavailable");
        unknown.put("actor_id", "0f8fad5b-d9cb-469f-a165-70867728950e");
        unknown.put("quantity", 3);
        assertFalse(EvidenceText.hasKnownLocation(unknown) || BlockEvidenceLocation.block(unknown));
        assertEquals("Unknown location", EvidenceText.location(unknown));
        // When the actor name is blank, the short form shows the first eight characters of
        // actor_id and an ellipsis, and the label shows the whole id.
        assertEquals("0f8fad5b\u2026", EvidenceText.actor(unknown));
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", EvidenceText.actorLabel(unknown));
        assertEquals("minecraft:stone \u00d7 3", EvidenceText.objectLine(unknown));
        assertEquals("Not recorded; do not infer a target.", EvidenceText.locationKind(unknown));
        // Coordinates without a dimension do not count as a known location.
        assertFalse(EvidenceText.hasKnownLocation(Map.of("x", 1, "y", 2, "z", 3)));
        assertTrue(EvidenceText.hasKnownLocation(Map.of("x", 1, "y", 2, "z", 3, "dimension", "minecraft:overworld")));
        Map<String, Object> attempted = event("e3", "Al", "block.place", 1, 2, 3, 9, "actor");
        attempted.put("outcome", "attempted");
        assertEquals("attempted block place", EvidenceText.action(attempted));
        assertEquals("Attempted; completion unproven", EvidenceText.quality(attempted));
        // An attempted action is not treated as a block location.
        assertFalse(BlockEvidenceLocation.block(attempted));
        Map<String, Object> legacy = event("e4", "Al", "block.break", 1, 2, 3, 0, null);
        // No outcome and a zero timestamp make the event legacy.
        legacy.remove("outcome");
        assertTrue(EvidenceText.legacy(legacy));
        assertEquals("Legacy / unknown time", EvidenceText.quality(legacy));
        assertEquals("Block break (logged; completion not recorded)", EvidenceText.legacyAction(legacy));
        Map<String, Object> sample = event("e5", "Al", "player.state", 1, 2, 3, 9, null);
        assertTrue(EvidenceText.positionSample(sample));
        assertEquals("Player-state sample; not a block target.", EvidenceText.locationKind(sample));
        // The block id becomes a readable name, and the state properties follow in parentheses.
        assertEquals("Oak stairs (facing north, half bottom)", EvidenceText.friendlyState("minecraft:oak_stairs facing=north half=bottom"));
        assertEquals("Not captured", EvidenceText.friendlyState(""));
        // A missing key reads as an empty string, and a number is turned into text.
        assertEquals("", Models.string(Map.of(), "k"));
        assertEquals("3", Models.string(Map.of("k", 3), "k"));
    }

    @Test
    void lensFiltersAndGroups() {
        long now = 10_000_000;
        List<Map<String, Object>> rows = new ArrayList<>(List.of(
                event("a", "Steve", "block.break", 5.2, 64, 5.9, now - 1000, "block"),
                event("b", "Steve", "block.place", 5.7, 64.5, 5.1, now - 500, "block"),
                event("c", "Alex", "block.break", 20, 64, 0, now - 100, null),
                event("d", "Alex", "block.break", 200, 64, 0, now - 100, null),
                event("e", "Alex", "block.break", 1, 64, 1, 0, null),
                event("f", "Alex", "item.drop", 0, 0, 0, now, "unknown")));
        rows.get(2).put("dimension", "minecraft:the_nether");
        // Radius 32 around 0, 64, 0 keeps a, b and e: c is in another dimension, d is 200 blocks
        // away, and f has no usable location, so it is counted as unknown. A zero window applies
        // no time filter, so e stays despite its zero timestamp.
        ActivityLens.View all = ActivityLens.build(rows, "minecraft:overworld", 0, 64, 0, "", "", 32, 0, now);
        assertEquals(List.of("a", "b", "e"), all.events().stream().map(e -> e.get("event_id")).toList());
        assertEquals(1, all.unknownLocations());
        assertEquals(2, all.hotspots().size());
        ActivityLens.Hotspot cell = all.hotspots().get(1);
        assertEquals(2, cell.count());
        assertEquals("b", cell.event().get("event_id"));
        // Events a and b both fall in block 5, 64, 5, so they share one cell; its count is 2, its
        // event is the later one, b, and its x is the block centre 5.5.
        assertEquals(5.5, cell.x());
        assertEquals("e", all.hotspots().get(0).event().get("event_id"));
        // A 60 000 ms window with both actor and action filters leaves only a.
        ActivityLens.View recent = ActivityLens.build(rows, "minecraft:overworld", 0, 64, 0, "Steve", "block.break", 32, 60_000, now);
        assertEquals(List.of("a"), recent.events().stream().map(e -> e.get("event_id")).toList());
        // With a time window, e's zero timestamp is counted as an unknown time.
        assertEquals(1, ActivityLens.build(rows, "minecraft:overworld", 0, 64, 0, "Alex", "", 32, 60_000, now).unknownTimes());
        assertEquals(List.of("Alex", "Steve"), ActivityLens.actors(rows).stream().map(ActivityLens.Option::id).toList());
        // The label adds the number of rows for that actor, here c, d, e and f.
        assertEquals("Alex (4)", ActivityLens.actors(rows).get(0).label());
        assertEquals("block.break", ActivityLens.actions(rows).get(0).id());
        assertEquals("Steve", ActivityLens.actorId(rows.get(0)));
    }

    @Test
    void previewSamplingAndRewindSteps() {
        List<Map<String, Object>> steps = new ArrayList<>();
        // One hundred steps along x, plus one step with no position.
        for (int i = 0; i < 100; i++) steps.add(Map.of("position", List.of(i, 64, 0), "restore", "minecraft:stone"));
        steps.add(Map.of("restore", "minecraft:stone"));
        List<Map<String, Object>> copy = List.copyOf(steps);
        List<PreviewSelection.Cell> cells = PreviewSelection.overview(steps, 0.5, 64.5, 0.5, 10);
        // Sampling must not change the list passed in.
        assertEquals(copy, steps);
        assertEquals(10, cells.size());
        assertEquals(List.of(0, 1, 2, 3, 4), cells.subList(0, 5).stream().map(PreviewSelection.Cell::x).toList());
        // The first five samples are the steps nearest the viewer, and the sixth is the farthest
        // step.
        assertEquals(99, cells.get(5).x());
        assertEquals(10, cells.stream().map(PreviewSelection.Cell::x).distinct().count());
        // A limit above the count returns every positioned step, so the step without a position is
        // left out; a limit of 0 returns nothing.
        assertEquals(100, PreviewSelection.overview(steps, 0, 0, 0, 500).size());
        assertTrue(PreviewSelection.overview(steps, 0, 0, 0, 0).isEmpty());
        assertEquals(RewindEvidence.Classification.RESTORE, RewindEvidence.classification(Map.of("restore", "minecraft:lamp lit=true", "current_at_preview", "minecraft:air")));
        assertEquals(RewindEvidence.Classification.UNCHANGED, RewindEvidence.classification(Map.of("restore", "minecraft:air", "current_at_preview", "minecraft:air")));
        // A step flagged as overwriting unmatched state is a conflict even though it restores air.
        assertEquals(RewindEvidence.Classification.CONFLICT, RewindEvidence.classification(Map.of("restore", "minecraft:air", "will_overwrite_unmatched_state", true)));
        assertFalse(RewindEvidence.supported(Map.of("restore", "minecraft:chest", "supported", false)));
        assertFalse(RewindEvidence.supported(Map.of("restore", "{nbt}")));
        // An empty step is unsupported.
        assertEquals(RewindEvidence.Classification.UNSUPPORTED, RewindEvidence.classification(Map.of()));
    }

    @Test
    void storeRoundTrip(@TempDir Path dir) throws Exception {
        LocalEvidenceStore store = new LocalEvidenceStore(dir.resolve("logbook-companion"));
        assertTrue(store.bookmarks().isEmpty());
        Map<String, Object> row = Map.of("event_id", "e1", "server_id", "s1", "row", 1);
        // The export file name replaces the colon in the connection name with an underscore.
        Path file = store.exportReceived("play.example.net:25565", Map.of("events", List.of(row, row), "snapshot", Map.of("session", "x"), "incomplete", false, "oldRows", true));
        assertTrue(file.toString().contains("play.example.net_25565"));
        List<String> lines = Files.readAllLines(file);
        // One header line and one line per event, so the duplicate row is written twice.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).contains("\"rows\":2") && lines.get(0).contains("\"oldRows\":true"));
        assertTrue(lines.get(1).startsWith("{") && lines.get(1).contains("\"event_id\":\"e1\"") && lines.get(1).contains("\"row\":1"));
        store.bookmark("local:world", row, "first");
        store.bookmark("local:world", row, "second");
        store.bookmark("other", row, "");
        // A new store on the same folder reads the bookmarks back from disk. Bookmarking the same
        // connection and row again replaces the entry, so two remain and the later note is kept.
        List<Map<String, Object>> saved = new LocalEvidenceStore(dir.resolve("logbook-companion")).bookmarks();
        assertEquals(2, saved.size());
        assertEquals(List.of("local:world", "other"), saved.stream().map(b -> b.get("connection_identity")).toList());
        assertEquals("second", saved.get(0).get("note"));
        assertEquals("s1", saved.get(0).get("server_id"));
    }
}
