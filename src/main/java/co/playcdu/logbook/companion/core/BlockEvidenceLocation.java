package co.playcdu.logbook.companion.core;

import java.util.Map;
import java.util.Set;

public final class BlockEvidenceLocation {
    private BlockEvidenceLocation() {}

    private static final Set<String> BLOCK_ACTIONS = Set.of("block.break", "block.place", "block.change", "explosion.block",
            "fire.change", "carryon.block_pickup", "carryon.block_place", "create.block_change", "rewind.block");

    /**
     * True when the coordinates are the changed block itself: location_kind says so, or no kind
     * was stored and the action changes a block.
     */
    public static boolean block(Map<String, Object> event) {
        if (!EvidenceText.hasKnownLocation(event)) return false;
        String kind = EvidenceText.kind(event);
        return Set.of("block", "target", "block_target").contains(kind) || kind.isEmpty() && BLOCK_ACTIONS.contains(EvidenceText.str(event, "action"));
    }
}
