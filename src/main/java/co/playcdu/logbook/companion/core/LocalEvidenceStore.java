/*
 * Stores data in local files under one directory: each received-data export goes to its own new
 * NDJSON file, and bookmarks are one JSON list. An export writes a header line holding the
 * connection, time, row count and the incomplete, oldRows and snapshot flags, then one compact
 * JSON line per row. bookmark() reads the whole list through bookmarks(), replaces any entry for
 * the same connection and event, and rewrites the file through a temporary file and an atomic
 * move.
 */
package co.playcdu.logbook.companion.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Local files only; nothing here talks to the server. Exports are NDJSON under
 * exports/&lt;connection&gt;/: a header line, then one line per received row. Bookmarks are
 * references (connection, server, event id, note) in bookmarks.json.
 */
public final class LocalEvidenceStore {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * A UTC stamp down to milliseconds, so export file names sort by time.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneOffset.UTC);
    private final Path directory;

    public LocalEvidenceStore(Path directory) { this.directory = directory; }

    /** Writes payload "events" (rows), "snapshot", "incomplete", "oldRows" and returns the file written. */
    public Path exportReceived(String connectionIdentity, Map<String, Object> payload) throws IOException {
        Instant now = Instant.now();
        // safe() reduces the connection identity to letters, digits, '.', '_' and '-', so it forms
        // one directory name: "host:25565" becomes "host_25565".
        Path file = directory.resolve("exports").resolve(safe(connectionIdentity)).resolve("received-" + STAMP.format(now) + ".ndjson");
        Files.createDirectories(file.getParent());
        // A missing or non-list events value still writes a header, with rows 0.
        List<?> events = payload.get("events") instanceof List<?> l ? l : List.of();
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("kind", "logbook-companion-received");
        header.put("connection_identity", connectionIdentity);
        header.put("exported_at", now.toString());
        header.put("rows", events.size());
        for (String key : List.of("incomplete", "oldRows", "snapshot")) header.put(key, payload.get(key));
        try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            // Gson's compact output escapes newlines inside strings, so each record stays on
            // exactly one line.
            out.write(GSON.toJson(header) + "\n");
            for (Object event : events) out.write(GSON.toJson(event) + "\n");
        }
        return file;
    }

    /** Adds a reference, replacing an earlier one of the same connection and event. */
    public void bookmark(String connectionIdentity, Map<String, Object> event, String note) throws IOException {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("connection_identity", connectionIdentity);
        entry.put("server_id", Models.string(event, "server_id"));
        entry.put("event_id", Models.string(event, "event_id"));
        entry.put("note", note);
        entry.put("saved_at", Instant.now().toString());
        List<Map<String, Object>> saved = new ArrayList<>(bookmarks());
        // Entries are matched on connection and event_id only, not server_id. event_id is never
        // null because Models.string returns "" for a missing key.
        saved.removeIf(b -> connectionIdentity.equals(b.get("connection_identity")) && entry.get("event_id").equals(b.get("event_id")));
        saved.add(entry);
        Files.createDirectories(directory);
        // The list is written to a temporary file and then moved into place, so a reader never
        // sees a half-written bookmarks.json.
        Path temp = directory.resolve("bookmarks.json.tmp");
        Files.writeString(temp, GSON.toJson(saved), StandardCharsets.UTF_8);
        Files.move(temp, directory.resolve("bookmarks.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public List<Map<String, Object>> bookmarks() throws IOException {
        Path file = directory.resolve("bookmarks.json");
        if (!Files.exists(file)) return List.of();
        // In an untyped map, Gson reads JSON numbers as Double. An empty file parses to null,
        // which the next line handles.
        List<Map<String, Object>> saved = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), new TypeToken<List<Map<String, Object>>>() {}.getType());
        return saved == null ? List.of() : List.copyOf(saved);
    }

    private static String safe(String identity) {
        String name = identity.replaceAll("[^A-Za-z0-9._-]", "_");
        // A blank name, or one made only of dots such as "..", becomes "unknown", so it cannot
        // name the current or parent directory.
        return name.isBlank() || name.matches("\\.+") ? "unknown" : name;
    }
}
