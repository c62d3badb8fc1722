/*
 * A button-shaped status widget whose press action does nothing. update turns an engine state map
 * into a short state label, a message, a problem flag and a pending flag, and it sets a longer
 * summary of the retained snapshot as the widget's message and tooltip. Callers read the derived
 * values through the accessors after calling update. Drawing adds only a gold border, and only
 * when method_25370 is true.
 */
package dev.logbook.companion.client.screen;

import java.util.Map;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_7919;

final class InvestigationStatusLine extends class_4185 {
    private Map<String,Object> previous;
    private String stateLabel = "READY TO SEARCH";
    private String messageText = "";
    private boolean problem;
    private boolean pending;

    InvestigationStatusLine(int x, int y, int width, int height) {
        super(x, y, width, height, class_2561.method_43470("Investigation status and effective server scope"), b -> { }, field_40754);
    }

    void update(Map<String,Object> state) {
        // An identity check: the same map instance counts as unchanged and is skipped, so a state
        // change must arrive as a new map, not as a mutation of the old one.
        if (state == previous) return;
        previous = state;
        Map<?,?> snapshot = state.get("snapshot") instanceof Map<?,?> map ? map : Map.of();
        String lastState = string(state,"lastState");
        String transport = string(state,"investigationTransportMessage");
        // && binds tighter than ||, so this is true when lastState is failed, or when the snapshot
        // says failed and oldRows is not true.
        boolean failed = lastState.equals("failed") || Boolean.TRUE.equals(snapshot.get("failed")) && !Boolean.TRUE.equals(state.get("oldRows"));
        boolean stale = lastState.equals("stale");
        boolean incomplete = Boolean.TRUE.equals(state.get("incomplete"));
        // Pending only counts for the five listed search-type operations; any other pending
        // operation leaves this false.
        pending = Boolean.TRUE.equals(state.get("pending")) && Set.of("search","refine","run","near","inspect").contains(string(state,"pendingOperation"));
        // The first match wins: failed, stale, cancelled, incomplete, old rows (OLD / REPLACING
        // when pending), pending, no snapshot, partial, otherwise RECEIVED. For example, oldRows
        // with a pending search gives OLD / REPLACING even if the snapshot is partial.
        stateLabel = failed ? "FAILED" : stale ? "STALE" : lastState.equals("cancelled") ? "CANCELLED" : incomplete ? "INCOMPLETE TRANSPORT" : Boolean.TRUE.equals(state.get("oldRows")) ? (pending ? "OLD / REPLACING" : "OLD SNAPSHOT") : pending ? "PENDING" : snapshot.isEmpty() ? "READY TO SEARCH" : Boolean.TRUE.equals(snapshot.get("partial")) ? "PARTIAL" : "RECEIVED";
        String investigation = string(state,"investigationMessage");
        // The transport message comes first, then the investigation message, then the snapshot's
        // message; the state's own message is used only when there is no snapshot.
        messageText = !transport.isBlank() ? transport : !investigation.isBlank() ? investigation : string(snapshot,"message");
        if (messageText.isBlank() && snapshot.isEmpty()) messageText = string(state,"message");
        problem = failed || stale || incomplete || !transport.isBlank();
        String full = stateLabel + "\n" + messageText + "\n\nRETAINED SNAPSHOT / EFFECTIVE SERVER SCOPE\nSource: " + string(snapshot,"source") + "\nFilters: " + string(snapshot,"filters") + "\nCoverage: " + string(snapshot,"message") + "\nLoaded " + string(snapshot,"loaded") + " / " + string(snapshot,"total") + " records. Partial: " + Boolean.TRUE.equals(snapshot.get("partial")) + ". Old rows: " + Boolean.TRUE.equals(state.get("oldRows")) + ".\nRelative durations resolve when the server starts the search. No additional exact interval is inferred.";
        method_25355(class_2561.method_43470(full));
        method_47400(class_7919.method_47407(class_2561.method_43470(full)));
    }

    String stateLabel() { return stateLabel; }
    String messageText() { return messageText; }
    boolean problem() { return problem; }
    boolean pending() { return pending; }
    public void method_48579(class_332 c, int mouseX, int mouseY, float delta) { paint(c); }
    public void renderWidget(class_332 c, int mouseX, int mouseY, float delta) { paint(c); }
    private void paint(class_332 c) {
        if (!method_25370()) return;
        CompanionTheme.border(c, method_46426(), method_46427(), method_25368(), method_25364(), CompanionTheme.GOLD);
    }
    /**
     * Missing keys and null values become "", so the summary never contains the word null.
     */
    private static String string(Map<?,?> map, String key) { Object value = map.get(key); return value == null ? "" : String.valueOf(value); }
}
