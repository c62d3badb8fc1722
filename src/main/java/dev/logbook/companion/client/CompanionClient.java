/*
 * Keeps the companion's client-side state in static fields and connects the game client to a
 * ClientEngine, which the static initializer builds with send as its outgoing path. tick handles
 * the three key bindings and frame runs on each render; both begin with synchronizeConnection.
 * That method detects a new or lost network handler, connects or disconnects the engine, tracks
 * dimension changes and turns the permission-gated overlays off once permission is seen to drop.
 * Incoming text reaches the engine through receive only for the connected handler while not
 * revoked, and outgoing commands pass the same checks in send. Focused evidence is bound to the
 * connection generation and session at the time it is set, and frame drops it when either changes.
 */
package dev.logbook.companion.client;

import co.playcdu.logbook.companion.core.ClientEngine;
import co.playcdu.logbook.companion.core.Models;

import dev.logbook.companion.client.mixin.KeyBindingAccessor;
import dev.logbook.companion.client.screen.ArToolsScreen;
import dev.logbook.companion.client.screen.CompanionScreen;
import dev.logbook.companion.client.screen.DockedInspectorScreen;
import dev.logbook.companion.client.screen.TeleportReviewScreen;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_634;

import org.lwjgl.glfw.GLFW;

public final class CompanionClient {
    /**
     * All three bindings use the category that the static initializer registers, and tick drains
     * each binding's pending presses in a while loop, so several presses in one tick each take
     * effect.
     */
    public static final class_304 WORKSPACE_KEY = new class_304(
            "key.logbook_companion.workspace", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F8, "key.categories.logbook_companion");
    public static final class_304 INSPECT_KEY = new class_304(
            "key.logbook_companion.inspect", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F9, "key.categories.logbook_companion");
    public static final class_304 AR_KEY = new class_304(
            "key.logbook_companion.ar", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F10, "key.categories.logbook_companion");
    private static ClientEngine engine;
    /**
     * The handler the engine is currently connected for, or null while disconnected;
     * synchronizeConnection treats any different handler object as a new connection.
     */
    private static volatile class_634 connectedHandler;
    private static String dimension = "";
    /**
     * This flag and observedCommand latch to true once the level-4 check or the advertised logbook
     * command has been seen on this connection. A later false after a true is what marks
     * permission as revoked, and both are reset on each new connection and on disconnect.
     */
    private static boolean observedOperator;
    private static boolean observedCommand;
    /**
     * Set at most once per connection; while it is set, receive passes nothing to the engine and
     * send drops every command.
     */
    private static volatile boolean revoked;
    /**
     * Makes openScreen call engine.hello() only once per connection; it is cleared on connect, on
     * disconnect and when the engine is replaced.
     */
    private static boolean helloAttempted;
    private static boolean overlays;
    private static boolean selectionOverlay;
    private static boolean pinnedHud;
    private static boolean activityMarkers;
    private static boolean ghostModels;
    private static int ghostModelCap = 32;
    private static boolean focusedLocation = true;
    private static Map<String, Object> focusedEvidence = Map.of();
    /**
     * This field and focusedSession record the connection generation and session from when focused
     * evidence was last set, and frame compares them each render.
     */
    private static long focusedGeneration = -1;
    private static String focusedSession = "";
    private static int overlayCap = 128;
    private static long lastFrameNanos;
    private static long renderFrame;

    static {
        // Register the mod's key category after the highest existing category index.
        Map<String, Integer> categories = KeyBindingAccessor.logbook$categories();
        // With category indexes up to 7 the new category gets 8, and an empty map also gives 8
        // through orElse(7); putIfAbsent keeps an index that is already registered.
        categories.putIfAbsent("key.categories.logbook_companion", categories.values().stream()
                .mapToInt(Integer::intValue).max().orElse(7) + 1);
        // The engine sends through send, so every outgoing command goes through the connection and
        // permission checks there.
        engine = new ClientEngine(CompanionClient::send);
    }

    private CompanionClient() {}

