/*
 * Turns captured block-state strings from evidence events into translucent block models drawn at
 * each evidence position. The event's action decides whether the "before" or "after" metadata
 * value is used, and that string must match COMPLETE. render looks states up in a cache of at most
 * 128 entries and resolves at most two new states per frame through resolve, which parses the id
 * and properties and stores either the quads or a failure reason. beginFrame must run before
 * render each frame: it clears the cache when the engine generation, rewind plan, session or
 * missing model changes, and it resets the per-frame resolution count.
 */
package dev.logbook.companion.client;

import co.playcdu.logbook.companion.core.BlockEvidenceLocation;
import co.playcdu.logbook.companion.core.Models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.class_1059;
import net.minecraft.class_1087;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_7923;

/** Bounded, safety-gated ghost block models derived from captured block-state evidence. */
final class GhostBlocks {
    private GhostBlocks() {}

    /**
     * Accepts a namespaced id followed by zero to eight space-separated property=value pairs in
     * lowercase, so "minecraft:oak_stairs facing=north half=bottom" matches, while uppercase
     * letters or nine pairs do not.
     */
    private static final Pattern COMPLETE = Pattern.compile(
            "[a-z0-9_.-]+:[a-z0-9_./-]+(?: [a-z0-9_]+=[a-z0-9_.-]+){0,8}");
    /**
     * Actions listed here use the metadata "before" value and those in AFTER use "after"; any
     * other action has no captured state.
     */
    private static final Set<String> BEFORE = Set.of(
            "block.break", "block.change", "explosion.block", "fire.change", "carryon.block_pickup");
    private static final Set<String> AFTER = Set.of(
            "block.place", "create.block_change", "carryon.block_place", "rewind.block");
    /**
     * Keyed by state string and holding either quads or a failure reason; insertion order lets
     * render evict the oldest entry once the cache holds 128.
     */
    private static final LinkedHashMap<String, Resolved> CACHE = new LinkedHashMap<>();
    /**
     * This field, plan and session record what the cache was built for, and beginFrame clears the
     * cache when any of them changes.
     */
    private static long generation = -1;
    private static String plan = "";
    private static String session = "";
    private static int resolutions;
    /**
     * Compared by identity, so a new missing-model object also invalidates the cache.
     */
    private static Object missingModel;
    /**
     * Fixed seed that is set back to 42 before each side's quads are requested, so repeated
     * resolutions pick the same geometry.
     */
    private static final class_5819 RANDOM = class_5819.method_43049(42L);

    record Instance(double x, double y, double z, String state, boolean historical) {}
    private record Resolved(class_2680 state, List<class_777> quads, String reason) {}

    static void clear() { CACHE.clear(); generation = -1; session = ""; plan = ""; missingModel = null; }

    static boolean blockLocation(Map<String,Object> event) {
        return BlockEvidenceLocation.block(event);
    }
    static String evidenceKind(Map<String,Object> event) {
        String action = String.valueOf(event.get("action"));
        return BEFORE.contains(action) ? "captured before" : AFTER.contains(action) ? "captured after" : "no captured block state";
    }
    static String capturedState(Map<String,Object> event) {
        String action = String.valueOf(event.get("action"));
        String phase = BEFORE.contains(action) ? "before" : AFTER.contains(action) ? "after" : "";
        // An action in neither set, metadata that is not a map, or a value that is not a matching
        // string all yield the empty string.
        if (phase.isEmpty() || !(event.get("metadata") instanceof Map<?,?> metadata)) return "";
        Object value = metadata.get(phase);
        return value instanceof String state && complete(state) ? state : "";
    }
    private static boolean complete(String state) {
        // The length cap of 512 characters is checked before the regex runs.
        return state != null && state.length() <= 512 && COMPLETE.matcher(state).matches();
    }
    static String fallbackReason(Map<String,Object> event) {
        if (!blockLocation(event)) return "No captured block-target location; generic evidence marker";
        String state = capturedState(event);
        if (state.isEmpty()) return "No complete captured block state; generic evidence marker";
        Resolved cached = CACHE.get(state);
        // A state not yet looked up by render reports that it is awaiting resolution, while a
        // successful resolution carries an empty reason.
        return cached == null ? "State model awaiting bounded resolution" : cached.reason();
    }

    static void beginFrame() {
        Models.ViewState state = CompanionClient.engine().state();
        String currentPlan = String.valueOf(state.rewind().getOrDefault("plan", ""));
        String currentSession = state.snapshot() == null ? "" : state.snapshot().session();
        Object currentMissing = class_310.method_1551().method_1554().method_4744();
        if (generation != state.generation() || !plan.equals(currentPlan)
                || !session.equals(currentSession) || missingModel != currentMissing) {
            CACHE.clear(); generation = state.generation(); plan = currentPlan; session = currentSession;
            missingModel = currentMissing;
        }
        resolutions = 0;
    }

