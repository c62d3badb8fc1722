package co.playcdu.logbook.companion.core;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Query terms are space-separated key=value pairs. A box is six inclusive block coordinates
 * minX,minY,minZ,maxX,maxY,maxZ. A rewind query never carries the area terms: the server-confirmed
 * selection supplies area and dimension.
 */
public final class QueryValidator {
    private QueryValidator() {}

    private static final int LIMIT = 220;
    private static final List<String> SEARCH_TERMS = List.of("since", "after", "before", "player", "action", "outcome",
            "mod", "object", "source", "servers", "cluster", "world", "dimension", "box", "limit");
    /** Terms a rewind query drops: the selection supplies area and dimension, and a preview takes no source or page size. */
    public static final List<String> AREA_TERMS = List.of("source", "servers", "cluster", "world", "dimension", "box", "limit");
    private static final String ID = "[a-z0-9_.-]+", NAMESPACED = "(?:[a-z0-9_.-]+:)?[a-z0-9_./-]+", WORD = "[A-Za-z0-9_.:-]{1,64}";

    /** Splits on whitespace and on the first '='; terms without a key are skipped and the last one wins. */
    public static Map<String, String> terms(String query) {
        Map<String, String> terms = new LinkedHashMap<>();
        for (String term : query.trim().split("\\s+")) {
            int eq = term.indexOf('=');
            if (eq > 0) terms.put(term.substring(0, eq), term.substring(eq + 1));
        }
        return terms;
    }

    /** Errors of a query text, keyed by term ("query" for text that is no key=value term). */
    public static Map<String, String> errors(String query, boolean rewind) {
        Map<String, String> errors = new LinkedHashMap<>();
        for (String term : query.trim().split("\\s+"))
            if (!term.isEmpty() && term.indexOf('=') <= 0) errors.putIfAbsent("query", "Unreadable filter \"" + term + "\": use key=value.");
        errors.putAll(errors(terms(query), rewind));
        return Collections.unmodifiableMap(errors);
    }

    /** Errors of parsed terms, keyed by term, in term order. Blank values count as absent. */
    public static Map<String, String> errors(Map<String, String> terms, boolean rewind) {
        Map<String, String> t = new LinkedHashMap<>(), errors = new LinkedHashMap<>();
        terms.forEach((k, v) -> { if (v != null && !v.isBlank()) t.put(k, v.trim()); });
        t.forEach((key, value) -> {
            String error = !SEARCH_TERMS.contains(key) ? "Unknown filter \"" + key + "\"."
                    : rewind && AREA_TERMS.contains(key) ? label(key) + ": not used in a rewind."
                    : check(key, value);
            if (error != null) errors.put(key, error);
        });
        if (t.containsKey("since") && t.containsKey("after")) errors.putIfAbsent("after", "Start UTC: use either a relative time or a start time, not both.");
        long after = t.containsKey("after") ? instant(t.get("after")) : -1, before = t.containsKey("before") ? instant(t.get("before")) : -1;
        if (after >= 0 && before >= 0 && before <= after) errors.putIfAbsent("before", "End UTC: must be later than the start.");
        if (rewind && !t.containsKey("since") && !t.containsKey("after")) errors.putIfAbsent("since", "Relative time: a rewind needs a time, such as 24h.");
        if (!rewind && t.containsKey("box") && !t.containsKey("dimension")) errors.putIfAbsent("dimension", "Dimension: required with an area.");
        if (!rewind && t.containsKey("cluster") && !"central".equals(t.get("source"))) errors.putIfAbsent("cluster", "Cluster: central searches only.");
        return Collections.unmodifiableMap(errors);
    }

    /** UTF-16 units of a complete compact JSON request. */
    public static int utf16Length(String json) { return json.length(); }

    /** The validation of a complete request: term or field errors plus the 220-unit limit. */
    public static Models.Validation validation(Map<String, String> errors, String json) {
        int length = utf16Length(json);
        if (length <= LIMIT) return new Models.Validation(errors.isEmpty(), errors, length);
        Map<String, String> all = new LinkedHashMap<>(errors);
        all.put("request", "Request is " + length + " / " + LIMIT + " UTF-16 units; remove a filter.");
        return new Models.Validation(false, Collections.unmodifiableMap(all), length);
    }

    /** Epoch millis of a UTC time (2024-05-01T12:00:00Z, 2024-05-01T12:00 or 2024-05-01), or -1. */
    static long instant(String value) {
        try { return Instant.parse(value).toEpochMilli(); } catch (RuntimeException ignored) {}
        try { return LocalDateTime.parse(value).toInstant(ZoneOffset.UTC).toEpochMilli(); } catch (RuntimeException ignored) {}
        try { return LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(); } catch (RuntimeException ignored) {}
        return -1;
    }

    /** Milliseconds of a relative duration such as 30m, 2h, 7d (units s, m, h, d, w), or -1. */
    public static long duration(String value) {
        if (!value.matches("[1-9][0-9]{0,5}[smhdw]")) return -1;
        long n = Long.parseLong(value.substring(0, value.length() - 1));
        return n * switch (value.charAt(value.length() - 1)) { case 's' -> 1_000L; case 'm' -> 60_000L; case 'h' -> 3_600_000L; case 'd' -> 86_400_000L; default -> 604_800_000L; };
    }

    private static String check(String key, String v) {
        return switch (key) {
            case "since" -> duration(v) < 0 ? "Relative time: a number and unit, such as 30m, 2h or 7d." : null;
            case "after", "before" -> instant(v) < 0 ? label(key) + ": a UTC time such as 2024-05-01T12:00:00Z." : null;
            case "player" -> v.matches("[A-Za-z0-9_]{1,16}|[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}") ? null : "Player: an exact name (1\u201316 letters, digits or _) or a UUID.";
            case "action" -> v.matches(ID + "(," + ID + ")*") ? null : "Actions: comma-separated IDs such as block.break.";
            case "outcome" -> v.matches("[a-z_]+(,[a-z_]+)*") ? null : "Outcome: a word such as completed or attempted.";
            case "mod" -> v.matches("[a-z0-9_.-]{1,64}") ? null : "Mod: an object namespace such as minecraft.";
            case "object" -> v.matches(NAMESPACED) ? null : "Object: an exact ID such as minecraft:stone.";
            case "source" -> List.of("local", "combined", "central").contains(v) ? null : "Source: local, combined or central.";
            case "servers" -> v.matches("[A-Za-z0-9_.-]+(,[A-Za-z0-9_.-]+)*") ? null : "Servers: comma-separated server IDs.";
            case "cluster", "world" -> v.matches(WORD) ? null : label(key) + ": an exact ID without spaces.";
            case "dimension" -> v.matches(NAMESPACED) ? null : "Dimension: an exact ID such as minecraft:overworld.";
            case "box" -> SelectedArea.parse("", v) == null ? "Area: six whole numbers minX,minY,minZ,maxX,maxY,maxZ, each min \u2264 max." : null;
            default -> v.matches("[1-9][0-9]?") && Integer.parseInt(v) <= 50 ? null : "Rows per page: a whole number from 1 to 50.";
        };
    }

    private static String label(String key) {
        return switch (key) {
            case "after" -> "Start UTC"; case "before" -> "End UTC"; case "box" -> "Area"; case "limit" -> "Rows per page";
            default -> Character.toUpperCase(key.charAt(0)) + key.substring(1);
        };
    }
}
