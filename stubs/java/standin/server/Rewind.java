// Stand-in for the Logbook server plugin's area selection, rewind preview and restoration job.
package standin.server;

import com.google.gson.JsonObject;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import standin.host.Host;
import standin.server.LogbookServer.Failure;

final class Rewind {
    static final Set<String> ACTIVE = Set.of("scanning", "previewing", "persisting", "running", "waiting_storage", "paused");
    final LogbookServer server;
    String phase = "", plan = "", dimension = "", message = "Select two corners.", query = "", resumePhase = "";
    int[] first, second;
    boolean wand;
    int processed, blocks, applied, skipped, overwrites, unsupported, wait;
    static int plans;
    long expires;
    List<JsonObject> steps = List.of();

    Rewind(LogbookServer server) { this.server = server; }

    void handle(String id, String op, JsonObject req) {
        switch (op) {
            case "selection" -> {
                idle();
                int[] t = req.has("x") ? new int[]{LogbookServer.num(req, "x"), LogbookServer.num(req, "y"), LogbookServer.num(req, "z")} : Host.target();
                if (t == null) throw new Failure("not_found", "No block under the crosshair within reach.");
                String dim = server.dimension();
                if (req.has("dimension") && !LogbookServer.str(req, "dimension").equals(dim)) throw new Failure("invalid", "The corner is not in your current dimension " + dim + ".");
                if (!dim.equals(dimension)) first = second = null;
                dimension = dim;
                if (LogbookServer.str(req, "corner").equals("second")) second = t; else first = t;
                reset((first != null && second != null ? "Selection confirmed: " : "Corner set: ") + LogbookServer.str(req, "corner") + " at " + t[0] + " " + t[1] + " " + t[2] + ".");
            }
            case "wand" -> { wand = !wand; message = wand ? "Wand on: left-click sets the first corner, right-click the second." : "Wand off."; }
            case "selection_clear" -> { idle(); first = second = null; dimension = ""; reset("Selection cleared."); }
            case "rewind_preview" -> preview(LogbookServer.str(req, "query"));
            case "rewind_page" -> { page(id, req); return; }
            case "rewind_apply" -> {
                current(req);
                if (!phase.equals("ready")) throw new Failure(ACTIVE.contains(phase) ? "busy" : "stale", "This plan is " + phase + "; it can be applied once, after review.");
                phase = "persisting"; processed = applied = skipped = 0; expires = 0; wait = 3;
                message = "Restoration persisted; it starts shortly.";
            }
            case "rewind_pause" -> {
                if (!Set.of("persisting", "running", "waiting_storage").contains(phase)) throw new Failure("invalid", "No running restoration to pause.");
                resumePhase = phase; phase = "paused"; message = "Paused after " + processed + " of " + blocks + " blocks.";
            }
            case "rewind_resume" -> {
                if (!phase.equals("paused")) throw new Failure("invalid", "No paused restoration to resume.");
                phase = resumePhase; wait = 2; message = "Resumed.";
            }
            case "rewind_cancel" -> {
                if (!ACTIVE.contains(phase) && !phase.equals("ready")) throw new Failure("invalid", "No rewind job to cancel.");
                message = "Cancelled while " + phase + " after " + processed + " of " + blocks + " blocks; " + applied + " applied stay applied.";
                phase = "cancelled"; expires = 0;
            }
        }
        server.send(frame(id));
    }

    void idle() {
        if (ACTIVE.contains(phase)) throw new Failure("busy", "A rewind job is " + phase + "; wait, pause or cancel it first.");
    }

    void reset(String text) {
        phase = ""; plan = ""; query = ""; expires = 0; steps = List.of();
        processed = blocks = applied = skipped = overwrites = unsupported = 0;
        message = text;
    }

