package co.playcdu.logbook.companion.core;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** A box of whole blocks in one dimension; both corners are inclusive, so a one-block box has min == max. */
public record SelectedArea(String dimension, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    static SelectedArea corners(String dimension, int[] a, int[] b) {
        return new SelectedArea(dimension, Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2]));
    }

    /** The server-confirmed corners of a rewind map, when both are set and lie in the player's dimension. */
    public static Optional<SelectedArea> from(Map<String, Object> rewind, String playerDimension) {
        int[] a = corner(rewind.get("first")), b = corner(rewind.get("second"));
        String dimension = Models.string(rewind, "dimension");
        if (a == null || b == null || dimension.isBlank() || !dimension.equals(playerDimension)) return Optional.empty();
        return Optional.of(corners(dimension, a, b));
    }

    /** A box term, or null when it is not six whole numbers with min <= max on every axis. */
    static SelectedArea parse(String dimension, String box) {
        if (!box.matches("-?[0-9]{1,8}(,-?[0-9]{1,8}){5}")) return null;
        String[] p = box.split(",");
        int[] v = new int[6];
        for (int i = 0; i < 6; i++) v[i] = Integer.parseInt(p[i]);
        return v[0] > v[3] || v[1] > v[4] || v[2] > v[5] ? null : new SelectedArea(dimension, v[0], v[1], v[2], v[3], v[4], v[5]);
    }

    private static int[] corner(Object value) {
        if (!(value instanceof List<?> list) || list.size() != 3) return null;
        int[] c = new int[3];
        for (int i = 0; i < 3; i++) {
            if (!(list.get(i) instanceof Number n) || !Double.isFinite(n.doubleValue())) return null;
            c[i] = (int) Math.floor(n.doubleValue());
        }
        return c;
    }

    public String queryBox() { return minX + "," + minY + "," + minZ + "," + maxX + "," + maxY + "," + maxZ; }

    public String bounds() { return "[" + minX + ", " + minY + ", " + minZ + "] \u2192 [" + maxX + ", " + maxY + ", " + maxZ + "] inclusive"; }

    public long volume() { return (maxX - minX + 1L) * (maxY - minY + 1L) * (maxZ - minZ + 1L); }
}
