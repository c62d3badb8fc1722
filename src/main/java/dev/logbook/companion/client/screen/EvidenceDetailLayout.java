/*
 * Lays out a scrollable text panel for one evidence record, which arrives as a string-keyed map
 * with an optional nested metadata map. build produces a short summary. technical produces a full
 * dump, and hands records that EvidenceText.legacy flags to legacy instead. Each of these feeds
 * headings, labelled fields and before/after diffs into a Builder, which wraps text to the panel
 * width and gives every Line a running y offset. The finished layout keeps the lines and their
 * total height, and render then draws only the lines that fall inside the scroll window.
 */
package dev.logbook.companion.client.screen;

import co.playcdu.logbook.companion.core.EvidenceText;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * Instances cannot be changed once built and come only from build or technical; the constructor is
 * private.
 */
public final class EvidenceDetailLayout {
    /**
     * Colours are ARGB with full alpha. WARN and TEAL also serve as the strip colour of diff
     * lines, so any nonzero strip marks a diff line.
     */
    private static final int TEXT = 0xffeceeea;
    private static final int MUTED = 0xffa2b3bf;
    private static final int GOLD = 0xffd3b985;
    private static final int TEAL = 0xff6fcfc2;
    private static final int WARN = 0xffe1bb76;

    private final class_327 font;
    private final List<Line> lines;
    private final int width;
    private final int totalHeight;

    private EvidenceDetailLayout(class_327 font, List<Line> lines, int width, int totalHeight) {
        this.font = font;
        // Copying detaches the layout from the builder's mutable ArrayList.
        this.lines = List.copyOf(lines);
        this.width = width;
        this.totalHeight = totalHeight;
    }

    /**
     * The builder's final y, which includes the spacing after the last field or diff, so a caller
     * can bound its scroll offset.
     */
    public int totalHeight() {
        return totalHeight;
    }

    public static EvidenceDetailLayout build(
        class_327 font,
        Map<String, Object> item,
        int width,
        boolean localTime
    ) {
        // Clamping the width keeps wrap widths positive: a width of 30 becomes 48, which gives 44
        // pixels for field text and 38 for diff text.
        Builder builder = new Builder(font, Math.max(48, width));
        // A missing or non-map metadata value becomes an empty map, so every later containsKey
        // check simply fails.
        Map<?, ?> metadata = item.get("metadata") instanceof Map<?, ?> m ? m : Map.of();

        builder.heading("INCIDENT DETAILS");
        builder.field("Who", EvidenceText.actorLabel(item), TEXT);
        builder.field("What", EvidenceText.action(item) + " " + EvidenceText.objectLine(item), TEXT);
        builder.field("When", EvidenceText.utc(item), MUTED);
        // Local time appears only when asked for and when the timestamp is a positive number; it
        // uses the system zone's ZonedDateTime text form.
        if (localTime && item.get("timestamp") instanceof Number n && n.longValue() > 0) {
            builder.field(
                "Local time",
                Instant.ofEpochMilli(n.longValue()).atZone(ZoneId.systemDefault()).toString(),
                MUTED
            );
        }
        builder.field("Where", EvidenceText.displayLocation(item) + "\n" + value(item, "dimension"), TEXT);

        // A key that is present with a null or blank value still opens this section and shows an
        // empty state, because value falls back to "".
        if (metadata.containsKey("before") || metadata.containsKey("after")) {
            builder.heading("BLOCK CHANGE");
            if (metadata.containsKey("before")) {
                builder.diff("Before", EvidenceText.friendlyState(value(metadata, "before")), WARN);
            }
            if (metadata.containsKey("after")) {
                builder.diff("After", EvidenceText.friendlyState(value(metadata, "after")), TEAL);
            }
        }

        // A missing outcome reads as "" and so also counts as not completed, which adds the Note.
        if (
            EvidenceText.legacy(item) ||
            !value(item, "outcome").equals("completed") ||
            value(item, "action").equals("inventory.slot_snapshot") ||
            EvidenceText.positionSample(item)
        ) {
            builder.field("Note", EvidenceText.quality(item), WARN);
        }
        if (metadata.containsKey("block_entity")) {
            builder.field("Contents", value(metadata, "block_entity"), WARN);
        }
        return new EvidenceDetailLayout(font, builder.lines, builder.width, builder.y);
    }