    void preview(String text) {
        idle();
        if (first == null || second == null) throw new Failure("invalid", "Select both corners first.");
        Query q = new Query(text + " dimension=" + dimension + " box=" + first[0] + "," + first[1] + "," + first[2] + "," + second[0] + "," + second[1] + "," + second[2], System.currentTimeMillis());
        reset("Scanning the selection.");
        query = text.trim();
        plan = "plan-" + ++plans;
        Map<String, List<JsonObject>> cells = new LinkedHashMap<>();
        for (JsonObject e : server.events) if (q.test(e)) {
            JsonObject m = LogbookServer.meta(e);
            if (m.has("before") || m.has("after")) cells.computeIfAbsent(Query.block(e, "x") + "," + Query.block(e, "y") + "," + Query.block(e, "z"), k -> new ArrayList<>()).add(e);
            else unsupported++;
        }
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, List<JsonObject>> c : cells.entrySet()) {
            List<JsonObject> changes = c.getValue();
            JsonObject earliest = changes.get(changes.size() - 1), latest = changes.get(0);
            String restore = LogbookServer.str(LogbookServer.meta(earliest), "before"), logged = LogbookServer.str(LogbookServer.meta(latest), "after");
            String now = server.current.getOrDefault(c.getKey(), logged);
            boolean supported = changes.stream().noneMatch(e -> LogbookServer.meta(e).has("block_entity")), overwrite = !now.equals(logged);
            TreeSet<String> actors = new TreeSet<>();
            changes.forEach(e -> actors.add(LogbookServer.str(e, "actor_name")));
            JsonObject s = new JsonObject();
            s.add("position", LogbookServer.GSON.toJsonTree(new int[]{Query.block(earliest, "x"), Query.block(earliest, "y"), Query.block(earliest, "z")}));
            s.addProperty("restore", restore); s.addProperty("latest_logged", logged); s.addProperty("current_at_preview", now);
            s.addProperty("will_overwrite_unmatched_state", overwrite); s.addProperty("supported", supported);
            s.addProperty("reason", !supported ? "Block entity contents are not restored; this block is skipped."
                    : changes.size() + " logged change(s) by " + String.join(", ", actors) + "; restores the state before " + Instant.ofEpochMilli(LogbookServer.time(earliest))
                    + (overwrite ? "; the current block differs from the latest logged state and will be overwritten." : "."));
            s.addProperty("actions", changes.size()); s.addProperty("plan", plan);
            out.add(s);
            if (overwrite) overwrites++;
            if (!supported) unsupported++;
        }
        out.sort(Comparator.comparingInt((JsonObject s) -> s.getAsJsonArray("position").get(1).getAsInt())
                .thenComparingInt(s -> s.getAsJsonArray("position").get(0).getAsInt()).thenComparingInt(s -> s.getAsJsonArray("position").get(2).getAsInt()));
        for (int i = 0; i < out.size(); i++) out.get(i).addProperty("row", i + 1);
        steps = out; blocks = out.size(); phase = "scanning"; wait = 3;
        expires = System.currentTimeMillis() + 300_000;
    }

    void page(String id, JsonObject req) {
        current(req);
        if (phase.equals("scanning") || phase.equals("previewing")) throw new Failure("busy", "The preview is still " + phase + ".");
        int page = LogbookServer.num(req, "page"), pages = Math.max(1, (steps.size() + 49) / 50);
        if (page < 1 || page > pages) throw new Failure("not_found", "Page " + page + " is outside 1-" + pages + ".");
        JsonObject f = server.frame(id, "steps");
        f.addProperty("plan", plan); f.addProperty("page", page); f.addProperty("pages", pages); f.addProperty("total", steps.size());
        server.send(f);
        List<JsonObject> part = steps.subList((page - 1) * 50, Math.min(steps.size(), page * 50));
        for (JsonObject s : part) { JsonObject sf = server.frame(id, "step"); sf.add("step", s); server.send(sf); }
        JsonObject end = server.frame(id, "end"); end.addProperty("count", part.size()); server.send(end);
    }

    void current(JsonObject req) {
        if (plan.isEmpty() || !plan.equals(LogbookServer.str(req, "plan"))) throw new Failure("stale", "This plan is not the current reviewed plan. Request a fresh preview.");
        if (phase.equals("ready") && System.currentTimeMillis() > expires) throw new Failure("expired", "This plan expired. Request a fresh preview.");
    }

    void tick() {
        if (phase.equals("ready") && System.currentTimeMillis() > expires) { reset("The reviewed plan expired. Request a fresh preview."); push(); return; }
        if (!Set.of("scanning", "previewing", "persisting", "running").contains(phase)) return;
        if (wait > 0) { wait--; return; }
        wait = 2;
        switch (phase) {
            case "scanning" -> { phase = "previewing"; processed = blocks / 2; message = "Comparing logged states with the world."; }
            case "previewing" -> { phase = "ready"; processed = blocks; message = blocks == 0 ? "No restorable block changes match in the selection." : blocks + " blocks ready for review; " + overwrites + " would overwrite unmatched state."; }
            case "persisting" -> { phase = "running"; message = "Restoring."; }
            default -> {
                if (processed < blocks) {
                    JsonObject s = steps.get(processed++);
                    if (s.get("supported").getAsBoolean()) { applied++; server.current.put(s.get("position").toString().replaceAll("[\\[\\]]", ""), s.get("restore").getAsString()); }
                    else skipped++;
                    message = "Restoring: " + processed + " of " + blocks + " blocks.";
                }
                if (processed >= blocks) { phase = "complete"; message = "Restoration complete: " + applied + " applied, " + skipped + " skipped."; }
            }
        }
        push();
    }

    void push() { server.send(frame(null)); }

    JsonObject frame(String id) {
        JsonObject r = new JsonObject();
        r.addProperty("phase", phase); r.addProperty("plan", plan); r.addProperty("dimension", dimension);
        if (first != null) r.add("first", LogbookServer.GSON.toJsonTree(first));
        if (second != null) r.add("second", LogbookServer.GSON.toJsonTree(second));
        r.addProperty("selectionConfirmed", first != null && second != null); r.addProperty("wand", wand); r.addProperty("message", message);
        r.addProperty("processed", processed); r.addProperty("blocks", blocks); r.addProperty("applied", applied); r.addProperty("skipped", skipped);
        r.addProperty("overwrite_count", overwrites); r.addProperty("unsupported_evidence", unsupported); r.addProperty("query", query);
        JsonObject f = server.frame(id, "rewind");
        f.add("rewind", r); f.addProperty("expires", expires);
        return f;
    }
}