    public static void initialize() {}
    public static ClientEngine engine() { return engine; }
    public static boolean overlaysEnabled() { return overlays; }
    public static boolean selectionOverlayEnabled() { return selectionOverlay; }
    /**
     * Enabling this toggle, or any of the other overlay toggles below, resets HistoricalOverlay's
     * budget; disabling one leaves the budget as it is.
     */
    public static void setSelectionOverlayEnabled(boolean enabled) {
        selectionOverlay = enabled;
        if (enabled) HistoricalOverlay.resetBudget();
    }
    public static void setOverlaysEnabled(boolean enabled) {
        overlays = enabled;
        if (enabled) HistoricalOverlay.resetBudget();
    }
    public static boolean pinnedHudEnabled() { return pinnedHud; }
    public static boolean activityMarkersEnabled() { return activityMarkers; }
    public static void setActivityMarkersEnabled(boolean enabled) {
        activityMarkers = enabled;
        if (enabled) HistoricalOverlay.resetBudget();
    }
    public static void setPinnedHudEnabled(boolean enabled) { pinnedHud = enabled; }
    public static boolean ghostModelsEnabled() { return ghostModels; }
    public static void setGhostModelsEnabled(boolean enabled) {
        ghostModels = enabled;
        if (enabled) HistoricalOverlay.resetBudget();
    }
    public static int ghostModelCap() { return ghostModelCap; }
    /**
     * Clamped to 4..32, so 50 becomes 32 and 0 becomes 4.
     */
    public static void setGhostModelCap(int value) { ghostModelCap = Math.max(4, Math.min(32, value)); }
    public static boolean focusedLocationEnabled() { return focusedLocation; }
    public static void setFocusedLocationEnabled(boolean enabled) {
        focusedLocation = enabled;
        if (enabled) HistoricalOverlay.resetBudget();
    }
    public static Map<String, Object> focusedEvidence() { return focusedEvidence; }
    public static void setFocusedEvidence(Map<String, Object> event) {
        // Copies the event into an insertion-ordered unmodifiable map, so later edits to the
        // caller's map do not reach it, and records the generation and session that frame later
        // checks.
        focusedEvidence = Collections.unmodifiableMap(new LinkedHashMap<>(event));
        focusedGeneration = engine.connectionGeneration();
        Models.Snapshot snapshot = engine.state().snapshot();
        // A null snapshot is recorded as the empty session, which matches the way frame compares
        // it.
        focusedSession = snapshot == null ? "" : snapshot.session();
    }
    public static int overlayCap() { return overlayCap; }
    /**
     * Clamped to 8..128, so 200 becomes 128 and 1 becomes 8.
     */
    public static void setOverlayCap(int value) { overlayCap = Math.max(8, Math.min(128, value)); }
    public static long lastFrameNanos() { return lastFrameNanos; }
    public static long renderFrame() { return renderFrame; }
    public static String dimension() { return dimension; }
    public static Map<String, Object> playerLocation() {
        class_310 client = class_310.method_1551();
        // Without a player or a world the result is an empty map; otherwise it holds the dimension
        // id string and the player's block coordinates.
        if (client.field_1724 == null || client.field_1687 == null) return Map.of();
        class_2338 at = client.field_1724.method_24515();
        return Map.of("dimension", client.field_1687.method_27983().method_29177().toString(),
                "x", at.method_10263(), "y", at.method_10264(), "z", at.method_10260());
    }

    /**
     * Allowed only when the logbook.companion.fixture system property is true. The old engine is
     * closed first, and helloAttempted is cleared so that the next openScreen greets the new
     * engine.
     */
    public static void useFixtureEngine(ClientEngine replacement) {
        if (!Boolean.getBoolean("logbook.companion.fixture"))
            throw new IllegalStateException("Fixture mode disabled");
        engine.close();
        engine = Objects.requireNonNull(replacement);
        helloAttempted = false;
    }