    public static EvidenceDetailLayout technical(
        class_327 font,
        Map<String, Object> item,
        int width,
        boolean localTime
    ) {
        Builder b = new Builder(font, Math.max(48, width));
        Map<?, ?> m = item.get("metadata") instanceof Map<?, ?> map ? map : Map.of();
        // Legacy records reuse this builder but follow an entirely separate section order.
        if (EvidenceText.legacy(item)) return legacy(b, item, m, localTime);

        b.heading("IDENTITY");
        b.field("Event", value(item, "event_id"), TEXT);
        // A missing or non-numeric timestamp becomes 0, which is then shown as "Unknown time" and
        // suppresses local time.
        long time = item.get("timestamp") instanceof Number n ? n.longValue() : 0;
        b.field("UTC", time == 0 ? "Unknown time" : Instant.ofEpochMilli(time).toString(), TEXT);
        if (localTime && time > 0) {
            b.field(
                "Local display",
                Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toString(),
                MUTED
            );
        }
        b.field("Actor", value(item, "actor_name", "Unknown actor") + " / " + value(item, "actor_kind", "unknown"), TEXT);
        b.field("Actor ID", value(item, "actor_id", "Unknown"), MUTED);
        String action = value(item, "action");
        String outcome = value(item, "outcome");
        b.field("Action / outcome", action + " / " + outcome, TEXT);

        // Later assignments win. The stored quality (or the outcome if that is blank) is replaced
        // by the unknown-time label, and that in turn by the first matching case below. For
        // example, time 0 with action inventory.slot_snapshot shows "Slot observation / transfer
        // unproven", while time 0 with outcome completed and no before/after shows "Legacy /
        // unknown time".
        String quality = value(item, "evidence_quality", outcome);
        if (time == 0) quality = "Legacy / unknown time";
        if (action.equals("inventory.slot_snapshot")) quality = "Slot observation / transfer unproven";
        else if (outcome.equals("attempted")) quality = "Attempted / completion unproven";
        else if (m.containsKey("before") && m.containsKey("after")) {
            quality = "Captured before / after; " + outcome;
        }
        b.field("Evidence quality", quality, WARN);

        b.heading("CAPTURED EVIDENCE");
        b.field("Stored object", value(item, "object_id", "No stored object"), TEXT);
        // The unit comes from metadata "unit", then "quantity_unit", then "stored units"; quantity
        // 64 with neither key gives "64 stored units".
        b.field(
            "Quantity",
            value(item, "quantity", "0") + " " + value(m, "unit", value(m, "quantity_unit", "stored units")),
            TEXT
        );
        // The slot snapshot check comes first, so a snapshot action whose name contains "transfer"
        // still gets the warning text.
        if (action.equals("inventory.slot_snapshot")) {
            b.field("Interpretation", "An observed slot change does not prove a storage deposit or withdrawal.", WARN);
        } else if (action.contains("transfer") || action.endsWith("deposit") || action.endsWith("withdraw")) {
            b.field("Interpretation", "Recorded storage operation. Preserve its outcome and integration-native units.", TEAL);
        }
        // Unlike the legacy layout, the technical view always shows both diffs and marks missing
        // states as "Not captured".
        b.diff("- Before", value(m, "before", "Not captured"), WARN);
        b.diff("+ After", value(m, "after", "Not captured"), TEAL);

        b.heading("LOCATION & PROVENANCE");
        b.field("Coordinates", value(item, "x") + ", " + value(item, "y") + ", " + value(item, "z"), TEXT);
        b.field("Location kind", value(m, "location_kind", "Unspecified; do not infer a target"), MUTED);
        // These provenance keys are read from the record itself, not from metadata.
        for (String k : List.of("dimension", "server_id", "world_id", "producer_id", "sequence", "integration")) {
            b.field(k, value(item, k, "Unknown"), MUTED);
        }

        b.heading("INTEGRATION METADATA");
        if (m.isEmpty()) b.field("Capture", "No additional metadata was stored.", MUTED);
        // Lists every metadata entry except the two already shown as diffs, in the map's own
        // iteration order; non-string keys and values are rendered with String.valueOf.
        for (Map.Entry<?, ?> e : m.entrySet()) {
            if (!e.getKey().equals("before") && !e.getKey().equals("after")) {
                b.field(String.valueOf(e.getKey()), String.valueOf(e.getValue()), MUTED);
            }
        }
        return new EvidenceDetailLayout(font, b.lines, b.width, b.y);
    }

