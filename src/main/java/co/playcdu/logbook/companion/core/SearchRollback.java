/*
 * A small state machine run by the constructor and repeated tick() calls. The constructor sends
 * the first-corner selection request. Each tick waits for the pending request, then checks that
 * the server's rewind state shows the dimension and corner just sent before sending the next
 * request. After the second corner, it sends the rewind preview. Any change of connection
 * generation, player dimension or unconfirmed corner stops the run with a message; submitted()
 * tells success apart from a stop.
 */
package co.playcdu.logbook.companion.core;

import java.util.List;
import java.util.Map;

/**
 * The "Preview rollback" handoff: moves the server selection to the search's area with two explicit-corner selection
 * requests, each confirmed by the server's rewind state, then requests the rewind preview of the search's query.
 */
public class SearchRollback {
    private final ClientEngine engine;
    private final InvestigationScope.Rollback scope;
    /**
     * Generation at construction; a different value in tick() means the connection was replaced.
     */
    private final long generation;
    private final String priorPlan;
    /**
     * Number of requests sent so far: 1 and 2 are the corners, 3 is the preview.
     */
    private int step;
    private String requestId = "", message = "";
    private boolean submitted, stopped;

    public SearchRollback(ClientEngine engine, InvestigationScope.Rollback scope) {
        this.engine = engine; this.scope = scope; generation = engine.connectionGeneration();
        // The rewind plan id held before this handoff starts.
        priorPlan = Models.string(engine.state().rewind(), "plan");
        // Sends the first request right away, so a rejected send leaves the object already
        // stopped.
        next();
    }

    public boolean submitted() { return submitted; }
    public String priorPlan() { return priorPlan; }
    public boolean stopped() { return stopped; }
    public String message() { return message; }
    public void cancel() { if (!stopped) stop("Rollback preview cancelled."); }

    public void tick(String playerDimension) {
        if (stopped) return;
        SelectedArea area = scope.area();
        if (engine.connectionGeneration() != generation) { stop("The connection changed."); return; }
        if (!area.dimension().equals(playerDimension)) { stop("Return to " + area.dimension() + " to preview."); return; }
        if (engine.requestPending(requestId)) return;
        Map<String, Object> rewind = engine.state().rewind();
        // After step 1, the "first" corner must equal the minimum corner; after step 2, "second"
        // must equal the maximum. A malformed value converts to an empty list and never matches.
        if (!area.dimension().equals(Models.string(rewind, "dimension")) || !corner(step).equals(number(rewind.get(step == 1 ? "first" : "second")))) {
            String reason = engine.state().message();
            stop(reason.isBlank() ? "The server did not accept the selection." : reason);
            return;
        }
        next();
    }

    private void next() {
        Models.Submission sent;
        if (step < 2) {
            List<Integer> c = corner(step + 1);
            // Step 0 sends corner(1), the minimum, as "first"; step 1 sends corner(2), the
            // maximum, as "second".
            sent = engine.request("selection", Map.of("corner", step == 0 ? "first" : "second", "x", c.get(0), "y", c.get(1), "z", c.get(2),
                    "dimension", scope.area().dimension()));
        } else sent = engine.rewindPreview(scope.query());
        // Advanced before the send is checked, but stop() sets stopped, so tick() sends nothing
        // more.
        step++;
        if (!sent.sent()) { stop(sent.message()); return; }
        requestId = sent.requestId();
        // Stopping here with submitted set makes later ticks do nothing.
        if (step == 3) { submitted = true; stopped = true; message = "Preview requested. Opening the review…"; }
        else message = "Moving the selection to this area (" + step + " / 2)…";
    }

    private List<Integer> corner(int which) {
        SelectedArea a = scope.area();
        return which == 1 ? List.of(a.minX(), a.minY(), a.minZ()) : List.of(a.maxX(), a.maxY(), a.maxZ());
    }

    private static List<Integer> number(Object value) {
        // Each element is converted with intValue, so a corner sent back as [4.0, 64.0, -2.0]
        // equals the integer list [4, 64, -2].
        return value instanceof List<?> l && l.size() == 3 && l.stream().allMatch(Number.class::isInstance)
                ? l.stream().map(n -> ((Number) n).intValue()).toList() : List.of();
    }

    private void stop(String reason) { stopped = true; message = reason; }
}
