package jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import standin.launch.Launcher;

/**
 * Drives the stand-in client the way the README's start does: one typed line in, its answer out. The host boots once
 * per JVM (Surefire gives each test class its own), so tests name no game or mod class.
 */
final class Console {
    private static Function<String, String> host;
    /** The loader the host boots through; a test class may set it before its first command. */
    static String loader = "fabric";

    private Console() {}

    static synchronized String run(String line) {
        try {
            if (host == null) host = Launcher.boot(loader);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return host.apply(line);
    }

    /** Runs the command each tick until its answer contains the text; fails after two seconds of game time. */
    static String until(String command, String expected) {
        String out = "";
        for (int i = 0; i < 40; i++) {
            out = run(command);
            if (out.contains(expected)) return out;
            run("tick 1");
        }
        assertTrue(out.contains(expected), "'" + command + "' never showed '" + expected + "':\n" + out);
        return out;
    }

    /** Fails unless the answer holds every part. */
    static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), "missing '" + part + "' in:\n" + out);
    }

    /** The open screen, one tick after the last action so its frame shows the action's effect. */
    static String show() {
        run("tick 1");
        return run("screen");
    }

    /** Leaves any server, then joins one whose evidence is the given JSON rows, at 0 64 0 looking north. */
    static void join(String events) {
        try {
            Path file = Files.createTempFile("events", ".json");
            Files.writeString(file, events);
            run("leave");
            run("key ESC");
            run("join test.server " + file);
            run("tick 1");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Joins with the given events, opens the dock with F8 and waits until the server access check is answered. */
    static String dock(String events) {
        join(events);
        run("key F8");
        return until("screen", "Server access confirmed.");
    }
}
