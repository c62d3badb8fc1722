package co.playcdu.logbook.companion.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Picks the review steps to mark around the player. */
public final class PreviewSelection {
    private PreviewSelection() {}

    /** A step and its block's minimum corner. */
    public record Cell(Map<String, Object> evidence, int x, int y, int z) {}

    /**
     * All steps with a position when they fit in cap, nearest first. Otherwise the nearest half of
     * cap, and the rest spread evenly over the remaining steps by distance, farthest included, so
     * the far edge of the area stays visible. steps is never modified.
     */
    public static List<Cell> overview(List<Map<String, Object>> steps, double cx, double cy, double cz, int cap) {
        if (cap <= 0) return List.of();
        List<Cell> cells = new ArrayList<>();
        for (Map<String, Object> step : steps) {
            if (!(step.get("position") instanceof List<?> p) || p.size() != 3 || !(p.get(0) instanceof Number x)
                    || !(p.get(1) instanceof Number y) || !(p.get(2) instanceof Number z)) continue;
            cells.add(new Cell(step, (int) Math.floor(x.doubleValue()), (int) Math.floor(y.doubleValue()), (int) Math.floor(z.doubleValue())));
        }
        cells.sort(Comparator.comparingDouble(c -> sq(c.x + .5 - cx) + sq(c.y + .5 - cy) + sq(c.z + .5 - cz)));
        if (cells.size() <= cap) return List.copyOf(cells);
        int near = (cap + 1) / 2, far = cap - near, rest = cells.size() - near;
        List<Cell> out = new ArrayList<>(cells.subList(0, near));
        for (int i = 0; i < far; i++) out.add(cells.get(near + rest - 1 - (int) ((long) i * rest / far)));
        return List.copyOf(out);
    }

    private static double sq(double d) { return d * d; }
}
