/*
 * Drives the client engine through its public calls, with a sender that records each outgoing line
 * and a clock that moves only when a test moves it. Server frames go in as system text with the
 * protocol prefix and the current generation. The tests rely on the request id sequence: the hello
 * takes "1", so the first request after negotiation is "2". The areas covered are negotiation,
 * paged search snapshots, reply matching, refusals and generations, rewind plan review, teleport
 * tokens and the hand-off from a search to a rollback.
 */
package co.playcdu.logbook.companion.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ClientEngineTest {
    private final List<String> sent = new ArrayList<>();
    private long clock = 1_000_000;
    /**
     * Overriding now() ties every time check to clock, so expiry happens only when a test adds to
     * clock and then calls tick().
     */
    private final ClientEngine engine = new ClientEngine(sent::add) { @Override protected long now() { return clock; } };

    /**
     * The frame uses the current generation, so the engine acts on it; the result says whether the
     * line was consumed and kept out of chat.
     */
    private boolean feed(String frame) { return engine.receiveSystemText(engine.connectionGeneration(), "[logbook/1] " + frame); }
    private String last() { return sent.get(sent.size() - 1); }
    private Map<String, Object> ui() { return engine.uiState(); }

    /**
     * Connects, sends hello and answers it as request "1" with protocol 1 and the listed features,
     * leaving the engine READY.
     */
    private void ready(String... features) {
        engine.connect("example.org");
        engine.hello();
        feed("{\"id\":\"1\",\"t\":\"hello\",\"protocol\":1,\"features\":[" + String.join(",", List.of(features).stream().map(f -> "\"" + f + "\"").toList()) + "]}");
    }

    /**
     * Sends a one-page header whose total equals the number of rows, then one row frame per
     * number, but no end frame, so each test decides how the reply finishes. Each row has an
     * integer x and a fractional y.
     */
    private void rows(String id, String session, int... rows) {
        feed("{\"id\":\"" + id + "\",\"t\":\"page\",\"session\":\"" + session + "\",\"page\":1,\"pages\":1,\"total\":" + rows.length + ",\"source\":\"local\",\"filters\":\"since=1h\",\"partial\":false}");
        for (int r : rows) feed("{\"id\":\"" + id + "\",\"t\":\"row\",\"row\":{\"row\":" + r + ",\"event_id\":\"e" + r + "\",\"x\":1,\"y\":2.5}}");
    }

    @Test void negotiationAndProtocolLines() {
        assertEquals("DISCONNECTED", ui().get("availability"));
        // Before connect there is nowhere to send, so hello reports it was not sent.
        assertFalse(engine.hello().sent());
        engine.connect("example.org");
        assertEquals("UNAVAILABLE", ui().get("availability"));
        assertTrue(engine.hello().sent());
        assertEquals("logbook {\"id\":\"1\",\"op\":\"hello\"}", last());
        assertEquals(Models.Availability.NEGOTIATING, engine.state().availability());
        assertFalse(engine.receiveSystemText(engine.connectionGeneration(), "<Steve> hi"));
        // A protocol line from another generation and one that is not JSON are both consumed, so
        // neither shows in chat, but the next check shows neither finished negotiation.
        assertTrue(engine.receiveSystemText(engine.connectionGeneration() + 1, "[logbook/1] {\"id\":\"1\",\"t\":\"hello\",\"protocol\":1}"));
        assertTrue(engine.receiveSystemText(engine.connectionGeneration(), "[logbook/1] not json"));
        assertEquals(Models.Availability.NEGOTIATING, engine.state().availability());
        assertTrue(feed("{\"id\":\"1\",\"t\":\"hello\",\"protocol\":1,\"features\":[\"local_search\",\"page\"]}"));
        assertEquals(Models.Availability.READY, engine.state().availability());
        assertTrue(engine.feature("local_search") && engine.feature("page"));
        assertFalse(engine.feature("inspect"));

        engine.hello();
        // A reply with a different protocol number makes the server INCOMPATIBLE and clears every
        // feature it had advertised.
        feed("{\"id\":\"2\",\"t\":\"hello\",\"protocol\":2,\"features\":[\"page\"]}");
        assertEquals("INCOMPATIBLE", ui().get("availability"));
        assertFalse(engine.feature("page"));
        engine.hello();
        feed("{\"id\":\"3\",\"t\":\"error\",\"code\":\"unauthorized\",\"message\":\"No permission.\"}");
        assertEquals("UNAUTHORIZED", ui().get("availability"));
        engine.hello();
        // The hello sent last is request "4"; 30 000 ms later, tick drops it, so the server reads
        // UNAVAILABLE and the request is no longer pending.
        clock += 30_000;
        engine.tick();
        assertEquals("UNAVAILABLE", ui().get("availability"));
        assertFalse(engine.requestPending("4"));
    }

    @Test void completePageBuildsSnapshotWithStableIdentity() {
        ready("local_search", "status");
        Models.Submission s = engine.search("since=1h");
        assertTrue(s.sent());
        assertEquals("logbook {\"id\":\"2\",\"op\":\"search\",\"query\":\"since=1h\"}", last());
        assertEquals(true, ui().get("pending"));
        assertEquals("search", ui().get("pendingOperation"));
        // The rows alone build nothing: the request stays pending and no snapshot exists until an
        // end frame whose count matches.
        rows("2", "s1", 4, 7);
        assertTrue(engine.requestPending("2"));
        assertNull(engine.state().snapshot());
        feed("{\"id\":\"2\",\"t\":\"end\",\"count\":2}");
        Models.Snapshot snap = engine.state().snapshot();
        assertEquals("s1", snap.session());
        // Records keep row order, and the integer x stays the Integer 1 rather than becoming a
        // double.
        assertEquals(List.of(4, 7), List.copyOf(snap.records().keySet()));
        assertEquals("e7", snap.records().get(7).eventId());
        assertEquals(1, snap.records().get(4).fields().get("x"));
        assertEquals("local", snap.header().get("source"));
        assertEquals(Map.of("source", "local"), snap.header().get("scope"));
        assertEquals("s1", ((Map<?, ?>) ui().get("snapshot")).get("session"));
        assertEquals(false, ui().get("pending"));
        assertEquals(engine.connectionGeneration(), ui().get("generation"));
        assertEquals(engine.connectionGeneration(), engine.state().generation());

        Map<String, Object> before = ui();
        Object events = before.get("events");
        engine.tick();
        // A tick that changes nothing returns the very same ui map, so screens can compare by
        // identity.
        assertSame(before, ui());
        engine.request("status", Map.of());
        feed("{\"id\":\"3\",\"t\":\"result\",\"op\":\"status\",\"state\":\"ready\",\"message\":\"ok\",\"status\":\"Storage healthy\"}");
        assertNotSame(before, ui());
        // The status reply rebuilds the ui map but reuses the events list and the snapshot, since
        // neither changed.
        assertSame(events, ui().get("events"));
        assertSame(snap, engine.state().snapshot());
        assertEquals("Storage healthy", ui().get("status"));
        assertEquals("ready", ui().get("operationState"));
        // The ui map is read-only; callers must not try to write to it.
        assertThrows(UnsupportedOperationException.class, () -> ui().put("x", 1));
    }

    @Test void missingEndFrameIsIncompleteNeverEmpty() {
        ready("local_search");
        engine.search("since=1h");
        rows("2", "s1", 1);
        feed("{\"id\":\"2\",\"t\":\"end\",\"count\":1}");
        Object events = ui().get("events");

        // Starting a new search marks the shown rows as old while the finished snapshot stays in
        // place.
        engine.search("since=2h");
        assertEquals(true, ui().get("oldRows"));
        rows("3", "s2", 1, 2);
        // Two rows arrived but the end frame claims three, so the reply is incomplete and the
        // earlier snapshot is kept.
        feed("{\"id\":\"3\",\"t\":\"end\",\"count\":3}");
        assertEquals(true, ui().get("incomplete"));
        assertSame(events, ui().get("events"));
        assertEquals("s1", engine.state().snapshot().session());
        assertTrue(engine.state().oldRows() && engine.state().incomplete());

        engine.search("since=3h");
        assertEquals(false, ui().get("incomplete"));
        rows("4", "s3", 1);
        // A second page header for the same request marks it incomplete and ends it, so the end
        // frame that follows changes nothing.
        rows("4", "s3", 2);
        assertEquals(true, ui().get("incomplete"));
        assertFalse(engine.requestPending("4"));
        feed("{\"id\":\"4\",\"t\":\"end\",\"count\":1}");
        assertEquals("s1", engine.state().snapshot().session());

        engine.search("since=4h");
        rows("5", "s4", 1);
        // A timeout after some rows were received leaves the result marked incomplete rather than
        // empty, and nothing pending.
        clock += 30_000;
        engine.tick();
        assertEquals(true, ui().get("incomplete"));
        assertEquals(false, ui().get("pending"));
    }

    @Test void repliesMatchTheirRequest() {
        ready("local_search", "cancel");
        engine.search("since=1h");
        // The second search supersedes the first, so the complete reply to "2" and an end for the
        // unknown id "99" are both ignored.
        engine.search("since=2h");
        rows("2", "old", 1);
        feed("{\"id\":\"2\",\"t\":\"end\",\"count\":1}");
        feed("{\"id\":\"99\",\"t\":\"end\",\"count\":0}");
        assertNull(engine.state().snapshot());
        rows("3", "new", 5);
        feed("{\"id\":\"3\",\"t\":\"end\",\"count\":1}");
        assertEquals("new", engine.state().snapshot().session());
        // The detail request is built from the current snapshot's session and the given row.
        engine.detail(5);
        assertTrue(last().contains("\"op\":\"detail\"") && last().contains("\"session\":\"new\"") && last().contains("\"row\":5"));
        feed("{\"id\":\"4\",\"t\":\"detail\",\"event\":{\"event_id\":\"e5\",\"row\":5}}");
        assertEquals("e5", ((Map<?, ?>) ui().get("detail")).get("event_id"));
        engine.search("player=Steve");
        // A stale error is kept as the last state and marks the shown rows as old.
        feed("{\"id\":\"5\",\"t\":\"error\",\"code\":\"stale\",\"message\":\"Session expired.\"}");
        assertEquals("stale", ui().get("lastState"));
        assertEquals(true, ui().get("oldRows"));
        engine.cancel();
        feed("{\"id\":\"6\",\"t\":\"result\",\"op\":\"cancel\",\"state\":\"ready\",\"message\":\"Cancelled.\"}");
        assertEquals("cancelled", ui().get("lastState"));
        // Once the cancel result arrives, the last state is cancelled and no snapshot remains.
        assertNull(engine.state().snapshot());
    }

    @Test void generationsAndRefusals() {
        long g0 = engine.connectionGeneration();
        // Each connect moves to a new generation, so frames tagged with an older one no longer
        // count.
        engine.connect("a");
        long g1 = engine.connectionGeneration();
        assertNotEquals(g0, g1);
        Models.Submission refused = engine.search("since=1h");
        assertFalse(refused.sent());
        assertFalse(refused.message().isBlank());
        assertTrue(sent.isEmpty());
        ready("local_search");
        sent.clear();
        // A central source needs the central_search feature; a request is refused with a message
        // instead of being sent.
        assertEquals("This server does not advertise central_search.", engine.search("source=central since=1h").message());
        assertEquals("This server does not advertise inspect.", engine.request("inspect", Map.of()).message());
        assertFalse(engine.request("bogus", Map.of()).sent());
        Models.Validation v = engine.validate("search", Map.of("query", "since=banana"));
        assertFalse(v.valid());
        assertTrue(v.errors().containsKey("since"));
        // Validating the same operation and input twice returns the same object.
        assertSame(v, engine.validate("search", Map.of("query", "since=banana")));
        // The query is 16 + 200 + 1 = 217 characters long; wrapped as
        // {"id":"2","op":"search","query":"…"} it reaches 252 characters. The length counts this
        // JSON without the "logbook " prefix, and it is over the 220 limit even though nothing is
        // sent.
        String longQuery = "since=1h action=" + "a,".repeat(100) + "b";
        Models.Validation tooLong = engine.validate("search", Map.of("query", longQuery));
        assertTrue(tooLong.utf16Length() > 220 && !tooLong.valid());
        assertEquals(("{\"id\":\"2\",\"op\":\"search\",\"query\":\"" + longQuery + "\"}").length(), tooLong.utf16Length());
        assertFalse(engine.search(longQuery).sent());
        assertFalse(engine.search("since=banana").sent());
        assertTrue(sent.isEmpty());

        engine.search("since=1h");
        long g2 = engine.connectionGeneration();
        // Revoking permission moves to a new generation, reads as UNAUTHORIZED, drops the pending
        // search and every feature, and blocks hello.
        engine.permissionRevoked();
        assertNotEquals(g2, engine.connectionGeneration());
        assertEquals("UNAUTHORIZED", ui().get("availability"));
        assertEquals(false, ui().get("pending"));
        assertFalse(engine.feature("local_search"));
        assertFalse(engine.hello().sent());
        long g3 = engine.connectionGeneration();
        engine.disconnect();
        assertNotEquals(g3, engine.connectionGeneration());
        assertEquals("DISCONNECTED", ui().get("availability"));
        assertEquals(engine.connectionGeneration(), ui().get("generation"));

        ClientEngine[] self = new ClientEngine[1];
        // The sender revokes permission while sending, and hello then reports not sent, so the
        // result is read after the send.
        self[0] = new ClientEngine(line -> self[0].permissionRevoked());
        self[0].connect("b");
        assertFalse(self[0].hello().sent());
    }

    @Test void reviewedPlanAppliesOnce() {
        ready("rewind_preview", "rewind_page", "rewind_apply");
        assertTrue(engine.rewindPreview("since=24h").sent());
        feed("{\"id\":\"2\",\"t\":\"rewind\",\"rewind\":{\"phase\":\"scanning\",\"plan\":\"p1\",\"first\":[1,2,3]},\"expires\":0}");
        assertEquals(List.of(1, 2, 3), engine.state().rewind().get("first"));
        // A rewind frame with no id still updates the plan and its expiry, but the plan can't be
        // applied until every page is reviewed.
        feed("{\"t\":\"rewind\",\"rewind\":{\"phase\":\"ready\",\"plan\":\"p1\",\"blocks\":2},\"expires\":" + (clock + 60_000) + "}");
        assertEquals(clock + 60_000, engine.state().planExpiresAtMillis());
        assertEquals(false, ui().get("canApply"));
        assertFalse(engine.applyReviewedPlan("p1").sent());

        engine.rewindPage(2);
        assertTrue(last().contains("\"op\":\"rewind_page\"") && last().contains("\"plan\":\"p1\"") && last().contains("\"page\":2"));
        assertEquals(true, ui().get("rewindPending"));
        // The header promises two steps, one arrives, and the end claims two, so page 2 is listed
        // as incomplete.
        feed("{\"id\":\"3\",\"t\":\"steps\",\"plan\":\"p1\",\"page\":2,\"pages\":2,\"total\":2}");
        feed("{\"id\":\"3\",\"t\":\"step\",\"step\":{\"row\":1}}");
        feed("{\"id\":\"3\",\"t\":\"end\",\"count\":2}");
        assertEquals(true, ui().get("rewindIncomplete"));
        assertEquals(List.of(2), ui().get("incompleteRewindPages"));
        engine.rewindPage(1);
        feed("{\"id\":\"4\",\"t\":\"steps\",\"plan\":\"p1\",\"page\":1,\"pages\":2,\"total\":2}");
        feed("{\"id\":\"4\",\"t\":\"step\",\"step\":{\"row\":1}}");
        feed("{\"id\":\"4\",\"t\":\"end\",\"count\":1}");
        assertEquals(1, engine.state().rewindSteps().size());
        // Page 1 is now complete with its one step, but page 2 is still incomplete, so applying
        // stays blocked.
        assertEquals(false, ui().get("canApply"));
        engine.rewindPage(2);
        feed("{\"id\":\"5\",\"t\":\"steps\",\"plan\":\"p1\",\"page\":2,\"pages\":2,\"total\":2}");
        feed("{\"id\":\"5\",\"t\":\"step\",\"step\":{\"row\":2}}");
        feed("{\"id\":\"5\",\"t\":\"end\",\"count\":1}");
        assertEquals(true, ui().get("canApply"));
        // Only the plan that was reviewed can be applied.
        assertFalse(engine.applyReviewedPlan("p0").sent());
        assertTrue(engine.applyReviewedPlan("p1").sent());
        assertTrue(last().endsWith("\"op\":\"rewind_apply\",\"plan\":\"p1\"}"));
        // A successful apply uses the plan up, so a second apply is refused with an "already
        // applied" message.
        assertEquals(false, ui().get("canApply"));
        Models.Submission again = engine.applyReviewedPlan("p1");
        assertFalse(again.sent());
        assertTrue(again.message().contains("already applied"));

        // A new plan clears the steps reviewed for the old one.
        feed("{\"t\":\"rewind\",\"rewind\":{\"phase\":\"ready\",\"plan\":\"p2\"},\"expires\":" + (clock + 1_000) + "}");
        assertTrue(engine.state().rewindSteps().isEmpty());
        engine.rewindPage(1);
        // A plan with no steps is fully reviewed once its single empty page completes.
        feed("{\"id\":\"7\",\"t\":\"steps\",\"plan\":\"p2\",\"page\":1,\"pages\":1,\"total\":0}");
        feed("{\"id\":\"7\",\"t\":\"end\",\"count\":0}");
        assertEquals(true, ui().get("canApply"));
        // When the clock reaches the expiry exactly, tick takes away the apply right, so expiry is
        // checked as now >= expires.
        clock += 1_000;
        engine.tick();
        assertEquals(false, ui().get("canApply"));
        assertFalse(engine.applyReviewedPlan("p2").sent());
    }

    @Test void teleportProposalExpiresAndIsUsedOnce() {
        ready("teleport", "teleport_preview");
        String id = engine.request("teleport_preview", Map.of("session", "s", "row", 3)).requestId();
        assertEquals("pending", ((Map<?, ?>) ui().get("teleportPreview")).get("state"));
        // A ready preview stores its token, expiry and landing point in the preview state, under
        // the request id.
        feed("{\"id\":\"" + id + "\",\"t\":\"result\",\"op\":\"teleport_preview\",\"state\":\"ready\",\"message\":\"Landing found.\",\"token\":\"tk\",\"expires\":" + (clock + 5_000) + ",\"dimension\":\"minecraft:overworld\",\"x\":1,\"y\":64,\"z\":2}");
        Map<?, ?> preview = (Map<?, ?>) ui().get("teleportPreview");
        assertEquals(id, preview.get("id"));
        assertEquals("tk", preview.get("token"));
        assertEquals(64, preview.get("y"));
        assertFalse(engine.request("teleport", Map.of("session", "s", "row", 3, "token", "other")).sent());
        Models.Submission go = engine.request("teleport", Map.of("session", "s", "row", 3, "token", "tk"));
        assertTrue(go.sent());
        // A matching token works once; repeating the same teleport is refused.
        assertFalse(engine.request("teleport", Map.of("session", "s", "row", 3, "token", "tk")).sent());
        feed("{\"id\":\"" + go.requestId() + "\",\"t\":\"result\",\"op\":\"teleport\",\"state\":\"ready\",\"message\":\"Teleported.\"}");
        assertEquals("Teleported.", ((Map<?, ?>) ui().get("teleport")).get("message"));

        id = engine.request("teleport_preview", Map.of("session", "s", "row", 3)).requestId();
        feed("{\"id\":\"" + id + "\",\"t\":\"result\",\"op\":\"teleport_preview\",\"state\":\"ready\",\"token\":\"t2\",\"expires\":" + (clock + 5_000) + "}");
        // At the expiry instant the preview reads as expired and its token is refused.
        clock += 5_000;
        engine.tick();
        assertEquals("expired", ((Map<?, ?>) ui().get("teleportPreview")).get("state"));
        assertFalse(engine.request("teleport", Map.of("session", "s", "row", 3, "token", "t2")).sent());
    }

    @Test void searchRollbackMovesSelectionThenPreviews() {
        ready("selection", "rewind_preview");
        // The plan that already exists is recorded as the prior plan, so the hand-off can tell it
        // apart from the plan it creates.
        feed("{\"t\":\"rewind\",\"rewind\":{\"phase\":\"ready\",\"plan\":\"old\"},\"expires\":0}");
        InvestigationScope.Rollback scope = InvestigationScope.rollback("since=2h dimension=minecraft:overworld box=1,60,-3,5,70,-1 player=Steve", "minecraft:overworld");
        SearchRollback handoff = new SearchRollback(engine, scope);
        assertEquals("old", handoff.priorPlan());
        // The hand-off sends the first corner at once as request "2", using the box's minimum
        // corner.
        assertTrue(last().startsWith("logbook {\"id\":\"2\",\"op\":\"selection\","));
        assertTrue(last().contains("\"corner\":\"first\"") && last().contains("\"dimension\":\"minecraft:overworld\""));
        assertTrue(last().contains("\"x\":1") && last().contains("\"y\":60") && last().contains("\"z\":-3"));
        handoff.tick("minecraft:overworld");
        assertFalse(handoff.stopped());
        // Only after the server confirms the first corner in the selection's dimension does the
        // next tick send the second corner, the box maximum.
        feed("{\"id\":\"2\",\"t\":\"rewind\",\"rewind\":{\"phase\":\"\",\"plan\":\"old\",\"dimension\":\"minecraft:overworld\",\"first\":[1,60,-3]},\"expires\":0}");
        handoff.tick("minecraft:overworld");
        assertTrue(last().contains("\"corner\":\"second\"") && last().contains("\"x\":5") && last().contains("\"z\":-1"));
        feed("{\"id\":\"3\",\"t\":\"rewind\",\"rewind\":{\"phase\":\"\",\"plan\":\"old\",\"dimension\":\"minecraft:overworld\",\"first\":[1,60,-3],\"second\":[5,70,-1]},\"expires\":0}");
        handoff.tick("minecraft:overworld");
        assertTrue(handoff.submitted() && handoff.stopped());
        // With both corners confirmed, the preview query is the search with its dimension and box
        // terms removed.
        assertEquals("logbook {\"id\":\"4\",\"op\":\"rewind_preview\",\"query\":\"since=2h player=Steve\"}", last());

        SearchRollback away = new SearchRollback(engine, scope);
        // A player in another dimension stops the hand-off before anything is previewed.
        away.tick("minecraft:the_nether");
        assertTrue(away.stopped() && !away.submitted());
        feed("{\"t\":\"rewind\",\"rewind\":{\"phase\":\"running\",\"plan\":\"new\"},\"expires\":0}");
        SearchRollback refused = new SearchRollback(engine, scope);
        assertEquals("new", refused.priorPlan());
        // A server error is copied into the hand-off's message, and the hand-off stops.
        feed("{\"id\":\"6\",\"t\":\"error\",\"code\":\"busy\",\"message\":\"A job is running.\"}");
        refused.tick("minecraft:overworld");
        assertTrue(refused.stopped());
        assertEquals("A job is running.", refused.message());
    }
}