    public static void openScreen() {
        class_310 client = class_310.method_1551();
        synchronizeConnection(client);
        // Opens CompanionScreen when no world is loaded and DockedInspectorScreen otherwise.
        client.method_1507(client.field_1687 == null ? new CompanionScreen() : new DockedInspectorScreen());
        if (!helloAttempted) {
            helloAttempted = true;
            engine.hello();
        }
    }

    public static void tick() {
        class_310 client = class_310.method_1551();
        // Connection state is updated before any key is handled. The workspace and AR keys close a
        // companion screen if one is open, and otherwise open their screen only when no screen is
        // showing; the inspect key acts only when no screen is showing.
        synchronizeConnection(client);
        while (WORKSPACE_KEY.method_1436()) if (isCompanionScreen()) client.method_1507(null); else if (client.field_1755 == null) openScreen();
        while (INSPECT_KEY.method_1436()) if (client.field_1755 == null) inspectCrosshair();
        while (AR_KEY.method_1436()) if (isCompanionScreen()) client.method_1507(null); else if (client.field_1755 == null) openArScreen();
        ArLens.tick();
    }

    public static void openArScreen() {
        class_310 client = class_310.method_1551();
        synchronizeConnection(client);
        // Falls back to the normal screen when there is no world or the engine is not READY, so
        // the AR tools open only against a ready engine.
        if (client.field_1687 == null || engine.state().availability() != Models.Availability.READY) {
            openScreen();
            return;
        }
        ArLens.setEnabled(true);
        client.method_1507(new ArToolsScreen());
    }

    public static void openFocusedDetail() {
        if (!focusedEvidence.isEmpty())
            class_310.method_1551().method_1507(DockedInspectorScreen.focusedDetail());
    }

    public static void reviewTeleport() {
        class_310 client = class_310.method_1551();
        // Both teleport features and some focused evidence are required; if any is missing nothing
        // happens.
        if (!engine.feature("teleport") || !engine.feature("teleport_preview") || focusedEvidence.isEmpty()) return;
        client.method_1507(new TeleportReviewScreen(client.field_1755));
    }

    public static boolean isCompanionScreen() {
        class_437 screen = class_310.method_1551().field_1755;
        // Matched by package prefix, so every screen class in that package counts, including
        // ArToolsScreen and TeleportReviewScreen.
        return screen != null && screen.getClass().getName()
                .startsWith("dev.logbook.companion.client.screen.");
    }

