package co.playcdu.logbook.companion.core;

import java.util.List;
import java.util.Map;

/** Value types shared by the engine and the screens. Collections handed in must already be immutable. */
public final class Models {
    private Models() {}

    /** "" when the key is missing or null; other non-String values as String.valueOf. */
    public static String string(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value instanceof String s ? s : String.valueOf(value);
    }

    public enum Availability { DISCONNECTED, NEGOTIATING, READY, INCOMPATIBLE, UNAVAILABLE, UNAUTHORIZED }

    public record ViewState(long generation, Availability availability, String connectionIdentity, String message,
                            Snapshot snapshot, boolean incomplete, boolean oldRows, Map<String, Object> rewind,
                            List<Map<String, Object>> rewindSteps, long planExpiresAtMillis) {}

    /** records: keyed by the server row number, in arrival order. */
    public record Snapshot(String session, Map<String, Object> header, Map<Integer, EvidenceEvent> records,
                           boolean partial, boolean failed) {}

    public record EvidenceEvent(String eventId, Map<String, Object> fields) {}

    public record Submission(boolean sent, String requestId, String message) {}

    public record Validation(boolean valid, Map<String, String> errors, int utf16Length) {}
}
