/*
 * Runs InvestigationFilters through one sequence: the default query and errors, how set values are
 * stored, the shorter query returned when true is passed, error keys in insertion order, and the
 * relative-time explanation as since and after change.
 */
package dev.logbook.companion.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class InvestigationFiltersTest {
    @Test
    void defaultsRewindAndErrors() {
        InvestigationFilters f = new InvestigationFilters();
        assertEquals("since=24h source=local", f.query(false));
        assertTrue(f.errors(false).isEmpty());
        // Even with the values map emptied, get still answers "local" for source and an empty
        // string for player, so defaults do not depend on stored entries.
        f.values.clear();
        assertEquals("local", f.get("source"));
        assertEquals("", f.get("player"));
        f.set("since", "2h");
        f.set("player", " Steve ");
        f.set("after", "");
        f.set("box", "0,0,0,1,1,1");
        f.set("dimension", "minecraft:overworld");
        f.set("source", "central");
        // The blank after is left out of the query entirely, and the padded player value comes
        // back trimmed.
        assertEquals("since=2h player=Steve box=0,0,0,1,1,1 dimension=minecraft:overworld source=central", f.query(false));
        assertEquals("since=2h player=Steve", f.query(true));
        assertTrue(f.errors(true).isEmpty());
        assertTrue(f.relativeMeaning().contains("2 hours before the server starts the search"));
        f.set("since", "");
        assertEquals(List.of("since"), List.copyOf(f.errors(true).keySet()));
        f.set("player", "not a name");
        f.set("limit", "0");
        assertEquals(List.of("player", "limit"), List.copyOf(f.errors(false).keySet()));
        f.set("after", "2024-05-01T00:00:00Z");
        assertTrue(f.relativeMeaning().startsWith("Fixed UTC range from 2024-05-01T00:00:00Z"));
        f.set("since", "1d");
        assertTrue(f.relativeMeaning().contains("the day before"));
        assertTrue(f.errors(false).containsKey("after"));
    }
}
