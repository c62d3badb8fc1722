/*
 * Draws a top-down X/Z scatter map of evidence locations in one dimension and works out which
 * point the mouse is over. hitTest and render repeat the same geometry: an inner map rectangle
 * inset from the panel, the bounding box of the focused dimension's finite points, and a uniform
 * scale that fits the larger span with margin, centred on the panel. Both set the selected event
 * aside from the main pass, cap the other points at 128 in list order, and give the selected point
 * a wider hit box. Because of this, a click tested by hitTest lands on what render drew only while
 * the two stay in step. render also draws the grid, axis labels, footer counts and a hover
 * tooltip, and returns the hovered point.
 */
package dev.logbook.companion.client.screen;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_327;
import net.minecraft.class_332;

public final class EvidenceMap {
    private static final int PAPER = 0xff0c1721;
    private static final int GRID = 0xff1e303c;
    private static final int MUTED = 0xff91a6b6;

    /**
     * row is shown as "#row". y appears only in the tooltip and the finiteness check and plays no
     * part in the projection.
     */
    public record Point(String eventId, int row, double x, double y, double z, String dimension, String label, int color) {}

    private EvidenceMap() {}

    public static Point hitTest(
        int left,
        int top,
        int width,
        int height,
        List<Point> points,
        String focusedDimension,
        String selectedEventId,
        double mouseX,
        double mouseY
    ) {
        // Returns null outside the panel, and also below the same size limits at which render
        // draws nothing.
        if (
            width < 100 ||
            height < 90 ||
            mouseX < left ||
            mouseX >= left + width ||
            mouseY < top ||
            mouseY >= top + height
        ) return null;
        // The insets leave room for the N/-Z labels on the left, the title, dimension and scale
        // label on top, and the footer below. A 200x150 panel at 0,0 gives a map from x 29 to 187
        // and y 49 to 120.
        int mapLeft = left + 29;
        int mapTop = top + 49;
        int mapRight = left + width - 13;
        int mapBottom = top + height - 30;
        if (mapBottom - mapTop < 16) return null;
        // The 6-pixel slack lets markers drawn on the map's edge still be hit.
        if (
            mouseX < mapLeft - 6 ||
            mouseX > mapRight + 6 ||
            mouseY < mapTop - 6 ||
            mouseY > mapBottom + 6
        ) return null;

        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        int finiteCount = 0;
        for (Point point : points) {
            // Points from other dimensions, or with any non-finite coordinate, are left out of the
            // bounds, the count and the later passes.
            if (!point.dimension().equals(focusedDimension) || !finite(point)) continue;
            minX = Math.min(minX, point.x());
            maxX = Math.max(maxX, point.x());
            minZ = Math.min(minZ, point.z());
            maxZ = Math.max(maxZ, point.z());
            finiteCount++;
        }
        if (finiteCount == 0) return null;

        // With x from 0 to 100, z from 0 to 40 and the 158x71 map above, the span is 100, the
        // scale is 71/115 ≈ 0.617 pixels per block, and the centre is (50, 20). The floor of 8
        // keeps a single point from producing a zero span and an infinite scale.
        double span = Math.max(8, Math.max(maxX - minX, maxZ - minZ));
        double centerX = (minX + maxX) / 2;
        double centerZ = (minZ + maxZ) / 2;
        double scale = Math.min(mapRight - mapLeft, mapBottom - mapTop) / (span * 1.15);
        double originX = (mapLeft + mapRight) / 2.0;
        double originY = (mapTop + mapBottom) / 2.0;
        Point hit = null;
        Point selected = null;
        int shown = 0;
        for (Point point : points) {
            if (!point.dimension().equals(focusedDimension) || !finite(point)) continue;
            // The selected point is kept out of the cap and tested last; if several points share
            // the selected id, the last one wins.
            if (point.eventId().equals(selectedEventId)) {
                selected = point;
                continue;
            }
            // The first 128 non-selected points are tested and the rest are skipped, matching the
            // markers render draws.
            if (shown++ >= 128) continue;
            double mapX = originX + (point.x() - centerX) * scale;
            double mapY = originY + (point.z() - centerZ) * scale;
            // A later match replaces an earlier one, as a later marker is drawn over an earlier
            // one.
            if (Math.abs(mouseX - Math.round(mapX)) <= 5 && Math.abs(mouseY - Math.round(mapY)) <= 5) {
                hit = point;
            }
        }
        // The selected point takes priority over any other hit, with a 6-pixel box instead of 5.
        if (
            selected != null &&
            Math.abs(mouseX - Math.round(originX + (selected.x() - centerX) * scale)) <= 6 &&
            Math.abs(mouseY - Math.round(originY + (selected.z() - centerZ) * scale)) <= 6
        ) return selected;
        return hit;
    }

