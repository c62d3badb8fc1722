// Stand-in host part: the lines of the world render (boxes, ghost blocks, labels) that the host's world command prints.
package standin.host;

import java.util.ArrayList;
import java.util.List;

public final class WorldLog {
    private static List<String> lines;

    private WorldLog() {}

    /** Starts a world render; between frames the lines since the last begin are the last complete render. */
    public static synchronized void begin() { lines = new ArrayList<>(); }
    public static synchronized void add(String line) { if (lines != null) lines.add(line); }
    public static synchronized String dump() { return lines == null || lines.isEmpty() ? "nothing drawn" : String.join("\n", lines); }
}