    public static void inspectCrosshair() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        // Without the inspect feature nothing is sent, and the player sees a message that names
        // the workspace key's display text.
        if (!engine.feature("inspect")) {
            client.field_1724.method_7353(class_2561.method_43470("Logbook inspect unavailable. Open "
                    + WORKSPACE_KEY.method_16007().getString()
                    + " to check access and capabilities."), true);
            return;
        }
        // A sent request opens the workspace screen, while a refused one shows the submission's
        // message to the player.
        Models.Submission submitted = engine.request("inspect", Map.of());
        if (submitted.sent()) openScreen();
        else client.field_1724.method_7353(class_2561.method_43470(submitted.message()), true);
    }

    public static void frame() {
        renderFrame++;
        long start = System.nanoTime();
        synchronizeConnection(class_310.method_1551());
        engine.tick();
        Models.Snapshot snapshot = engine.state().snapshot();
        // Focused evidence is dropped when the engine's connection generation or session no longer
        // matches what setFocusedEvidence recorded; a null snapshot compares as the empty session.
        if (focusedGeneration != engine.connectionGeneration()
                || !focusedSession.equals(snapshot == null ? "" : snapshot.session()))
            focusedEvidence = Map.of();
        ArLens.synchronize();
        // The measured time covers the whole method, including the engine tick and AR
        // synchronization.
        lastFrameNanos = System.nanoTime() - start;
    }
    private static void synchronizeConnection(class_310 client) {
        // In fixture mode, connection tracking is skipped entirely.
        if (Boolean.getBoolean("logbook.companion.fixture")) return;
        class_634 handler = client.method_1562();
        // A missing handler, player or world counts as disconnected, but disconnected runs only if
        // a handler was recorded, so repeated calls while offline do nothing.
        if (handler == null || client.field_1724 == null || client.field_1687 == null) {
            if (connectedHandler != null) disconnected();
            return;
        }
        // For a different handler object, any previous engine connection is closed first, then the
        // engine connects with a session id and the per-connection flags are reset.
        if (handler != connectedHandler) {
            if (connectedHandler != null) engine.disconnect();
            connectedHandler = handler;
            // For a remote server the session id is the server entry's field_3761; otherwise it is
            // "local:" followed by the method_150 value from method_1576, or "local:world" when
            // method_1576 is null.
            String session = client.method_1558() == null
                    ? "local:" + (client.method_1576() == null ? "world"
                    : client.method_1576().method_27728().method_150())
                    : client.method_1558().field_3761;
            engine.connect(session);
            observedOperator = false;
            observedCommand = false;
            revoked = false;
            helloAttempted = false;
            dimension = client.field_1687.method_27983().method_29177().toString();
            engine.dimensionChanged(dimension);
        }
        // Right after a new connection the dimension already matches, so this branch runs only for
        // later changes: it turns ghost models off, clears overlay caches and tells the engine.
        String currentDimension = client.field_1687.method_27983().method_29177().toString();
        if (!dimension.equals(currentDimension)) {
            dimension = currentDimension;
            ghostModels = false;
            HistoricalOverlay.clearCaches();
            engine.dimensionChanged(currentDimension);
        }
        boolean operator = client.field_1724.method_5687(4);
        boolean advertised = handler.method_2886().getRoot().getChild("logbook") != null;
        // Only a drop counts: the level-4 check was true earlier and is now false, or the command
        // was advertised earlier and is now gone. A player who never had either is not revoked,
        // and the branch fires once per connection.
        if (!revoked && ((observedOperator && !operator) || (observedCommand && !advertised))) {
            revoked = true;
            overlays = false;
            selectionOverlay = false;
            activityMarkers = false;
            ghostModels = false;
            HistoricalOverlay.clearCaches();
            engine.permissionRevoked();
        }
        // The latches are updated after the check, so the first true value seen cannot itself
        // count as a drop.
        observedOperator |= operator;
        observedCommand |= advertised;
    }

    public static void disconnected() {
        // Resets everything synchronizeConnection tracks, as well as the user toggles such as the
        // pinned HUD and the focused evidence, before disconnecting the engine.
        if (Boolean.getBoolean("logbook.companion.fixture")) return;
        connectedHandler = null;
        dimension = "";
        overlays = false;
        selectionOverlay = false;
        pinnedHud = false;
        activityMarkers = false;
        focusedEvidence = Map.of();
        ArLens.reset();
        ghostModels = false;
        HistoricalOverlay.clearCaches();
        observedOperator = false;
        observedCommand = false;
        revoked = false;
        helloAttempted = false;
        engine.disconnect();
    }

    public static boolean receive(class_634 handler, String text) {
        // For another handler, or after revocation, the text never reaches the engine, and the
        // result only reports whether it starts with the "[logbook/1] " prefix.
        if (handler != connectedHandler || revoked) return text.startsWith("[logbook/1] ");
        long generation = engine.connectionGeneration();
        return engine.receiveSystemText(generation, text);
    }

    private static void send(String command) {
        class_310 client = class_310.method_1551();
        class_634 handler = connectedHandler;
        // The command is dropped when revoked, when no handler is recorded, when the recorded
        // handler is no longer the client's current one, or when there is no player.
        if (revoked || handler == null || handler != client.method_1562() || client.field_1724 == null) return;
        // Operator status is checked again before each send. If it was seen before and is now
        // lost, this revokes exactly as synchronizeConnection does and drops the command.
        if (observedOperator && !client.field_1724.method_5687(4)) {
            revoked = true; overlays = false; selectionOverlay = false; activityMarkers = false;
            ghostModels = false; HistoricalOverlay.clearCaches(); engine.permissionRevoked(); return;
        }
        handler.method_45730(command);
    }
}
