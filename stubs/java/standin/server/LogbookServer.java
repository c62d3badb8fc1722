// Stand-in for the Logbook server plugin: answers the companion's protocol-1 requests from an events file.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_7439;
import standin.host.Host;

public class LogbookServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final List<String> FEATURES = List.of("inspect", "teleport", "teleport_preview", "selection", "selection_clear", "wand",
            "rewind_preview", "rewind_status", "rewind_page", "rewind_apply", "rewind_pause", "rewind_resume", "rewind_cancel", "cancel",
            "page", "status", "coverage", "servers", "aggregate", "protect", "export", "save", "run", "block_action_filter",
            "local_search", "combined_search", "central_search");
    static final List<String> GROUPS = List.of("action", "actor_id", "server_id", "namespace", "object_id", "outcome", "dimension", "time");
    final List<JsonObject> events = new ArrayList<>();
    final Map<String, String> current = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, String> saved = new HashMap<>(), cases = new HashMap<>();
    final Map<String, Landing> landings = new HashMap<>();
    final Deque<Line> outbox = new ArrayDeque<>();
    final Rewind rewind = new Rewind(this);
    long ticks;
    int sessionCount;

    record Line(long tick, String text) {}
    record Session(String id, String query, String source, int limit, List<JsonObject> rows) {
        int pages() { return Math.max(1, (rows.size() + limit - 1) / limit); }
    }
    record Landing(String session, int row, String dimension, double x, double y, double z, long expires) {}
    static final class Failure extends RuntimeException {
        final String code;
        Failure(String code, String message) { super(message); this.code = code; }
    }

    public LogbookServer(Path file) {
        long now = System.currentTimeMillis();
        JsonElement root;
        try { root = JsonParser.parseString(Files.readString(file)); } catch (IOException e) { throw new UncheckedIOException(e); }
        JsonArray rows = root.isJsonArray() ? root.getAsJsonArray() : root.getAsJsonObject().getAsJsonArray("events");
        if (root.isJsonObject() && root.getAsJsonObject().has("current"))
            root.getAsJsonObject().getAsJsonObject("current").entrySet().forEach(e -> current.put(e.getKey(), e.getValue().getAsString()));
        for (JsonElement e : rows) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            if (o.has("ago")) o.addProperty("timestamp", now - Query.duration(o.remove("ago").getAsString()));
            else if (o.has("timestamp") && !o.getAsJsonPrimitive("timestamp").isNumber()) o.addProperty("timestamp", Instant.parse(o.get("timestamp").getAsString()).toEpochMilli());
            if (!o.has("event_id")) o.addProperty("event_id", "ev-" + (events.size() + 1));
            events.add(o);
        }
        events.sort(Comparator.comparingLong(LogbookServer::time).reversed());
    }

    public boolean advertised() {
        var player = class_310.method_1551().field_1724;
        return player != null && player.method_5687(4);
    }

    public void command(String command) {
        if (!command.startsWith("logbook ")) return;
        String id = null;
        try {
            JsonObject req = JsonParser.parseString(command.substring(8)).getAsJsonObject();
            id = req.has("id") ? req.get("id").getAsString() : null;
            if (!advertised()) throw new Failure("unauthorized", "Your permission level does not allow Logbook requests.");
            handle(id, str(req, "op"), req);
        } catch (Failure f) {
            error(id, f.code, f.getMessage());
        } catch (RuntimeException e) {
            error(id, "invalid", "Invalid request: " + e.getMessage());
        }
    }

    public void tick() {
        rewind.tick();
        class_634 handler = class_310.method_1551().method_1562();
        while (!outbox.isEmpty() && outbox.peek().tick() < ticks) {
            String line = outbox.poll().text();
            if (handler != null) handler.method_43596(new class_7439(class_2561.method_43470(line), false));
        }
        ticks++;
    }

    void handle(String id, String op, JsonObject req) {
        switch (op) {
            case "hello" -> { JsonObject f = frame(id, "hello"); f.addProperty("protocol", 1); f.add("features", GSON.toJsonTree(FEATURES)); send(f); }
            case "search" -> search(id, str(req, "query"));
            case "run" -> {
                String query = saved.get(str(req, "name"));
                if (query == null) throw new Failure("not_found", "No saved query named " + str(req, "name") + ".");
                search(id, query);
            }
            case "page" -> page(id, session(req), num(req, "page"));
            case "detail" -> { JsonObject f = frame(id, "detail"); f.add("event", row(session(req), num(req, "row"))); send(f); }
            case "cancel" -> send(result(id, "cancel", "Session " + sessions.remove(session(req).id()).id() + " cancelled; its rows are released."));
            case "inspect" -> inspect(id);
            case "teleport_preview" -> teleportPreview(id, req);
            case "teleport" -> teleport(id, req);
            case "status" -> { JsonObject f = result(id, "status", "Status read."); f.addProperty("status", status()); send(f); }
            case "coverage" -> { JsonObject f = result(id, "coverage", "Coverage read from " + events.size() + " stored events."); f.add("coverage", coverage()); send(f); }
            case "servers" -> summary(id, "servers", "server_id", events, num(req, "page"));
            case "aggregate" -> {
                String group = str(req, "group");
                if (!GROUPS.contains(group)) throw new Failure("invalid", "Unknown group " + group + ".");
                summary(id, "aggregate", group, session(req).rows(), num(req, "page"));
            }
            case "export" -> export(id, session(req));
            case "protect" -> {
                JsonObject row = row(session(req), num(req, "row"));
                String kase = str(req, "case").trim();
                if (kase.isEmpty()) throw new Failure("invalid", "A nonblank case ID is required.");
                cases.put(str(row, "event_id"), kase);
                send(result(id, "protect", "Event " + str(row, "event_id") + " is held for case " + kase + "."));
            }
            case "save" -> {
                Session s = session(req);
                String name = str(req, "name");
                if (!name.matches("[A-Za-z0-9_-]{1,32}")) throw new Failure("invalid", "Use 1-32 ASCII letters, digits, _ or -.");
                saved.put(name, s.query());
                send(result(id, "save", "Saved query " + name + ": " + s.query()));
            }
            case "selection", "wand", "selection_clear", "rewind_preview", "rewind_page", "rewind_apply", "rewind_status", "rewind_pause",
                    "rewind_resume", "rewind_cancel" -> rewind.handle(id, op, req);
            default -> throw new Failure("unsupported", "Unsupported operation " + op + ".");
        }
    }

    void search(String id, String query) {
        Query q = new Query(query, System.currentTimeMillis());
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject e : events) if (q.test(e)) {
            JsonObject r = e.deepCopy();
            r.addProperty("row", rows.size() + 1);
            rows.add(r);
        }
        Session s = new Session("s" + ++sessionCount, query.trim(), q.source, q.limit, rows);
        sessions.put(s.id(), s);
        page(id, s, 1);
    }

    void page(String id, Session s, int page) {
        if (page < 1 || page > s.pages()) throw new Failure("not_found", "Page " + page + " is outside 1-" + s.pages() + ".");
        JsonObject f = frame(id, "page");
        f.addProperty("session", s.id()); f.addProperty("page", page); f.addProperty("pages", s.pages()); f.addProperty("total", s.rows().size());
        f.addProperty("source", s.source()); f.addProperty("filters", s.query()); f.addProperty("partial", false);
        f.addProperty("message", s.rows().size() + " matching events in the " + s.source() + " store; capture complete.");
        send(f);
        List<JsonObject> rows = s.rows().subList((page - 1) * s.limit(), Math.min(s.rows().size(), page * s.limit()));
        for (JsonObject r : rows) { JsonObject rf = frame(id, "row"); rf.add("row", r); send(rf); }
        JsonObject end = frame(id, "end"); end.addProperty("count", rows.size()); send(end);
    }

    void inspect(String id) {
        int[] t = Host.target();
        if (t == null) throw new Failure("not_found", "No block under the crosshair within reach.");
        search(id, "dimension=" + dimension() + " box=" + (t[0] - 1) + "," + (t[1] - 1) + "," + (t[2] - 1) + "," + (t[0] + 1) + "," + (t[1] + 1) + "," + (t[2] + 1));
    }

    void teleportPreview(String id, JsonObject req) {
        Session s = session(req);
        JsonObject row = row(s, num(req, "row"));
        if (!located(row)) throw new Failure("not_found", "This event has no recorded location.");
        String token = UUID.randomUUID().toString();
        Landing l = new Landing(s.id(), num(req, "row"), str(row, "dimension"), row.get("x").getAsDouble(), row.get("y").getAsDouble() + 1, row.get("z").getAsDouble(), System.currentTimeMillis() + 30_000);
        landings.put(token, l);
        JsonObject f = landing(result(id, "teleport_preview", "Landing above the recorded block; review it before travelling."), l);
        f.addProperty("token", token); f.addProperty("expires", l.expires());
        send(f);
    }

    void teleport(String id, JsonObject req) {
        Landing l = landings.remove(str(req, "token"));
        if (l == null) throw new Failure("stale", "Unknown or already used landing token.");
        if (!l.session().equals(str(req, "session")) || l.row() != num(req, "row")) throw new Failure("invalid", "The token was issued for another event.");
        if (System.currentTimeMillis() > l.expires()) throw new Failure("expired", "Landing proposal expired. Find a fresh landing.");
        Host.teleport(l.dimension(), l.x(), l.y(), l.z());
        send(landing(result(id, "teleport", "Teleported to " + l.dimension() + " " + l.x() + " " + l.y() + " " + l.z() + "."), l));
    }

    JsonObject landing(JsonObject f, Landing l) {
        f.addProperty("dimension", l.dimension()); f.addProperty("x", l.x()); f.addProperty("y", l.y()); f.addProperty("z", l.z());
        return f;
    }

    String status() {
        if (events.isEmpty()) return "Storage online; no events recorded.";
        TreeSet<String> actors = new TreeSet<>(), servers = new TreeSet<>();
        long first = Long.MAX_VALUE, last = 0;
        for (JsonObject e : events) {
            actors.add(str(e, "actor_id").isEmpty() ? str(e, "actor_name") : str(e, "actor_id"));
            servers.add(str(e, "server_id"));
            if (time(e) > 0) { first = Math.min(first, time(e)); last = Math.max(last, time(e)); }
        }
        return "Storage online; " + events.size() + " events from " + (last == 0 ? "unknown times" : Instant.ofEpochMilli(first) + " to " + Instant.ofEpochMilli(last))
                + "; " + actors.size() + " actors; servers " + String.join(", ", servers) + "; " + cases.size() + " protected; capture queue empty.";
    }

    JsonObject coverage() {
        TreeSet<String> hooks = new TreeSet<>(), integrations = new TreeSet<>();
        int failures = 0;
        for (JsonObject e : events) {
            hooks.add(str(e, "action"));
            if (!str(e, "integration").isEmpty()) integrations.add(str(e, "integration"));
            if (!located(e)) failures++;
        }
        JsonObject c = new JsonObject();
        c.addProperty("hooks", String.join(", ", hooks));
        c.addProperty("integrations", integrations.isEmpty() ? "none" : String.join(", ", integrations));
        c.addProperty("events", events.size());
        c.addProperty("failures", failures);
        return c;
    }

    void summary(String id, String kind, String group, List<JsonObject> rows, int page) {
        Map<String, long[]> counts = new LinkedHashMap<>();
        for (JsonObject e : rows) {
            String v = switch (group) {
                case "namespace" -> Query.namespace(str(e, "object_id"));
                case "time" -> String.valueOf(time(e) <= 0 ? 0 : time(e) - time(e) % 3_600_000);
                default -> str(e, group);
            };
            long[] c = counts.computeIfAbsent(v, k -> new long[]{0, Long.MAX_VALUE, 0});
            c[0]++; c[1] = Math.min(c[1], time(e)); c[2] = Math.max(c[2], time(e));
        }
        List<Map.Entry<String, long[]>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort(Comparator.comparingLong((Map.Entry<String, long[]> e) -> -e.getValue()[0]).thenComparing(Map.Entry::getKey));
        int pages = Math.max(1, (sorted.size() + 9) / 10);
        if (page < 1 || page > pages) throw new Failure("not_found", "Page " + page + " is outside 1-" + pages + ".");
        JsonArray out = new JsonArray();
        for (Map.Entry<String, long[]> e : sorted.subList((page - 1) * 10, Math.min(sorted.size(), page * 10))) {
            JsonObject r = new JsonObject();
            if (group.equals("time")) r.addProperty("value", Long.parseLong(e.getKey()));
            else r.addProperty(kind.equals("servers") ? "server_id" : "value", e.getKey());
            r.addProperty("count", e.getValue()[0]);
            if (kind.equals("servers")) { r.addProperty("first", e.getValue()[1]); r.addProperty("last", e.getValue()[2]); }
            out.add(r);
        }
        JsonObject s = new JsonObject();
        s.addProperty("kind", kind); s.addProperty("group", group); s.addProperty("page", page); s.addProperty("pages", pages);
        s.add("rows", out);
        s.addProperty("message", counts.size() + (kind.equals("servers") ? " authorized servers" : " groups over " + rows.size() + " rows"));
        JsonObject f = result(id, kind, s.get("message").getAsString());
        f.add("summary", s);
        send(f);
    }

    void export(String id, Session s) {
        try {
            Path path = Files.createTempFile("logbook-export-" + s.id() + "-", ".ndjson");
            StringBuilder b = new StringBuilder();
            for (JsonObject r : s.rows()) b.append(GSON.toJson(r)).append('\n');
            Files.writeString(path, b);
            JsonObject f = result(id, "export", "Exported " + s.rows().size() + " rows to " + path + ".");
            f.addProperty("path", path.toString());
            send(f);
        } catch (IOException e) {
            throw new Failure("invalid", "Export failed: " + e.getMessage());
        }
    }

    Session session(JsonObject req) {
        Session s = sessions.get(str(req, "session"));
        if (s == null) throw new Failure("stale", "Unknown or expired session " + str(req, "session") + ". Search again.");
        return s;
    }

    JsonObject row(Session s, int row) {
        if (row < 1 || row > s.rows().size()) throw new Failure("not_found", "Row " + row + " is not in session " + s.id() + ".");
        return s.rows().get(row - 1);
    }

    String dimension() {
        var world = class_310.method_1551().field_1687;
        if (world == null) throw new Failure("invalid", "Not in a world.");
        return world.method_27983().method_29177().toString();
    }

    JsonObject frame(String id, String type) {
        JsonObject f = new JsonObject();
        if (id != null) f.addProperty("id", id);
        f.addProperty("t", type);
        return f;
    }

    JsonObject result(String id, String op, String message) {
        JsonObject f = frame(id, "result");
        f.addProperty("op", op); f.addProperty("state", "ready"); f.addProperty("message", message);
        return f;
    }

    void error(String id, String code, String message) {
        JsonObject f = frame(id, "error");
        f.addProperty("code", code); f.addProperty("message", message);
        send(f);
    }

    void send(JsonObject frame) { outbox.add(new Line(ticks, "[logbook/1] " + GSON.toJson(frame))); }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject o, String key) {
        if (!o.has(key)) throw new Failure("invalid", "Missing field " + key + ".");
        return o.get(key).getAsInt();
    }

    static long time(JsonObject e) { return e.has("timestamp") ? e.get("timestamp").getAsLong() : 0; }

    static JsonObject meta(JsonObject e) { return e.has("metadata") ? e.getAsJsonObject("metadata") : new JsonObject(); }

    static boolean located(JsonObject e) {
        String kind = str(meta(e), "location_kind");
        return e.has("x") && e.has("y") && e.has("z") && !kind.equals("unavailable") && !kind.equals("unknown");
    }
}
