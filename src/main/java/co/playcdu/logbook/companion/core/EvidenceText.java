/*
 * Static helpers that turn one event map (keys such as action, outcome, actor_name, object_id,
 * quantity, x, y, z, timestamp and a nested metadata map) into display strings. Every lookup goes
 * through str, num and metadata, which yield "", 0 or an empty map when a key is absent or holds
 * another type, so a sparse or malformed row still renders. The location methods all require
 * finite coordinates from coordinates() and a location_kind from kind() outside NO_LOCATION.
 * quality() tests its cases in a fixed order, so earlier labels win.
 */
package co.playcdu.logbook.companion.core;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Readable text for one event row. Wording never claims more than the record proves: a
 * non-completed outcome is named, and a location of unknown kind is not called a target.
 */
public final class EvidenceText {
    private EvidenceText() {}

    /**
     * The zone is fixed to UTC, so the same timestamp renders identically whatever the machine's
     * default zone is.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);
    /**
     * Actions missing from this table fall back to words(), so "mod.custom_thing" reads "mod
     * custom thing". Map.ofEntries rejects duplicate keys when the class loads.
     */
    private static final Map<String, String> VERBS = Map.ofEntries(Map.entry("block.break", "broke"), Map.entry("block.place", "placed"),
            Map.entry("block.change", "changed"), Map.entry("explosion.block", "exploded"), Map.entry("fire.change", "burned"),
            Map.entry("item.drop", "dropped"), Map.entry("item.pickup", "picked up"), Map.entry("inventory.slot_snapshot", "slot observed"),
            Map.entry("player.state", "position sampled"), Map.entry("rewind.block", "restored"), Map.entry("carryon.block_pickup", "picked up block"),
            Map.entry("carryon.block_place", "placed carried block"), Map.entry("create.block_change", "changed by machine"));
    /**
     * Compared against the lowercased kind from kind(), so "Unknown" also matches.
     */
    static final Set<String> NO_LOCATION = Set.of("unavailable", "unknown");

    /**
     * Row {actor_name "builder1", action "block.break", object_id "minecraft:stone"} gives
     * "builder1 broke minecraft:stone". A blank object_id drops the object part.
     */
    public static String summary(Map<String, Object> e) { return actor(e) + " " + action(e) + (str(e, "object_id").isBlank() ? "" : " " + objectLine(e)); }

    /** Exact coordinates as stored, without the dimension. */
    public static String location(Map<String, Object> e) {
        if (!coordinates(e) || NO_LOCATION.contains(kind(e))) return "Unknown location";
        // exact() keeps stored precision without trailing zeros or exponent: 64.250 reads "64.25"
        // and 1000.0 reads "1000".
        return exact(e.get("x")) + ", " + exact(e.get("y")) + ", " + exact(e.get("z"));
    }

    /** Block coordinates (floored) for lists. */
    public static String displayLocation(Map<String, Object> e) {
        if (!coordinates(e) || NO_LOCATION.contains(kind(e))) return "Unknown location";
        // Flooring rather than casting sends negatives down, so -0.5 becomes -1, not 0.
        return (long) Math.floor(num(e, "x")) + ", " + (long) Math.floor(num(e, "y")) + ", " + (long) Math.floor(num(e, "z"));
    }

    public static String utc(Map<String, Object> e) {
        // A missing or non-numeric timestamp becomes 0, and any value of 0 or below reads "Unknown
        // time".
        long t = e.get("timestamp") instanceof Number n ? n.longValue() : 0;
        return t <= 0 ? "Unknown time" : UTC.format(Instant.ofEpochMilli(t));
    }

    public static String locationKind(Map<String, Object> e) {
        String kind = kind(e);
        return switch (kind) {
            case "block", "target", "block_target" -> "Changed block; the point is the block target.";
            case "actor", "player" -> "Actor position; the changed target may differ.";
            case "machine", "source" -> "Machine or source position; the changed target may differ.";
            case "unavailable" -> "Not recorded; do not infer a target.";
            case "unknown" -> "Unknown; do not infer a target.";
            // An empty kind means metadata has no String location_kind; player.state rows are then
            // named as samples.
            case "" -> positionSample(e) ? "Player-state sample; not a block target." : "Unspecified; do not infer a target.";
            default -> "Recorded as " + kind + "; do not infer a target.";
        };
    }

    /** Finite x, y, z, a dimension, and a location kind other than unavailable or unknown. */
    public static boolean hasKnownLocation(Map<String, Object> e) {
        // Stricter than location(): a blank dimension also makes the location unknown.
        return coordinates(e) && !str(e, "dimension").isBlank() && !NO_LOCATION.contains(kind(e));
    }

    /** Short display name: name, else a shortened id, else the actor kind. */
    public static String actor(Map<String, Object> e) {
        String name = str(e, "actor_name"), id = str(e, "actor_id");
        // An id over 12 characters shows its first 8 plus an ellipsis, so a 36-character UUID
        // shows 8. Ids of 1 to 12 characters show whole.
        return !name.isBlank() ? name : id.length() > 12 ? id.substring(0, 8) + "\u2026" : !id.isBlank() ? id : fallback(str(e, "actor_kind"), "Unknown actor");
    }

    /** "Who" label: name, else the full stored id, else the actor kind. */
    public static String actorLabel(Map<String, Object> e) {
        return fallback(str(e, "actor_name"), fallback(str(e, "actor_id"), fallback(str(e, "actor_kind"), "Unknown actor")));
    }

