package co.playcdu.logbook.companion.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

/** Query rewriting for search scopes: terms in, query text out. */
public final class InvestigationScope {
    private InvestigationScope() {}

    /** A rewind preview built from a search: its area and the query without area and source terms. */
    public record Rollback(SelectedArea area, String query) {}

    /** key=value terms in map order, blank values left out. */
    public static String serialize(Map<String, String> terms) {
        StringJoiner out = new StringJoiner(" ");
        terms.forEach((k, v) -> { if (v != null && !v.isBlank()) out.add(k + "=" + v.trim()); });
        return out.toString();
    }

    /** Replaces or adds the changed terms, keeping the others in place; a blank value removes its term. */
    public static String merge(String query, Map<String, String> changes) {
        Map<String, String> terms = QueryValidator.terms(query);
        changes.forEach((k, v) -> { if (v == null || v.isBlank()) terms.remove(k); else terms.put(k, v.trim()); });
        return serialize(terms);
    }

    /** The box of +-radius blocks around the player's block. */
    public static SelectedArea nearby(Map<String, Object> playerLocation, int radius) {
        String dimension = Models.string(playerLocation, "dimension");
        if (dimension.isBlank() || !(playerLocation.get("x") instanceof Number x) || !(playerLocation.get("y") instanceof Number y)
                || !(playerLocation.get("z") instanceof Number z)) throw new IllegalArgumentException("Join a world before searching nearby.");
        int px = (int) Math.floor(x.doubleValue()), py = (int) Math.floor(y.doubleValue()), pz = (int) Math.floor(z.doubleValue());
        return new SelectedArea(dimension, px - radius, py - radius, pz - radius, px + radius, py + radius, pz + radius);
    }

    public static String withArea(String query, SelectedArea area) {
        return merge(merge(query, Map.of("dimension", area.dimension())), Map.of("box", area.queryBox()));
    }

    /** Throws IllegalArgumentException with the message shown to the player when the search has no usable area. */
    public static Rollback rollback(String searchQuery, String dimension) {
        Map<String, String> terms = QueryValidator.terms(searchQuery);
        String box = terms.getOrDefault("box", "").trim();
        if (box.isEmpty()) throw new IllegalArgumentException("This search has no area. Search nearby or a selection first.");
        if (dimension.isBlank()) throw new IllegalArgumentException("This search has no dimension. Search nearby or a selection first.");
        SelectedArea area = SelectedArea.parse(dimension.trim(), box);
        if (area == null) throw new IllegalArgumentException("The search area is not a valid box.");
        Map<String, String> rewind = new LinkedHashMap<>(terms);
        QueryValidator.AREA_TERMS.forEach(rewind::remove);
        if (rewind.getOrDefault("since", "").isBlank() && rewind.getOrDefault("after", "").isBlank()) rewind.put("since", "24h");
        return new Rollback(area, serialize(rewind));
    }
}