    public static Point render(
        class_332 g,
        class_327 font,
        int left,
        int top,
        int width,
        int height,
        List<Point> points,
        String focusedDimension,
        String selectedEventId,
        int mouseX,
        int mouseY
    ) {
        // Draws nothing when too small; a short map area below still leaves the background and
        // header drawn.
        if (width < 100 || height < 90) return null;
        g.method_25294(left, top, left + width, top + height, PAPER);
        g.method_51433(font, "EVIDENCE MAP", left + 10, top + 10, 0xffd3b985, false);
        g.method_51433(
            font,
            font.method_27523(focusedDimension, width - 20),
            left + 10,
            top + 24,
            MUTED,
            false
        );
        int mapLeft = left + 29;
        int mapTop = top + 49;
        int mapRight = left + width - 13;
        int mapBottom = top + height - 30;
        if (mapBottom - mapTop < 16) return null;

        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        int finiteCount = 0;
        for (Point point : points) {
            if (!point.dimension().equals(focusedDimension) || !finite(point)) continue;
            minX = Math.min(minX, point.x());
            maxX = Math.max(maxX, point.x());
            minZ = Math.min(minZ, point.z());
            maxZ = Math.max(maxZ, point.z());
            finiteCount++;
        }
        // With nothing to plot, the panel shows a message instead of the grid and footer.
        if (finiteCount == 0) {
            g.method_51433(font, "No received locations", left + 10, top + 54, MUTED, false);
            return null;
        }
        double span = Math.max(8, Math.max(maxX - minX, maxZ - minZ));
        double centerX = (minX + maxX) / 2;
        double centerZ = (minZ + maxZ) / 2;
        double scale = Math.min(mapRight - mapLeft, mapBottom - mapTop) / (span * 1.15);
        double originX = (mapLeft + mapRight) / 2.0;
        double originY = (mapTop + mapBottom) / 2.0;

        // These are the block extents that fit the whole map rectangle, so the axis with more room
        // shows more than the fitted span.
        double visibleX = (mapRight - mapLeft) / scale;
        double visibleZ = (mapBottom - mapTop) / scale;
        // The step is about a fifth of the larger visible extent, rounded by niceStep. An extent
        // of 256 blocks gives 51.2, which rounds to 100.
        double step = niceStep(Math.max(visibleX, visibleZ) / 5.0);
        for (
            double gridX = Math.ceil((centerX - visibleX / 2) / step) * step;
            gridX <= centerX + visibleX / 2;
            gridX += step
        ) {
            int x = (int) Math.round(originX + (gridX - centerX) * scale);
            g.method_25294(x, mapTop, x + 1, mapBottom, GRID);
        }
        for (
            double gridZ = Math.ceil((centerZ - visibleZ / 2) / step) * step;
            gridZ <= centerZ + visibleZ / 2;
            gridZ += step
        ) {
            int y = (int) Math.round(originY + (gridZ - centerZ) * scale);
            g.method_25294(mapLeft, y, mapRight, y + 1, GRID);
        }
        // Z grows downward on screen, so north (-Z) is at the top and +X is to the right.
        g.method_51433(font, "N", mapLeft - 18, mapTop, MUTED, false);
        g.method_51433(font, "-Z", mapLeft - 21, mapTop + 12, MUTED, false);
        g.method_51433(font, "+X", mapRight - 13, mapBottom + 5, MUTED, false);

        Point hovered = null;
        Point selected = null;
        int shown = 0;
        for (Point point : points) {
            if (!point.dimension().equals(focusedDimension) || !finite(point)) continue;
            if (point.eventId().equals(selectedEventId)) {
                selected = point;
                continue;
            }
            if (shown++ >= 128) continue;
            int x = (int) Math.round(originX + (point.x() - centerX) * scale);
            int y = (int) Math.round(originY + (point.z() - centerZ) * scale);
            boolean hit = Math.abs(mouseX - x) <= 5 && Math.abs(mouseY - y) <= 5;
            marker(g, x, y, point.color(), hit);
            if (hit) hovered = point;
        }
        // The selected point is drawn after all others so that its highlight and "#row" tag sit on
        // top. The tag is clamped to stay inside the map's top and right edges.
        if (selected != null) {
            int x = (int) Math.round(originX + (selected.x() - centerX) * scale);
            int y = (int) Math.round(originY + (selected.z() - centerZ) * scale);
            marker(g, x, y, 0xfff1d09b, true);
            g.method_51433(
                font,
                "#" + selected.row(),
                Math.min(mapRight - 24, x + 8),
                Math.max(mapTop, y - 4),
                0xfff1d09b,
                false
            );
            if (Math.abs(mouseX - x) <= 6 && Math.abs(mouseY - y) <= 6) hovered = selected;
        }
        // Counts the drawn markers (at most 128) plus the selected one, out of all finite points.
        // With 200 finite points including the selected one, it reads "129 / 200 locations".
        String footer =
            "X/Z projection | " +
            (Math.min(128, shown) + (selected == null ? 0 : 1)) +
            " / " +
            finiteCount +
            " locations";
        g.method_51433(font, font.method_27523(footer, width - 20), left + 10, top + height - 15, MUTED, false);
        // Right-aligned to the map edge, 13 pixels above it.
        String scaleLabel = "Grid " + coordinate(step) + " blocks";
        g.method_51433(
            font,
            scaleLabel,
            mapRight - font.method_1727(scaleLabel),
            mapTop - 13,
            MUTED,
            false
        );
        if (hovered != null) {
            g.method_51452();
            String detail =
                "#" +
                hovered.row() +
                "  " +
                coordinate(hovered.x()) +
                ", " +
                coordinate(hovered.y()) +
                ", " +
                coordinate(hovered.z());
            // The tooltip is as wide as its text plus 12 pixels of padding, but no wider than the
            // panel minus 20. It sits 8 pixels right of and 10 below the cursor, is clamped inside
            // the panel, and its text is trimmed to fit.
            int tooltipWidth = Math.min(width - 20, font.method_1727(detail) + 12);
            int x = Math.max(left + 5, Math.min(left + width - tooltipWidth - 5, mouseX + 8));
            int y = Math.max(top + 35, Math.min(top + height - 42, mouseY + 10));
            g.method_25294(x, y, x + tooltipWidth, y + 18, 0xff263947);
            g.method_51433(font, font.method_27523(detail, tooltipWidth - 12), x + 6, y + 5, 0xfff0eee9, false);
        }
        return hovered;
    }

