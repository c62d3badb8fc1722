package co.playcdu.logbook.companion.core;

import java.util.Map;
import java.util.regex.Pattern;

/** Reads one rewind review step. */
public final class RewindEvidence {
    private RewindEvidence() {}

    public enum Classification { RESTORE, UNCHANGED, CONFLICT, UNSUPPORTED }

    private static final Pattern STATE = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+(?: [a-z0-9_]+=[a-z0-9_.-]+){0,8}");

    /**
     * A step is supported when its restore state is a complete plain block state (namespaced id
     * and at most 8 properties, 512 characters) and the server did not mark it "supported": false
     * (block entities, inventories, entities, unloaded chunks).
     */
    public static boolean supported(Map<String, Object> step) {
        return !Boolean.FALSE.equals(step.get("supported")) && step.get("restore") instanceof String s && s.length() <= 512 && STATE.matcher(s).matches();
    }

    /** UNSUPPORTED, else CONFLICT when applying would overwrite unmatched later state, else UNCHANGED when already in the restore state. */
    public static Classification classification(Map<String, Object> step) {
        if (!supported(step)) return Classification.UNSUPPORTED;
        if (Boolean.TRUE.equals(step.get("will_overwrite_unmatched_state"))) return Classification.CONFLICT;
        return step.get("restore").equals(step.get("current_at_preview")) ? Classification.UNCHANGED : Classification.RESTORE;
    }
}
