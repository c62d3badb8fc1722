// Stand-in console host (child-loaded): runs the stand-in client on its own thread and answers typed commands.
package standin.host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_7439;
import net.minecraft.class_7919;
import standin.server.LogbookServer;

public final class Host {
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("ESC", 256), Map.entry("ESCAPE", 256),
            Map.entry("ENTER", 257), Map.entry("TAB", 258), Map.entry("BACKSPACE", 259), Map.entry("DELETE", 261),
            Map.entry("RIGHT", 262), Map.entry("LEFT", 263), Map.entry("DOWN", 264), Map.entry("UP", 265),
            Map.entry("PAGE_UP", 266), Map.entry("PAGE_DOWN", 267), Map.entry("HOME", 268), Map.entry("END", 269),
            Map.entry("SPACE", 32), Map.entry("KP_ENTER", 335));
    private static final List<Wait> waits = new ArrayList<>();
    private static class_310 client;
    private static int[] target;
    private static int joinLevel = 4;
    private static volatile boolean running;
    private static String lastError;

    private record Wait(int[] left, CompletableFuture<String> answer) {}

    private Host() {}

    /** Creates the client, loads the options once, starts the client thread (20 ticks/s) and returns the console. */
    public static Function<String, String> start() throws Exception {
        String dir = System.getProperty("logbook.rundir");
        File run = dir == null ? Files.createTempDirectory("logbook-run").toFile() : Files.createDirectories(Path.of(dir)).toFile();
        client = new class_310(run);
        client.field_1690.method_1636();
        Thread thread = new Thread(Host::loop, "Render thread");
        thread.setDaemon(true);
        client.thread = thread;
        running = true;
        thread.start();
        return Host::command;
    }

    /** The block under the crosshair, or null. */
    public static int[] target() { return target == null ? null : target.clone(); }

    public static void teleport(String dimension, double x, double y, double z) {
        if (client.field_1687 != null) client.field_1687.registryKey = new class_5321<>(new class_2960(dimension));
        if (client.field_1724 != null) client.field_1724.method_5814(x, y, z);
    }

    private static void loop() {
        long next = System.nanoTime();
        while (running) {
            try {
                client.method_5383();
                client.method_1574();
                class_634 handler = client.method_1562();
                if (handler != null && handler.server != null) handler.server.tick();
                client.method_1523(true);
            } catch (Throwable t) {
                if (!t.toString().equals(lastError)) t.printStackTrace();
                lastError = t.toString();
            }
            waits.removeIf(w -> --w.left()[0] <= 0 && w.answer().complete("ok"));
            next += 50_000_000L;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        client.method_5383();
    }

    private static String command(String line) {
        if (!running) return "stopped";
        CompletableFuture<String> answer = new CompletableFuture<>();
        client.execute(() -> {
            try {
                String done = run(line.trim(), answer);
                if (done != null) answer.complete(done);
            } catch (Throwable t) {
                if (!(t instanceof IllegalStateException || t instanceof IllegalArgumentException || t instanceof IndexOutOfBoundsException)) t.printStackTrace();
                answer.complete("error: " + (t.getMessage() != null ? t.getMessage() : t.toString()));
            }
        });
        return answer.join();
    }

    private static String run(String line, CompletableFuture<String> answer) throws Exception {
        String[] a = line.split("\\s+");
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1).trim();
        switch (a[0]) {
            case "key" -> {
                int mods = 0;
                String name = a[1].toUpperCase();
                for (String[] m : new String[][]{{"SHIFT+", "1"}, {"CTRL+", "2"}, {"ALT+", "4"}})
                    while (name.startsWith(m[0])) { mods |= Integer.parseInt(m[1]); name = name.substring(m[0].length()); }
                int code = name.matches("\\d+") ? Integer.parseInt(name) : name.matches("F\\d+") ? 289 + Integer.parseInt(name.substring(1))
                        : name.length() == 1 ? name.charAt(0) : KEYS.getOrDefault(name, -1);
                if (code < 0) return "unknown key " + a[1];
                client.field_1774.method_1466(0L, code, 0, 1, mods);
                return "ok";
            }
            case "type" -> {
                rest.codePoints().forEach(c -> client.field_1774.method_1457(0L, c, 0));
                return "ok";
            }
            case "click" -> { return click(rest); }
            case "scroll" -> {
                return screen().method_25401(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])) ? "ok" : "not handled";
            }
            case "tick" -> {
                int n = Integer.parseInt(a[1]);
                if (n <= 0) return "ok";
                waits.add(new Wait(new int[]{n}, answer));
                return null;
            }
            case "screen" -> { return screenText(); }
            case "hud" -> {
                class_332 frame = client.hudFrame;
                if (frame == null) return "no hud";
                return "hud " + frame.strings.size() + " strings, " + frame.rects + " rects" + lines("text ", frame.strings);
            }
            case "world" -> { return WorldLog.dump(); }
            case "chat" -> { return "chat " + client.field_1705.chat.size() + lines("", client.field_1705.chat) + "\naction bar: " + client.field_1705.actionBar; }
            case "clipboard" -> { return client.field_1774.method_1460(); }
            case "size" -> {
                client.width = Integer.parseInt(a[1]);
                client.height = Integer.parseInt(a[2]);
                if (client.field_1755 != null) client.field_1755.method_25423(client, client.width, client.height);
                return "size " + client.width + " " + client.height;
            }
            case "pos" -> player().method_5814(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "look" -> {
                player().method_36456(Float.parseFloat(a[1]));
                player().method_36457(Float.parseFloat(a[2]));
            }
            case "target" -> target = a[1].equals("none") ? null : new int[]{Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])};
            case "dim" -> {
                if (client.field_1687 == null) throw new IllegalStateException("not joined");
                client.field_1687.registryKey = new class_5321<>(new class_2960(a[1]));
            }
            case "op" -> {
                if (client.field_1724 == null) joinLevel = Integer.parseInt(a[1]);
                else player().permission = Integer.parseInt(a[1]);
            }
            case "say" -> client.networkHandler.method_43596(new class_7439(class_2561.method_43470(rest), false));
            case "keys" -> {
                StringBuilder b = new StringBuilder("keys " + client.field_1690.field_1839.length);
                for (class_304 key : client.field_1690.field_1839)
                    b.append("\nkey ").append(key.name).append(' ').append(key.method_16007().getString()).append(' ').append(key.category)
                            .append(" order ").append(class_304.categoryOrder(key.category));
                return b.toString();
            }
            case "join" -> {
                String[] j = line.split("\\s+", 3);
                if (client.networkHandler != null) client.method_18099();
                client.networkHandler = new class_634(new LogbookServer(Path.of(j[2])));
                client.serverEntry = new class_642("Server", j[1], false);
                client.field_1687 = new class_638(new class_5321<>(new class_2960("minecraft", "overworld")));
                class_746 player = new class_746();
                player.method_5814(0, 64, 0);
                player.permission = joinLevel;
                joinLevel = 4;
                client.field_1724 = player;
                client.method_1507(null);
                return "joined " + j[1];
            }
            case "leave" -> {
                client.method_18099();
                return "left";
            }
            case "quit" -> {
                running = false;
                return "bye";
            }
            default -> { return "unknown command"; }
        }
        return "ok";
    }

    private static class_746 player() {
        if (client.field_1724 == null) throw new IllegalStateException("not joined");
        return client.field_1724;
    }

    private static class_437 screen() {
        if (client.field_1755 == null) throw new IllegalStateException("no screen");
        return client.field_1755;
    }

    /** Clicks at a position, or at the centre of the visible active widget labelled (else containing) the text. */
    private static String click(String arg) {
        class_437 screen = screen();
        String[] p = arg.split("\\s+");
        double x, y;
        if (p.length == 2 && p[0].matches("-?[\\d.]+") && p[1].matches("-?[\\d.]+")) {
            x = Double.parseDouble(p[0]);
            y = Double.parseDouble(p[1]);
        } else {
            class_339 found = null;
            for (boolean exact : new boolean[]{true, false})
                for (class_364 child : screen.method_25396())
                    if (found == null && child instanceof class_339 w && w.field_22763 && w.field_22764
                            && (exact ? w.method_25369().getString().equals(arg) : w.method_25369().getString().contains(arg))) found = w;
            if (found == null) return "no widget " + arg;
            x = found.method_46426() + found.method_25368() / 2.0;
            y = found.method_46427() + found.method_25364() / 2.0;
        }
        client.mouseX = x;
        client.mouseY = y;
        return "clicked " + (int) x + "," + (int) y + (screen.method_25402(x, y, 0) ? "" : " (not handled)");
    }

    private static String screenText() {
        class_437 screen = client.field_1755;
        if (screen == null) return "screen none";
        String name = screen.getClass().getSimpleName();
        StringBuilder b = new StringBuilder("screen ").append(name.isEmpty() ? screen.getClass().getName() : name);
        if (client.screenFrame == null) b.append(" (not drawn yet)");
        else b.append(lines("text ", client.screenFrame.strings));
        for (class_364 child : screen.method_25396()) {
            if (!(child instanceof class_339 w)) continue;
            b.append("\nwidget \"").append(flat(w.method_25369().getString())).append('"').append(w.field_22763 ? " active" : " inactive")
                    .append(w.field_22764 ? "" : " hidden").append(' ').append(w.method_46426()).append(',').append(w.method_46427())
                    .append(',').append(w.method_25368()).append(',').append(w.method_25364());
            if (w instanceof class_342 field) b.append(" text=\"").append(field.method_1882()).append('"');
            if (w.method_25370()) b.append(" focused");
            class_7919 tooltip = w.standin$tooltip();
            if (tooltip != null) b.append(" tooltip=\"").append(flat(tooltip.content.getString())).append('"');
        }
        return b.toString();
    }

    private static String flat(String text) { return text.replace("\n", "\\n"); }

    private static String lines(String prefix, List<String> lines) {
        StringBuilder b = new StringBuilder();
        for (String line : lines) b.append('\n').append(prefix).append(line);
        return b.toString();
    }
}