    /**
     * A non-finite y also drops a point, even though y is never projected.
     */
    private static boolean finite(Point point) {
        return Double.isFinite(point.x()) && Double.isFinite(point.y()) && Double.isFinite(point.z());
    }

    /**
     * Draws a 5x5 square centred on the point with its colour forced opaque; selected or hovered
     * markers also get an 11x11 one-pixel frame.
     */
    private static void marker(class_332 g, int x, int y, int color, boolean selected) {
        g.method_25294(x - 2, y - 2, x + 3, y + 3, 0xff000000 | color);
        if (selected) {
            g.method_25294(x - 5, y - 5, x + 6, y - 4, 0xffead0a0);
            g.method_25294(x - 5, y + 5, x + 6, y + 6, 0xffead0a0);
            g.method_25294(x - 5, y - 4, x - 4, y + 5, 0xffead0a0);
            g.method_25294(x + 5, y - 4, x + 6, y + 5, 0xffead0a0);
        }
    }

    /**
     * Rounds up to 2, 5 or 10 times a power of ten: 3 gives 5, 120 gives 200, and 51.2 gives 100.
     * Because the power is taken from at least 1, inputs below 2 (0.4, say) give 2, so the grid
     * step is never smaller than 2 blocks.
     */
    private static double niceStep(double approximate) {
        double power = Math.pow(10, Math.floor(Math.log10(Math.max(1, approximate))));
        double fraction = approximate / power;
        return power * (fraction < 2 ? 2 : fraction < 5 ? 5 : 10);
    }

    /**
     * Whole values print without a decimal (64.0 gives "64"); others get one decimal with a dot
     * under Locale.ROOT, so 12.34 gives "12.3".
     */
    private static String coordinate(double value) {
        return value == Math.rint(value)
            ? Long.toString((long) value)
            : String.format(Locale.ROOT, "%.1f", value);
    }
}