    static int render(class_4587 matrices, class_4597.class_4598 consumers,
                      List<Instance> instances, int cap, long deadline) {
        // Returns how many instances were drawn; an empty list or a cap of zero or less draws
        // nothing.
        if (instances.isEmpty() || cap <= 0) return 0;
        class_310 client = class_310.method_1551();
        class_1921 layer = class_1921.method_23580(class_1059.field_5275);
        class_4588 vertices = GhostRenderBridge.translucent(consumers.getBuffer(layer), .44f);
        int rendered = 0;
        for (Instance instance : instances) {
            if (rendered >= cap) break;
            Resolved resolved = CACHE.get(instance.state());
            if (resolved == null) {
                // At most two new states are resolved per frame.
                if (resolutions >= 2) continue;
                resolutions++;
                resolved = resolve(client, instance.state());
                // When the cache is full, the oldest inserted state is evicted before the new one
                // is stored.
                if (CACHE.size() >= 128)
                    CACHE.remove(CACHE.keySet().iterator().next());
                CACHE.put(instance.state(), resolved);
            }
            // Failed states stay cached, so they are not tried again until the cache is cleared.
            if (!resolved.reason().isEmpty()) continue;
            matrices.method_22903();
            // Scaling by 1.014 around the cell center puts the faces just outside the unit cell:
            // the face at 0 moves to about -0.007 and the face at 1 to about 1.007.
            matrices.method_22904(instance.x() + .5, instance.y() + .5, instance.z() + .5);
            matrices.method_22905(1.014f, 1.014f, 1.014f);
            matrices.method_22904(-.5, -.5, -.5);
            // Historical instances are tinted (.68, .55, 1) and the others (.30, .96, 1), both at
            // alpha .44.
            float r = instance.historical() ? .68f : .30f, g = instance.historical() ? .55f : .96f, b = 1f;
            for (class_777 quad : resolved.quads())
                GhostRenderBridge.quad(matrices.method_23760(), vertices, quad, r, g, b, .44f);
            matrices.method_22909(); rendered++;
        }
        // The layer is drawn once, after all instances have been queued into it.
        consumers.method_22994(layer);
        return rendered;
    }

    private static Resolved resolve(class_310 client, String capturedState) {
        if (!complete(capturedState)) return failure("Incomplete captured state; generic marker");
        try {
        // parts[0] is the block id and the remaining parts are property=value pairs, a format
        // already enforced by complete.
        String[] parts = capturedState.split(" ");
        class_2960 id = class_2960.method_12829(parts[0]);
        if (id == null || !class_7923.field_41175.method_10250(id))
            return failure("Captured block is not installed; generic marker");
        class_2680 state = class_7923.field_41175.method_10223(id).method_9564();
        Set<String> seen = new HashSet<>();
        for (int i = 1; i < parts.length; i++) {
            String[] pair = parts[i].split("=", 2);
            if (!seen.add(pair[0])) return failure("Duplicate captured state property; generic marker");
            class_2769<?> property = state.method_26204().method_9595().method_11663(pair[0]);
            if (property == null) return failure("Captured property is unavailable; generic marker");
            // An unknown value makes with throw IllegalArgumentException, which the catch below
            // turns into a cached failure.
            state = with(state, property, pair[1]);
        }
        // Every property of the block must be captured; a block with three properties captured
        // with two is rejected rather than filled in with defaults.
        if (seen.size() != state.method_28501().size())
            return failure("Capture omits installed state properties; generic marker");
        if (state.method_31709()) return failure("Block entity contents are not captured; generic marker");
        if (state.method_26215()) return failure("Captured empty air; outlined cell only");
        if (state.method_26217() != class_2464.field_11458)
            return failure("Captured state has no static block model; generic marker");
        class_1087 model = client.method_1541().method_3349(state);
        // A model identical to the missing model counts as unavailable.
        if (model == null || model == client.method_1554().method_4744()
                || model.method_4713())
            return failure("Captured model is unavailable; generic marker");
        List<class_777> combined = new ArrayList<>();
        // The quad budget covers all six sides plus the unculled list; a state that exceeds it
        // is rejected as a whole.
        for (int side = 0; side < 7; side++) {
            // Reseeding before each side keeps the quads the same from one resolution to the next.
            RANDOM.method_43052(42L);
            // Sides 0..5 are the six directions, and side 6 passes null to get the list without a
            // face direction.
            List<class_777> sideQuads = model.method_4707(state,
                    side == 6 ? null : class_2350.values()[side], RANDOM);
            // The limit left is 128 minus the quads already collected, so with 100 collected a
            // side that brings 29 fails, since 28 remain.
            if (sideQuads == null || sideQuads.size() > 128 - combined.size())
                return failure("Model exceeds the hologram geometry budget; generic marker");
            for (class_777 quad : sideQuads) {
                // Only the 32-int vertex layout is accepted, and every vertex position must stay
                // within the range -1..2 around the captured cell.
                if (quad == null || quad.method_3357().length != 32)
                    return failure("Model vertex format is unsupported; generic marker");
                int[] vertices = quad.method_3357();
                // Each vertex takes 8 ints with x, y and z first, so vertex v's position is read
                // from v*8 to v*8+2.
                for (int v = 0; v < 4; v++) for (int axis = 0; axis < 3; axis++) {
                    float value = Float.intBitsToFloat(vertices[v * 8 + axis]);
                    if (!Float.isFinite(value) || value < -1 || value > 2)
                        return failure("Model extends beyond the bounded captured cell; generic marker");
                }
            }
            combined.addAll(sideQuads);
        }
        if (combined.isEmpty()) return failure("Captured model has no static geometry; generic marker");
        return new Resolved(state, List.copyOf(combined), "");
        } catch (RuntimeException | LinkageError unavailable) {
            return failure("Captured state/model is unavailable; generic marker");
        }
    }

    private static Resolved failure(String reason) {
        return new Resolved(null, List.of(), reason);
    }

    /**
     * The type parameter ties the parsed value to the property's own value type, which the state
     * change requires.
     */
    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value) {
        T parsed = property.method_11900(value).orElseThrow(() -> new IllegalArgumentException("Unknown state property value"));
        return state.method_11657(property, parsed);
    }
}