    private static EvidenceDetailLayout legacy(
        Builder b,
        Map<String, Object> item,
        Map<?, ?> m,
        boolean localTime
    ) {
        // A position sample replaces the whole RECORDED EVIDENCE section with a single statement
        // of what it does not prove.
        boolean position = EvidenceText.positionSample(item);
        String action = value(item, "action");

        b.heading("LEGACY RECORD");
        b.field("What", EvidenceText.legacyAction(item), TEXT);
        // When actor_name is blank, the label from EvidenceText.actorLabel stands in, and the next
        // field explains why.
        b.field("Who", value(item, "actor_name", EvidenceText.actorLabel(item)), TEXT);
        if (value(item, "actor_name").isBlank()) {
            b.field(
                "Recorded identity",
                "Player name was not stored. The full recorded ID is preserved below.",
                MUTED
            );
        }
        b.field("When (UTC)", EvidenceText.utc(item), TEXT);
        long timestamp = item.get("timestamp") instanceof Number n ? n.longValue() : 0;
        if (localTime && timestamp > 0) {
            b.field(
                "Local display",
                Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toString(),
                MUTED
            );
        }
        b.field(
            "Where",
            EvidenceText.displayLocation(item) + " (rounded display)\n" + value(item, "dimension"),
            TEXT
        );
        b.field("Server", value(item, "server_id"), MUTED);

        if (position) {
            b.field(
                "What this proves",
                "A position sample was logged. It is not a block edit, item transfer or evidence of responsibility for damage.",
                WARN
            );
            if (m.containsKey("rotation")) {
                b.field("Stored rotation", value(m, "rotation"), MUTED);
            }
        } else {
            b.heading("RECORDED EVIDENCE");
            b.field("Object", value(item, "object_id", "Object was not recorded"), TEXT);
            // Block actions show no count line.
            if (!action.startsWith("block.")) {
                b.field("Count", value(item, "quantity") + " (raw stored count)", TEXT);
            }
            if (m.containsKey("count_precision")) {
                b.field("Count limitation", value(m, "count_precision"), WARN);
            }
            if (m.containsKey("slot")) {
                b.field("Inventory slot", value(m, "slot"), TEXT);
            }
            b.field(
                "Outcome",
                "The legacy format did not record completion. This entry does not prove that the action succeeded.",
                WARN
            );
            if (action.equals("inventory.slot_snapshot")) {
                b.field("Interpretation", "An inventory slot sample does not prove a deposit or withdrawal.", WARN);
            }
            // Here diffs appear only for states that were captured, and a single note replaces
            // both when neither was.
            if (m.containsKey("before")) b.diff("- Before", value(m, "before"), WARN);
            if (m.containsKey("after")) b.diff("+ After", value(m, "after"), TEAL);
            if (!m.containsKey("before") && !m.containsKey("after")) {
                b.field("State capture", "Before/after states were not captured in this record.", MUTED);
            }
        }

        b.heading("EXACT STORED VALUES");
        b.field("Event ID", value(item, "event_id"), MUTED);
        b.field("Actor ID", value(item, "actor_id", "Not recorded"), TEXT);
        b.field(
            "Action / outcome / actor kind",
            action + " / " + value(item, "outcome") + " / " + value(item, "actor_kind"),
            MUTED
        );
        b.field("Exact coordinates", EvidenceText.location(item), MUTED);
        b.field(
            "Location kind",
            value(
                m,
                "location_kind",
                position ? "Player-state sample; not a block target" : "Not recorded; do not infer a target"
            ),
            MUTED
        );

        b.heading("PROVENANCE & METADATA");
        for (String key : List.of("world_id", "producer_id", "sequence", "integration")) {
            b.field(key, value(item, key, "Not recorded"), MUTED);
        }
        for (Map.Entry<?, ?> e : m.entrySet()) {
            // Skips the metadata keys already shown in the sections above, so each stored value
            // appears only once.
            if (!List.of("before", "after", "rotation", "slot", "count_precision").contains(e.getKey())) {
                b.field(String.valueOf(e.getKey()), String.valueOf(e.getValue()), MUTED);
            }
        }
        return new EvidenceDetailLayout(b.font, b.lines, b.width, b.y);
    }

