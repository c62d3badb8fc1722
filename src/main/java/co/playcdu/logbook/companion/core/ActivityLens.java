package co.playcdu.logbook.companion.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Local filtering and grouping of received rows for the AR lens; pure, runs on a worker thread. */
public final class ActivityLens {
    private ActivityLens() {}

    public record Option(String id, String label) {}

    /** Rows at one block: event is the latest of count rows; x, y, z the marker point. */
    public record Hotspot(Map<String, Object> event, int count, double x, double y, double z, String title, String subtitle) {}

    public record View(List<Map<String, Object>> events, List<Hotspot> hotspots, int unknownLocations, int unknownTimes) {}

    /** The id actors() gives for the event's actor: actor_id, else actor_name, else actor_kind. */
    public static String actorId(Map<String, Object> event) {
        String id = EvidenceText.str(event, "actor_id"), name = EvidenceText.str(event, "actor_name");
        return !id.isBlank() ? id : !name.isBlank() ? name : EvidenceText.str(event, "actor_kind");
    }

    /**
     * Rows matching the actor and action ids ("" = any) and, when maxAgeMillis > 0, newer than
     * now - maxAgeMillis (rows of unknown time are then excluded and counted), that have a known
     * location in the dimension within rangeBlocks of x, y, z. Hotspots group them by block,
     * nearest first.
     */
    public static View build(List<Map<String, Object>> records, String dimension, double x, double y, double z, String actorFilterId,
                             String actionFilterId, int rangeBlocks, long maxAgeMillis, long nowMillis) {
        List<Map<String, Object>> events = new ArrayList<>();
        Map<String, List<Map<String, Object>>> cells = new LinkedHashMap<>();
        int unknownLocations = 0, unknownTimes = 0;
        for (Map<String, Object> e : records) {
            if (!actorFilterId.isBlank() && !actorId(e).equals(actorFilterId)) continue;
            if (!actionFilterId.isBlank() && !EvidenceText.str(e, "action").equals(actionFilterId)) continue;
            long time = time(e);
            if (maxAgeMillis > 0 && time <= 0) { unknownTimes++; continue; }
            if (maxAgeMillis > 0 && time < nowMillis - maxAgeMillis) continue;
            if (!EvidenceText.hasKnownLocation(e)) { unknownLocations++; continue; }
            double[] p = point(e);
            if (!dimension.equals(e.get("dimension")) || sq(p[0] - x) + sq(p[1] - y) + sq(p[2] - z) > (double) rangeBlocks * rangeBlocks) continue;
            events.add(e);
            cells.computeIfAbsent(Math.floor(p[0]) + "," + Math.floor(p[1]) + "," + Math.floor(p[2]), k -> new ArrayList<>()).add(e);
        }
        List<Hotspot> hotspots = new ArrayList<>();
        for (List<Map<String, Object>> group : cells.values()) {
            Map<String, Object> latest = group.get(0);
            for (Map<String, Object> e : group) if (time(e) >= time(latest)) latest = e;
            double[] p = point(latest);
            hotspots.add(new Hotspot(latest, group.size(), p[0], p[1], p[2], EvidenceText.actor(latest) + " \u00b7 " + EvidenceText.action(latest),
                    EvidenceText.utc(latest) + (group.size() > 1 ? " \u00b7 latest of " + group.size() : "")));
        }
        hotspots.sort(Comparator.comparingDouble(h -> sq(h.x() - x) + sq(h.y() - y) + sq(h.z() - z)));
        return new View(List.copyOf(events), List.copyOf(hotspots), unknownLocations, unknownTimes);
    }

    /** Distinct actors, most rows first; the label carries the row count. */
    public static List<Option> actors(List<Map<String, Object>> records) {
        return options(records, ActivityLens::actorId, EvidenceText::actorLabel);
    }

    public static List<Option> actions(List<Map<String, Object>> records) {
        return options(records, e -> EvidenceText.str(e, "action"), e -> EvidenceText.str(e, "action"));
    }

    private static List<Option> options(List<Map<String, Object>> records, Function<Map<String, Object>, String> id,
                                        Function<Map<String, Object>, String> label) {
        Map<String, String> labels = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Map<String, Object> e : records) {
            String key = id.apply(e);
            if (key.isBlank()) continue;
            labels.putIfAbsent(key, label.apply(e));
            counts.merge(key, 1, Integer::sum);
        }
        return counts.keySet().stream().sorted(Comparator.comparing((String k) -> -counts.get(k)).thenComparing(labels::get))
                .map(k -> new Option(k, labels.get(k) + " (" + counts.get(k) + ")")).toList();
    }

    /** Block rows mark the block centre; other rows their exact point. */
    private static double[] point(Map<String, Object> e) {
        double x = EvidenceText.num(e, "x"), y = EvidenceText.num(e, "y"), z = EvidenceText.num(e, "z");
        return BlockEvidenceLocation.block(e) ? new double[]{Math.floor(x) + .5, Math.floor(y) + .5, Math.floor(z) + .5} : new double[]{x, y, z};
    }

    private static long time(Map<String, Object> e) { return e.get("timestamp") instanceof Number n ? n.longValue() : 0; }

    private static double sq(double d) { return d * d; }
}