    /** A past-tense verb for completed (or unrecorded) outcomes; otherwise the outcome and the plain action. */
    public static String action(Map<String, Object> e) {
        String raw = str(e, "action"), outcome = str(e, "outcome");
        if (raw.isBlank()) return "unknown action";
        // "block.break" with outcome "completed" or blank reads "broke"; with outcome "attempted"
        // it reads "attempted block break".
        return outcome.isBlank() || outcome.equals("completed") ? VERBS.getOrDefault(raw, words(raw)) : outcome + " " + words(raw);
    }

    public static String objectLine(Map<String, Object> e) {
        String object = fallback(str(e, "object_id"), "no recorded object");
        Map<?, ?> m = metadata(e);
        String unit = fallback(str(m, "unit"), str(m, "quantity_unit"));
        // The quantity is hidden only when it is exactly 1 with no unit, or is not a Number.
        // Quantity 3 gives "minecraft:stone × 3", and quantity 1 with unit "mB" gives
        // "minecraft:stone × 1 mB".
        if (!(e.get("quantity") instanceof Number q) || q.doubleValue() == 1 && unit.isBlank()) return object;
        return object + " \u00d7 " + exact(q) + (unit.isBlank() ? "" : " " + unit);
    }

    public static String quality(Map<String, Object> e) {
        String outcome = str(e, "outcome");
        Map<?, ?> m = metadata(e);
        // Position samples are labelled before the time check, so a sample without a timestamp
        // still reads as a sample.
        if (positionSample(e)) return "Position sample; not a block edit or transfer";
        if (!(e.get("timestamp") instanceof Number t) || t.longValue() <= 0) return "Legacy / unknown time";
        // legacy() returns true for a blank outcome, so every later case sees a non-blank outcome.
        if (legacy(e)) return "Legacy format; completion not recorded";
        if (str(e, "action").equals("inventory.slot_snapshot")) return "Slot observation; no transfer proof";
        if (outcome.equals("attempted")) return "Attempted; completion unproven";
        // Comes after the attempted check, so an attempt carrying before and after still reads as
        // unproven.
        if (m.containsKey("before") && m.containsKey("after")) return "Captured before / after";
        return switch (outcome) {
            case "completed" -> str(e, "integration").isBlank() ? "Completion recorded" : "Integration completion recorded";
            case "observed" -> "Observed; inspect integration context";
            // Outcome "denied" reads "Recorded denied".
            default -> "Recorded " + outcome;
        };
    }

    public static boolean positionSample(Map<String, Object> e) { return str(e, "action").equals("player.state"); }

    /** The legacy format recorded no outcome; it may also be marked by evidence_quality "legacy...". */
    public static boolean legacy(Map<String, Object> e) {
        // The prefix test ignores case, so "Legacy-v1" also matches.
        return str(e, "outcome").isBlank() || str(e, "evidence_quality").toLowerCase(Locale.ROOT).startsWith("legacy");
    }

    public static String legacyAction(Map<String, Object> e) {
        if (positionSample(e)) return "Position sample";
        String raw = str(e, "action");
        // "block.break" gives "Block break (logged; completion not recorded)".
        return raw.isBlank() ? "Unknown action" : capital(words(raw)) + " (logged; completion not recorded)";
    }

    /** "minecraft:oak_stairs facing=north half=bottom" reads "Oak stairs (facing north, half bottom)". */
    public static String friendlyState(String capturedState) {
        // "minecraft:oak_stairs facing=north half=bottom" splits into three parts. The id part
        // becomes "Oak stairs", then the loop appends " (facing north" and ", half bottom)". A
        // lone id gets no parentheses.
        String s = capturedState == null ? "" : capturedState.trim();
        if (s.isEmpty()) return "Not captured";
        String[] parts = s.split("\\s+");
        int colon = parts[0].indexOf(':');
        // Only the minecraft namespace is dropped: "mod:thing" reads "Mod:thing".
        String id = colon > 0 && parts[0].startsWith("minecraft:") ? parts[0].substring(colon + 1) : parts[0];
        StringBuilder out = new StringBuilder(capital(id.replace('_', ' ')));
        for (int i = 1; i < parts.length; i++) out.append(i == 1 ? " (" : ", ").append(parts[i].replace('=', ' ')).append(i == parts.length - 1 ? ")" : "");
        return out.toString();
    }

    static String kind(Map<String, Object> e) { return str(metadata(e), "location_kind").toLowerCase(Locale.ROOT); }

    static boolean coordinates(Map<String, Object> e) {
        // Rejects missing, non-numeric, NaN and infinite values on any axis.
        for (String k : new String[]{"x", "y", "z"}) if (!(e.get(k) instanceof Number n) || !Double.isFinite(n.doubleValue())) return false;
        return true;
    }

    static double num(Map<String, Object> e, String key) { return e.get(key) instanceof Number n ? n.doubleValue() : 0; }

    /**
     * Unlike Models.string, non-String values read as "" rather than as their text.
     */
    static String str(Map<?, ?> m, String key) { return m.get(key) instanceof String s ? s : ""; }

    /**
     * Returns an empty map when metadata is missing, so callers read keys without null checks.
     */
    static Map<?, ?> metadata(Map<String, Object> e) { return e.get("metadata") instanceof Map<?, ?> m ? m : Map.of(); }

    private static String exact(Object n) {
        // Casts without checking. Callers pass only values already confirmed as Numbers.
        double d = ((Number) n).doubleValue();
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    private static String words(String id) { return id.replace('.', ' ').replace('_', ' '); }

    private static String capital(String s) { return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1); }

    private static String fallback(String s, String other) { return s.isBlank() ? other : s; }
}
