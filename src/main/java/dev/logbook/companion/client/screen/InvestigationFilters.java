/*
 * Holds the terms the filter screens edit and turns them into a query string or a map of errors
 * through the core classes. A rewind form works on a copy with the area terms removed, so the
 * stored values keep them for the search form. Another method turns since, after and before into a
 * sentence about the span covered.
 */
package dev.logbook.companion.client.screen;

import co.playcdu.logbook.companion.core.InvestigationScope;
import co.playcdu.logbook.companion.core.QueryValidator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The filter terms the screens edit in place. A blank source reads as "local". The rewind form
 * leaves out the terms the selection supplies, and the core's QueryValidator holds the rules.
 */
final class InvestigationFilters {
    /**
     * Insertion order is kept, and terms copies that order into the query and the validator.
     */
    final Map<String, String> values = new LinkedHashMap<>();

    InvestigationFilters() { values.put("since", "24h"); values.put("source", "local"); }

    String get(String key) {
        // A missing key reads as an empty string; a blank source reads as "local" but stays blank
        // in the map.
        String value = values.getOrDefault(key, "");
        return key.equals("source") && value.isBlank() ? "local" : value;
    }

    /**
     * Stored as given, blank or untrimmed; blanks only change how get and serialize treat the
     * term.
     */
    void set(String key, String value) { values.put(key, value); }

    String query(boolean rewind) { return InvestigationScope.serialize(terms(rewind)); }

    /**
     * The flag is used twice: to strip the area terms and to tell the validator to apply the
     * rewind rules.
     */
    Map<String, String> errors(boolean rewind) { return QueryValidator.errors(terms(rewind), rewind); }

    /** The sentence under the filter forms saying which time span the terms cover. */
    String relativeMeaning() {
        // When since is set, after is not mentioned at all; before is still added as the end of
        // the span.
        String since = get("since").trim(), after = get("after").trim(), before = get("before").trim();
        String end = before.isEmpty() ? "" : ", ending before " + before + " UTC";
        if (!since.isEmpty()) {
            long ms = QueryValidator.duration(since);
            if (ms < 0) return "Relative time is a number and a unit: 30m, 2h, 7d.";
            // The last character is the unit and the rest the count, which duration has already
            // accepted: "2h" gives "the 2 hours before", while "1d" drops the count and the plural
            // s to give "the day before". Any other accepted unit letter reads as week.
            long n = Long.parseLong(since.substring(0, since.length() - 1));
            String unit = switch (since.charAt(since.length() - 1)) { case 's' -> "second"; case 'm' -> "minute"; case 'h' -> "hour"; case 'd' -> "day"; default -> "week"; };
            return "since=" + since + " means the " + (n == 1 ? "" : n + " ") + unit + (n == 1 ? "" : "s") + " before the server starts the search" + end + ".";
        }
        if (!after.isEmpty()) return "Fixed UTC range from " + after + " (inclusive)" + (before.isEmpty() ? " to the search start." : " to " + before + " (exclusive).");
        return before.isEmpty() ? "No time limit: the search covers all retained history." : "No start time: everything retained before " + before + " UTC.";
    }

    /**
     * A copy, so removing the area terms never changes what the screens are editing.
     */
    private Map<String, String> terms(boolean rewind) {
        Map<String, String> terms = new LinkedHashMap<>(values);
        if (rewind) QueryValidator.AREA_TERMS.forEach(terms::remove);
        return terms;
    }
}
