/*
 * Keeps the list of preview cells for the evidence under review and computes it away from the
 * calling thread on one daemon worker. get builds a key from the generation, plan, dimension, the
 * steps list itself, the player's block position and the cap. It takes a finished result only if
 * it matches the latest wanted key, and it submits a new job only when none is running and the
 * wanted key differs from the last one submitted. Results come back from the worker through READY,
 * while the other static fields are changed only by get and clear.
 */
package dev.logbook.companion.client;

import co.playcdu.logbook.companion.core.PreviewSelection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_243;

/** Bounded preview cell selection, computed on a background thread for the evidence being reviewed. */
final class PreviewCandidates {
    private PreviewCandidates() {}

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Logbook preview selection");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * steps is compared by reference, so a new list with equal contents counts as different
     * evidence.
     */
    private record Key(long generation, String plan, String dimension,
                       List<Map<String, Object>> steps, int x, int y, int z, int cap) {
        boolean sameEvidence(Key other) {
            return other != null && generation == other.generation && plan.equals(other.plan)
                    && dimension.equals(other.dimension) && steps == other.steps;
        }
        boolean same(Key other) {
            return sameEvidence(other) && x == other.x && y == other.y && z == other.z && cap == other.cap;
        }
    }
    private record Result(Key key, List<PreviewSelection.Cell> cells) {}
    private static final AtomicReference<Result> READY = new AtomicReference<>();
    /**
     * Allows one job at a time; it is cleared in finally, so a job that throws leaves READY unset
     * but does not block later submissions.
     */
    private static volatile boolean busy;
    private static Key wanted;
    private static Key submitted;
    private static List<PreviewSelection.Cell> cells = List.of();

    static void clear() { submitted = null; wanted = null; cells = List.of(); READY.set(null); }

    static List<PreviewSelection.Cell> get(long generation, String plan, String dimension,
                                           List<Map<String, Object>> steps, class_243 player, int cap) {
        Key key = new Key(generation, plan, dimension, steps,
                (int) Math.floor(player.field_1352), (int) Math.floor(player.field_1351), (int) Math.floor(player.field_1350), cap);
        if (!key.same(wanted)) {
            // Cells from other evidence are dropped at once; after moving or resizing, the
            // previous cells stay until the new selection is ready.
            if (!key.sameEvidence(wanted)) cells = List.of();
            wanted = key;
        }
        Result ready = READY.getAndSet(null);
        // A result for an older key is thrown away.
        if (ready != null && wanted.same(ready.key)) cells = ready.cells;
        // If the key changed while a job was running, the new key is submitted on a later call
        // once busy has cleared.
        if (!busy && !wanted.same(submitted)) {
            busy = true; submitted = wanted; final Key task = wanted;
            WORKER.execute(() -> {
                try {
                    READY.set(new Result(task, PreviewSelection.overview(
                            task.steps, task.x + .5, task.y + .5, task.z + .5, task.cap)));
                } finally { busy = false; }
            });
        }
        // Trims the list to cap: 200 cells with a cap of 50 return a view of the first 50, and a
        // negative cap gives an empty list.
        return cells.size() <= cap ? cells : cells.subList(0, Math.max(0, cap));
    }
}
