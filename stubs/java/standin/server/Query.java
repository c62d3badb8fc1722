// Stand-in for the Logbook server plugin's query terms: parses a key=value query and matches event rows.
package standin.server;

import com.google.gson.JsonObject;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class Query {
    final Map<String, String> terms = new LinkedHashMap<>();
    long after = Long.MIN_VALUE, before = Long.MAX_VALUE;
    int limit = 10;
    String source = "local";
    int[] box;

    Query(String text, long now) {
        for (String t : text.trim().split("\\s+")) {
            if (t.isEmpty()) continue;
            int i = t.indexOf('=');
            if (i < 1) throw new IllegalArgumentException("Use key=value terms: " + t);
            terms.put(t.substring(0, i), t.substring(i + 1));
        }
        for (Map.Entry<String, String> e : terms.entrySet()) {
            String v = e.getValue();
            if (v.isBlank()) continue;
            switch (e.getKey()) {
                case "since" -> after = Math.max(after, now - duration(v));
                case "after" -> after = Math.max(after, instant(v));
                case "before" -> before = instant(v);
                case "limit" -> {
                    limit = Integer.parseInt(v);
                    if (limit < 1 || limit > 50) throw new IllegalArgumentException("limit is 1-50 rows per page.");
                }
                case "source" -> source = v;
                case "box" -> box = box(v);
                case "player", "action", "outcome", "mod", "object", "dimension", "servers", "world", "cluster" -> {}
                default -> throw new IllegalArgumentException("Unknown term " + e.getKey() + ".");
            }
        }
    }

    public boolean test(JsonObject e) {
        long t = LogbookServer.time(e);
        if ((after != Long.MIN_VALUE || before != Long.MAX_VALUE) && (t <= 0 || t < after || t >= before)) return false;
        String action = LogbookServer.str(e, "action");
        if (!any("player", LogbookServer.str(e, "actor_name"), LogbookServer.str(e, "actor_id"))
                || !(any("action", action) || action.startsWith("block.") && any("action", "blocks"))
                || !any("outcome", LogbookServer.str(e, "outcome")) || !any("mod", namespace(LogbookServer.str(e, "object_id")))
                || !any("object", id(LogbookServer.str(e, "object_id"))) || !any("dimension", id(LogbookServer.str(e, "dimension")))
                || !any("servers", LogbookServer.str(e, "server_id")) || !any("world", LogbookServer.str(e, "world_id"))) return false;
        if (box == null) return true;
        if (!LogbookServer.located(e)) return false;
        int x = block(e, "x"), y = block(e, "y"), z = block(e, "z");
        return x >= box[0] && y >= box[1] && z >= box[2] && x <= box[3] && y <= box[4] && z <= box[5];
    }

    boolean any(String key, String... values) {
        String term = terms.get(key);
        if (term == null || term.isEmpty()) return true;
        for (String want : term.split(",")) for (String v : values)
            if (!v.isEmpty() && (v.equalsIgnoreCase(want) || (key.equals("object") || key.equals("dimension")) && v.equalsIgnoreCase(id(want)))) return true;
        return false;
    }

    /** The block an event's coordinate lies in. */
    static int block(JsonObject e, String axis) { return (int) Math.floor(e.get(axis).getAsDouble()); }

    static String id(String v) { return v.isEmpty() || v.contains(":") ? v : "minecraft:" + v; }

    static String namespace(String id) { int i = id.indexOf(':'); return i < 0 ? "minecraft" : id.substring(0, i); }

    static int[] box(String v) {
        int[] c = Arrays.stream(v.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
        if (c.length != 6) throw new IllegalArgumentException("box is minX,minY,minZ,maxX,maxY,maxZ.");
        return new int[]{Math.min(c[0], c[3]), Math.min(c[1], c[4]), Math.min(c[2], c[5]), Math.max(c[0], c[3]), Math.max(c[1], c[4]), Math.max(c[2], c[5])};
    }

    static long duration(String v) {
        if (!v.matches("\\d{1,9}[smhdw]")) throw new IllegalArgumentException("Use a duration like 30m, 2h or 7d: " + v);
        long n = Long.parseLong(v.substring(0, v.length() - 1));
        return n * switch (v.charAt(v.length() - 1)) { case 's' -> 1_000L; case 'm' -> 60_000L; case 'h' -> 3_600_000L; case 'd' -> 86_400_000L; default -> 604_800_000L; };
    }

    static long instant(String v) {
        try { return Instant.parse(v).toEpochMilli(); } catch (DateTimeParseException e) { }
        try { return LocalDateTime.parse(v).toInstant(ZoneOffset.UTC).toEpochMilli(); } catch (DateTimeParseException e) { }
        try { return LocalDate.parse(v).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(); } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Use a UTC time such as 2024-05-01T12:00:00Z: " + v);
        }
    }
}