    /**
     * scroll is a pixel offset into the layout, and height is the visible panel height. The return
     * value is the full content height for the caller's scroll bounds.
     */
    public int render(class_332 graphics, int left, int top, int height, int scroll) {
        // The method_44379 call over the panel rectangle is paired with method_44380 at the end.
        graphics.method_44379(left, top, left + width, top + height);
        // A line is drawn if its 12-pixel row overlaps the range from scroll to scroll+height.
        // With scroll 100 and height 50, a line at top 90 is kept (90+12 is not below 100), and a
        // line at top 151 ends the loop. The break is valid because Builder only ever increases y,
        // so the lines are sorted by top.
        int minLine = Math.max(0, scroll);
        int maxLine = scroll + height;
        for (Line line : lines) {
            if (line.top() + 12 < minLine) continue;
            if (line.top() > maxLine) break;
            int y = top + line.top() - scroll;
            // Headings get a one-pixel rule 12 pixels below their top, which sits inside the 22
            // pixels that heading reserves.
            if (line.heading()) graphics.method_25294(left, y + 12, left + width - 4, y + 13, 0xff293c48);
            // Diff lines get a 2-pixel bar in their strip colour at the left edge, and pass two
            // indents their text by 7 pixels to clear it.
            if (line.strip() != 0) graphics.method_25294(left, y - 1, left + 2, y + 11, line.strip());
        }
        // Text is drawn in a second pass, after every rectangle, so that no rule or bar covers it.
        for (Line line : lines) {
            if (line.top() + 12 < minLine) continue;
            if (line.top() > maxLine) break;
            int y = top + line.top() - scroll;
            graphics.method_51430(font, line.text(), left + (line.strip() != 0 ? 7 : 0), y, line.color(), false);
        }
        graphics.method_44380();
        return totalHeight;
    }

    private static String value(Map<?, ?> m, String key) {
        return value(m, key, "");
    }

    /**
     * Null and blank values both give the fallback, so " " shows the fallback. Other values go
     * through String.valueOf, so a Double 12.0 shows as "12.0".
     */
    private static String value(Map<?, ?> m, String key, String fallback) {
        Object v = m.get(key);
        return v == null || String.valueOf(v).isBlank() ? fallback : String.valueOf(v);
    }

    private static final class Builder {
        final class_327 font;
        final int width;
        final ArrayList<Line> lines = new ArrayList<>();
        int y;

        Builder(class_327 font, int width) {
            this.font = font;
            this.width = width;
        }

        /**
         * Adds a 9-pixel gap before every heading except one at the very top, then reserves 22
         * pixels.
         */
        void heading(String title) {
            if (y > 0) y += 9;
            lines.add(new Line(y, class_2561.method_43470(title).method_30937(), GOLD, true, 0));
            y += 22;
        }

        /**
         * The label takes 12 pixels, each wrapped value line takes 12, and 8 follow. Starting at y
         * 0 with two wrapped lines, the label sits at 0, the values at 12 and 24, and y ends at
         * 44.
         */
        void field(String label, String value, int color) {
            lines.add(new Line(y, class_2561.method_43470(label).method_30937(), MUTED, false, 0));
            y += 12;
            wrap(value, color, 0);
            y += 8;
        }

        /**
         * Like field, but the label carries the value colour and a strip, with 13 pixels after the
         * label and 10 after the value.
         */
        void diff(String label, String value, int color) {
            lines.add(new Line(y, class_2561.method_43470(label).method_30937(), color, false, color));
            y += 13;
            wrap(value, color, color);
            y += 10;
        }

        /**
         * Striped lines lose 10 pixels of width to make room for the bar and its 7-pixel indent;
         * plain lines lose 4. The floor of 20 applies only to very narrow widths. Each wrapped
         * piece becomes its own Line, 12 pixels below the last.
         */
        void wrap(String value, int color, int strip) {
            for (class_5481 wrapped : font.method_1728(
                class_2561.method_43470(value),
                Math.max(20, width - (strip != 0 ? 10 : 4))
            )) {
                lines.add(new Line(y, wrapped, color, false, strip));
                y += 12;
            }
        }
    }

    /**
     * top is measured in layout pixels from 0, not screen pixels. A strip of 0 means no bar; any
     * other value is the bar colour.
     */
    private record Line(int top, class_5481 text, int color, boolean heading, int strip) {}
}
