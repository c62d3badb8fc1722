/*
 * Turns Logbook operations into request lines and folds the server's reply frames back into fields
 * that one published view exposes. A call such as search() or request() is checked by refusal()
 * and validate(), registered as a Pending entry under a fresh id, and then handed to the sender.
 * receiveSystemText() parses each frame, finds its Pending entry by id and collects header and
 * rows until an end, error, detail, rewind or result frame settles it through page(), steps(),
 * rewind(), result() or fail(). Each settled change ends in publish(), which rebuilds the UI map
 * and swaps the volatile view. The generation counter, bumped on connect, disconnect and
 * revocation, makes frames from an earlier connection fall through unapplied, and tick() must be
 * called repeatedly for timeouts and expiry to take effect.
 */
package co.playcdu.logbook.companion.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * Client side of the Logbook server protocol. Everything runs on the client thread except state() and uiState(),
 * which any thread may read: both return one immutable snapshot that is replaced only when its content changes.
 * <p>Wire format, protocol 1. Request: send("logbook " + json); json is compact (no spaces, no HTML escaping), at most
 * 220 UTF-16 units, keys "id" ("1","2",... per connection), "op", then the op's fields:
 * hello {} | search {query} | page {session,page} | detail {session,row} | cancel {session} | rewind_preview {query} |
 * rewind_page {plan,page} | rewind_apply {plan} | inspect {} | selection {corner:first|second[,x,y,z,dimension]} |
 * wand {} | selection_clear {} | rewind_status|rewind_pause|rewind_resume|rewind_cancel {} | teleport_preview
 * {session,row} | teleport {session,row,token} | status {} | coverage {} | servers {page} | aggregate {session,group,page}
 * | export {session} | protect {session,row,case} | save {session,name} | run {name}.
 * Reply: system lines "[logbook/1] " + compact JSON frame with "t" and "id" (the request's; absent when pushed):
 * hello {protocol,features[]} | error {code:unauthorized|unsupported|invalid|stale|busy|not_found|expired,message}
 * (ends the request) | page {session,page,pages,total,source,filters,partial,message} then row {row:{...,"row":n}}...
 * then end {count} | steps {plan,page,pages,total} then step {step}... then end {count} | detail {event} |
 * rewind {rewind:{phase,plan,dimension,first,second,...},expires} (also pushed; always applied) | result {op,state,
 * message, status|coverage|summary|path|token,expires,dimension,x,y,z}. A page counts only on its end frame with count
 * equal to the rows received; another header or a timeout first makes it incomplete, never empty.
 */
public class ClientEngine {
    /**
     * Only system lines beginning with this exact text are claimed by receiveSystemText; all other
     * chat text is left to the caller.
     */
    private static final String PREFIX = "[logbook/1] ";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Milliseconds a request may wait for its closing frame before tick() fails it.
     */
    private static final long TIMEOUT = 20_000;
    /**
     * Ops whose reply is a page of evidence rows; each one supersedes the previous rows request
     * tracked in search.
     */
    private static final Set<String> ROWS = Set.of("search", "page", "inspect", "run");
    /**
     * Ops whose outcome is shown through operationState and operationMessage rather than through
     * the rows or rewind slots.
     */
    private static final Set<String> OPERATIONS = Set.of("status", "coverage", "servers", "aggregate", "export", "protect", "save");
    /**
     * The only group values check() accepts for aggregate.
     */
    private static final Set<String> GROUPS = Set.of("action", "actor_id", "server_id", "namespace", "object_id", "outcome", "dimension", "time");
    /**
     * Maps each op name to the fields validate() requires, in order; refusal() treats any name
     * missing here as unknown.
     */
    private static final Map<String, List<String>> OPS = new HashMap<>();
    static {
        // Each comma-separated spec is an op name followed by its required fields separated by
        // spaces.
        for (String spec : ("hello,search query,page session page,detail session row,cancel,rewind_preview query,"
                + "rewind_page plan page,rewind_apply plan,inspect,selection corner,wand,selection_clear,rewind_status,"
                + "rewind_pause,rewind_resume,rewind_cancel,teleport_preview session row,teleport session row token,status,"
                + "coverage,servers page,aggregate session group page,export session,protect session row case,"
                + "save session name,run name").split(",")) {
            // For example "page session page" gives key "page" with fields [session, page], and
            // "hello" gives an empty field list.
            List<String> parts = List.of(spec.split(" "));
            OPS.put(parts.get(0), parts.subList(1, parts.size()));
        }
    }

    /**
     * One in-flight request: header is set by the first page or steps frame, items gather row or
     * step payloads until end, and deadline is the send time plus TIMEOUT.
     */
    private static final class Pending {
        final String id, op; final Map<String, ?> fields; final long deadline;
        Map<String, Object> header; final List<Map<String, Object>> items = new ArrayList<>();
        Pending(String id, String op, Map<String, ?> fields, long deadline) { this.id = id; this.op = op; this.fields = fields; this.deadline = deadline; }
    }
    /**
     * State and UI map travel together so a reader on another thread sees both from one volatile
     * read.
     */
    private record View(Models.ViewState state, Map<String, Object> ui) {}

    /**
     * Receives the full command text, "logbook " followed by the JSON request.
     */
    private final Consumer<String> sender;
    /**
     * In-flight requests keyed by their id string; an entry is removed as soon as its reply
     * settles or times out.
     */
    private final Map<String, Pending> pending = new HashMap<>();
    /**
     * Plans already sent for apply; refusal() and canApply() reject the same plan again until
     * reset() clears the set.
     */
    private final Set<String> applied = new HashSet<>();
    /**
     * Review page numbers whose fetch timed out or ended short; a later full receipt of the page
     * removes it, and rewindIncomplete stays true while any remain.
     */
    private final TreeSet<Integer> incompletePages = new TreeSet<>();
    /**
     * Access-ordered map used as a cache of at most 64 results: putting a 65th entry evicts the
     * least recently used one.
     */
    private final Map<List<Object>, Models.Validation> validations = new LinkedHashMap<>(64, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<List<Object>, Models.Validation> eldest) { return size() > 64; }
    };
    /**
     * Written only on the client thread, read by any thread through state() and uiState().
     */
    private volatile View view;
    /**
     * nextId restarts at 1 on every reset, so ids are unique only within one connection
     * generation.
     */
    private long generation, nextId, planExpires;
    private boolean connected, revoked, oldRows, incomplete, rewindIncomplete, planExpired;
    private Models.Availability availability = Models.Availability.DISCONNECTED;
    private Set<String> features = Set.of();
    private Models.Snapshot snapshot;
    private List<Map<String, Object>> events = List.of(), steps = List.of();
    private Map<String, Object> snapshotMap = Map.of(), detail = Map.of(), rewind = Map.of(), coverage = Map.of(),
            summary = Map.of(), teleportPreview = Map.of(), teleport = Map.of();
    private String identity = "", message = "", search = "", pendingOperation = "", lastState = "", investigationMessage = "",
            transportMessage = "", rewindPage = "", rewindMessage = "", reviewedPlan = "", status = "",
            operationMessage = "", operationState = "";

    /**
     * reset and publish run here so view is never null when state() or uiState() is first read.
     */
    public ClientEngine(Consumer<String> sendCommand) { sender = sendCommand; reset(); publish(); }

    public long connectionGeneration() { return generation; }
    public Models.ViewState state() { return view.state(); }
    public Map<String, Object> uiState() { return view.ui(); }
    /**
     * Stays false until a hello reply with protocol 1 arrives, and again after any unauthorized
     * error clears the features.
     */
    public boolean feature(String capability) {
        return availability == Models.Availability.READY && features.contains(capability);
    }
    public boolean requestPending(String requestId) { return pending.containsKey(requestId); }

    /**
     * Availability stays UNAVAILABLE until hello() is sent; refusal() rejects every other op until
     * the hello reply makes it READY.
     */
    public void connect(String session) {
        generation++; reset(); connected = true; revoked = false; identity = session;
        availability = Models.Availability.UNAVAILABLE; publish();
    }
    /**
     * Bumping the generation first means any frame still arriving for the old connection is
     * ignored.
     */
    public void disconnect() { generation++; reset(); connected = false; identity = ""; availability = Models.Availability.DISCONNECTED; publish(); }
    public void close() { disconnect(); }
    /** The server reads the player's dimension itself; no client state depends on it. */
    public void dimensionChanged(String dimensionId) {}
    /**
     * A repeated revocation, or one while disconnected, changes nothing, so the generation and
     * message are not disturbed twice.
     */
    public void permissionRevoked() {
        if (revoked || !connected) return;
        generation++; reset(); revoked = true; availability = Models.Availability.UNAUTHORIZED;
        message = "Logbook access was revoked on this connection."; publish();
    }

    /**
     * Must be driven repeatedly from the client thread; pending requests, plan expiry and landing
     * expiry only change state here or in canApply's clock check.
     */
    public void tick() {
        long now = now(); boolean changed = false;
        // The values are copied because fail() runs while entries are being removed from pending.
        if (!pending.isEmpty()) for (Pending p : List.copyOf(pending.values())) if (now >= p.deadline) {
            changed = true; pending.remove(p.id);
            // No header means the server never answered (timeout); a header without an end means
            // rows were cut off (incomplete), e.g. a search whose page frame arrived but no end
            // within 20 s.
            fail(p, p.header == null ? "timeout" : "incomplete", p.op.equals("hello") ? "The server did not answer the access check."
                    : p.header == null ? "No server reply within " + TIMEOUT / 1000 + " s." : "An end frame is missing; the page is incomplete.");
        }
        // The flag is set once per plan so the view changes a single time at the expiry instant.
        if (!planExpired && planExpires > 0 && now >= planExpires) { planExpired = true; changed = true; }
        // A missing expiresAtMillis reads as 0, which is never after now, so such a ready preview
        // is marked expired on the next tick.
        if ("ready".equals(teleportPreview.get("state")) && num(teleportPreview, "expiresAtMillis") <= now) {
            teleportPreview = Map.of("id", teleportPreview.get("id"), "state", "expired", "message", "Landing proposal expired.");
            changed = true;
        }
        if (changed) publish();
    }

    /**
     * Returns true for every prefixed line, applied or not, and false for any other text;
     * generation is the value the caller captured when the line arrived.
     */
    public boolean receiveSystemText(long generation, String text) {
        if (!text.startsWith(PREFIX)) return false;
        // Lines from an older generation, or after disconnect or revocation, are consumed but
        // never applied.
        if (generation != this.generation || !connected || revoked) return true;
        Map<String, Object> f;
        try {
            // Frames that fail to parse or are not JSON objects are consumed silently.
            if (!(convert(JsonParser.parseString(text.substring(PREFIX.length()))) instanceof Map<?, ?> m)) return true;
            f = map(m);
        } catch (RuntimeException e) { return true; }
        String type = Models.string(f, "t");
        // A frame whose id names no in-flight request is unsolicited: only rewind pushes are
        // applied and everything else is dropped.
        Pending p = pending.get(Models.string(f, "id"));
        if (p == null) {
            if (type.equals("rewind")) { rewind(f); publish(); }
            return true;
        }
        switch (type) {
            case "hello" -> {
                pending.remove(p.id);
                // A missing or non-numeric protocol reads as 0 and so counts as incompatible.
                boolean compatible = num(f, "protocol") == 1;
                availability = compatible ? Models.Availability.READY : Models.Availability.INCOMPATIBLE;
                features = compatible && f.get("features") instanceof List<?> l ? Set.copyOf(strings(l)) : Set.of();
                message = compatible ? "Server access confirmed." : "The server uses an incompatible protocol.";
            }
            case "error" -> { pending.remove(p.id); fail(p, Models.string(f, "code"), Models.string(f, "message")); }
            // A second header for the same request ends it as incomplete rather than mixing two
            // pages.
            case "page", "steps" -> {
                if (p.header == null) p.header = f;
                else { pending.remove(p.id); fail(p, "incomplete", "A new page began before the end frame; the page is incomplete."); }
            }
            // Rows arriving before any header are ignored, and nothing is published until the end
            // frame.
            case "row", "step" -> { if (p.header != null && f.get(type) instanceof Map<?, ?> m) p.items.add(map(m)); return true; }
            case "end" -> {
                if (p.header == null) return true;
                pending.remove(p.id);
                // The count must equal the rows collected, e.g. a header, 49 rows and an end with
                // count 50 fail as incomplete; other ops just settle here without storing rows.
                if (num(f, "count") != p.items.size()) fail(p, "incomplete", "The end frame count does not match the received rows; the page is incomplete.");
                else if (p.op.equals("rewind_page")) steps(p);
                else if (ROWS.contains(p.op)) page(p);
            }
            // A detail frame without an event object clears the detail to an empty map.
            case "detail" -> { pending.remove(p.id); detail = f.get("event") instanceof Map<?, ?> m ? map(m) : Map.of(); message = "Detail received."; }
            // Without a server message the text names the op with spaces, e.g. "Server accepted
            // rewind preview.".
            case "rewind" -> {
                pending.remove(p.id); rewind(f);
                String server = Models.string(rewind, "message");
                message = server.isBlank() ? "Server accepted " + p.op.replace('_', ' ') + "." : server;
            }
            case "result" -> { pending.remove(p.id); result(p, f); }
            default -> { return true; }
        }
        publish();
        return true;
    }

    public Models.Submission hello() { return send("hello", Map.of()); }
    public Models.Submission search(String query) { return send("search", Map.of("query", query)); }
    /**
     * Refused locally because page and detail need the session of the last received snapshot.
     */
    public Models.Submission page(int page) {
        return snapshot == null ? refused("Search first; there is no server snapshot.") : send("page", Map.of("session", snapshot.session(), "page", page));
    }
    public Models.Submission detail(int row) {
        return snapshot == null ? refused("Search first; there is no server snapshot.") : send("detail", Map.of("session", snapshot.session(), "row", row));
    }
    /**
     * With no snapshot an empty session is sent; OPS lists no required fields for cancel, so
     * validate() does not reject it.
     */
    public Models.Submission cancel() { return send("cancel", Map.of("session", snapshot == null ? "" : snapshot.session())); }
    public Models.Submission rewindPreview(String query) { return send("rewind_preview", Map.of("query", query)); }
    /**
     * Reviews pages of the current rewind plan only; without a plan the request never leaves the
     * client.
     */
    public Models.Submission rewindPage(int page) {
        String plan = Models.string(rewind, "plan");
        return plan.isBlank() ? refused("No preview plan to review.") : send("rewind_page", Map.of("plan", plan, "page", page));
    }
    /**
     * refusal() lets this through only for the plan currently held, fully reviewed, ready and
     * unexpired, and not already applied.
     */
    public Models.Submission applyReviewedPlan(String plan) { return send("rewind_apply", Map.of("plan", plan)); }
    /**
     * Generic entry for any op in OPS, subject to the same refusal checks as the named methods.
     */
    public Models.Submission request(String op, Map<String, ?> fields) { return send(op, fields); }

    /**
     * The cache key includes nextId because the result embeds the request text with that id, so a
     * cached result stays valid only until the next send.
     */
    public Models.Validation validate(String op, Map<String, ?> fields) {
        // The fields are copied so later changes to the caller's map cannot alter a stored key.
        List<Object> key = List.of(op, new HashMap<>(fields), nextId);
        Models.Validation cached = validations.get(key);
        if (cached != null) return cached;
        Map<String, String> errors = new LinkedHashMap<>();
        List<String> required = OPS.get(op);
        if (required == null) errors.put("op", "Unknown operation: " + op + ".");
        else for (String field : required) {
            Object value = fields.get(field);
            // Queries are checked by QueryValidator, told whether the query is for a rewind
            // preview.
            if (field.equals("query")) errors.putAll(QueryValidator.errors(value instanceof String s ? s : "", op.equals("rewind_preview")));
            else { String error = check(field, value); if (error != null) errors.put(field, error); }
        }
        // Pairs the errors with the exact JSON send() would transmit under the current nextId.
        Models.Validation result = QueryValidator.validation(Collections.unmodifiableMap(errors), json(Long.toString(nextId), op, fields));
        validations.put(key, result);
        return result;
    }

    /** The wall clock; tests override it to drive timeouts and expiry. */
    protected long now() { return System.currentTimeMillis(); }

    /**
     * Order matters: refusal first, then the id is reserved, the request registered and local
     * state updated and published before the command leaves, so a synchronous reply finds its
     * Pending entry.
     */
    private Models.Submission send(String op, Map<String, ?> fields) {
        String refusal = refusal(op, fields);
        if (refusal != null) return refused(refusal);
        // The id is taken before nextId moves on, so validate() during refusal() rendered the same
        // id that is sent.
        String id = Long.toString(nextId), json = json(id, op, fields);
        nextId++;
        Pending p = new Pending(id, op, Map.copyOf(fields), now() + TIMEOUT);
        pending.put(id, p);
        switch (op) {
            case "hello" -> { availability = Models.Availability.NEGOTIATING; features = Set.of(); message = "Checking server access…"; }
            // Forgetting the search request means its late frames arrive unsolicited and are
            // dropped.
            case "cancel" -> { pending.remove(search); search = ""; }
            // A new review page request replaces any earlier one still in flight.
            case "rewind_page" -> { pending.remove(rewindPage); rewindPage = id; rewindMessage = ""; }
            // Recorded at send time, so even a failed apply blocks sending the same plan again.
            case "rewind_apply" -> applied.add(Models.string(fields, "plan"));
            case "teleport_preview" -> teleportPreview = Map.of("id", id, "state", "pending", "message", "Finding a safe loaded landing near the recorded activity…");
            // Marking the preview used makes refusal() reject another teleport with the same
            // token.
            case "teleport" -> {
                teleportPreview = Map.of("id", teleportPreview.get("id"), "state", "used", "message", "Travel requested.");
                teleport = Map.of("id", id, "state", "pending", "message", "Travel requested. Waiting for the server result…");
            }
            default -> {
                if (ROWS.contains(op)) {
                    // oldRows tells the UI that the events still shown belong to an earlier
                    // request.
                    pending.remove(search); search = id; pendingOperation = op; oldRows = !events.isEmpty();
                    incomplete = false; lastState = ""; investigationMessage = ""; transportMessage = "";
                } else if (OPERATIONS.contains(op)) { operationState = "pending"; operationMessage = ""; }
            }
        }
        publish();
        // The sender may synchronously trigger disconnect or revocation; a changed generation then
        // reports the request as refused.
        long sentIn = generation;
        sender.accept("logbook " + json);
        return sentIn == generation ? new Models.Submission(true, id, "") : refused("Logbook access was revoked on this connection.");
    }

    /**
     * Returns the first reason to refuse, or null; hello skips the availability and feature checks
     * because it is what establishes them.
     */
    private String refusal(String op, Map<String, ?> fields) {
        if (!OPS.containsKey(op)) return "Unknown operation: " + op + ".";
        if (!connected) return "Join a Minecraft server first.";
        if (revoked) return "Logbook access was revoked on this connection.";
        if (!op.equals("hello")) {
            // NEGOTIATING gets its own message because a hello reply is still awaited.
            if (availability != Models.Availability.READY) return availability == Models.Availability.NEGOTIATING
                    ? "Still checking server access." : "Unavailable or unauthorized: check server access once.";
            // search needs the feature named after the query's source term plus "_search"
            // ("local_search" when no source is given), detail needs none, and every other op
            // needs a feature of its own name.
            String needed = op.equals("search") ? source(Models.string(fields, "query")) + "_search" : op.equals("detail") ? null : op;
            if (needed != null && !features.contains(needed)) return "This server does not advertise " + needed + ".";
        }
        Models.Validation validation = validate(op, fields);
        if (!validation.valid()) return String.join("; ", validation.errors().values());
        String plan = Models.string(fields, "plan");
        // Checked before canApply() so a repeat gets the more specific message.
        if (op.equals("rewind_apply") && applied.contains(plan)) return "This plan was already applied; request a fresh preview.";
        if (op.equals("rewind_apply") && !canApply(plan)) return "This plan is stale or expired. Return and request a fresh preview.";
        // Travel requires a ready, unexpired landing proposal whose token equals the one being
        // sent.
        if (op.equals("teleport") && (!"ready".equals(teleportPreview.get("state")) || num(teleportPreview, "expiresAtMillis") <= now()
                || !Models.string(fields, "token").equals(teleportPreview.get("token"))))
            return "Landing proposal expired. Find a fresh landing and review it before travelling.";
        return null;
    }

    /**
     * True only for the current plan that was reviewed, not yet applied, in phase ready, with no
     * incomplete or in-flight review page and before its expiry.
     */
    private boolean canApply(String plan) {
        return !plan.isBlank() && plan.equals(Models.string(rewind, "plan")) && plan.equals(reviewedPlan) && !applied.contains(plan)
                && "ready".equals(rewind.get("phase")) && !rewindIncomplete && rewindPage.isEmpty()
                && !(planExpires > 0 && (planExpired || now() >= planExpires));
    }

    /**
     * Routes a failure to the slot of the op that failed; an unauthorized code from any op also
     * drops availability and features.
     */
    private void fail(Pending p, String code, String text) {
        message = text;
        if (code.equals("unauthorized")) { availability = Models.Availability.UNAUTHORIZED; features = Set.of(); }
        // Only the stale code keeps its own state; every other code becomes failed.
        String state = code.equals("stale") ? "stale" : "failed";
        // A failed hello leaves the connection UNAVAILABLE unless the failure was unauthorized.
        if (p.op.equals("hello")) {
            if (!code.equals("unauthorized")) availability = Models.Availability.UNAVAILABLE;
            features = Set.of();
        } else if (p.id.equals(search)) {
            search = "";
            if (code.equals("incomplete") || code.equals("timeout")) { incomplete = true; transportMessage = text; }
            else { lastState = state; investigationMessage = text; }
        } else if (p.id.equals(rewindPage)) {
            rewindPage = ""; rewindMessage = text;
            // The page number comes from the original request fields, so it can be retried and
            // removed later.
            if (code.equals("incomplete") || code.equals("timeout")) { incompletePages.add((int) num(p.fields, "page")); rewindIncomplete = true; }
        } else if (OPERATIONS.contains(p.op)) { operationState = state; operationMessage = text; }
        else if (p.op.equals("teleport_preview")) teleportPreview = Map.of("id", p.id, "state", state, "message", text);
        else if (p.op.equals("teleport")) teleport = Map.of("id", p.id, "state", state, "message", text);
        else if (p.op.startsWith("rewind") || p.op.startsWith("selection") || p.op.equals("wand")) rewindMessage = text;
        else if (p.op.equals("cancel")) investigationMessage = text;
    }

    /**
     * Applies a completed rows page only if it is still the latest rows request.
     */
    private void page(Pending p) {
        if (!p.id.equals(search)) return;
        search = "";
        Map<String, Object> h = p.header;
        Map<Integer, Models.EvidenceEvent> records = new LinkedHashMap<>();
        // Rows are keyed by the number in their own "row" field, keeping arrival order.
        for (Map<String, Object> row : p.items) records.put((int) num(row, "row"), new Models.EvidenceEvent(Models.string(row, "event_id"), row));
        String session = Models.string(h, "session"), source = Models.string(h, "source"), text = Models.string(h, "message");
        boolean partial = Boolean.TRUE.equals(h.get("partial"));
        // A different session clears the detail, since its row belongs to other results.
        if (snapshot == null || !snapshot.session().equals(session)) detail = Map.of();
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("source", source); header.put("scope", Map.of("source", source)); header.put("filters", Models.string(h, "filters"));
        Models.Snapshot next = new Models.Snapshot(session, Collections.unmodifiableMap(header), Collections.unmodifiableMap(records), partial, false);
        // Fields are reassigned only when content differs, keeping the existing objects otherwise.
        if (!next.equals(snapshot)) snapshot = next;
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("session", session); s.put("page", num(h, "page")); s.put("pages", num(h, "pages")); s.put("total", num(h, "total"));
        s.put("loaded", p.items.size()); s.put("filters", Models.string(h, "filters")); s.put("source", source);
        s.put("partial", partial); s.put("state", partial ? "partial" : "complete"); s.put("failed", false); s.put("message", text);
        if (!s.equals(snapshotMap)) snapshotMap = Collections.unmodifiableMap(s);
        if (!p.items.equals(events)) events = List.copyOf(p.items);
        // A partial page is recorded as partial; a full one as received.
        oldRows = false; incomplete = false; lastState = partial ? "partial" : "received";
        investigationMessage = ""; transportMessage = "";
        message = "Received " + p.items.size() + " / " + num(h, "total") + " records.";
    }

    /**
     * Stores one review page and marks its plan as reviewed, which canApply() requires.
     */
    private void steps(Pending p) {
        if (!p.id.equals(rewindPage)) return;
        rewindPage = "";
        String plan = Models.string(p.header, "plan");
        // Steps for a plan that has since been replaced are discarded.
        if (!plan.equals(Models.string(rewind, "plan"))) { rewindMessage = "That review page belongs to an older plan."; return; }
        if (!p.items.equals(steps)) steps = List.copyOf(p.items);
        reviewedPlan = plan;
        // Receiving a page clears it from the incomplete set, e.g. after pages 2 and 3 failed,
        // receiving 2 leaves rewindIncomplete true until 3 arrives.
        incompletePages.remove((int) num(p.header, "page")); rewindIncomplete = !incompletePages.isEmpty(); rewindMessage = "";
        message = "Review page " + num(p.header, "page") + " / " + num(p.header, "pages") + " received.";
    }

    /**
     * Applies a rewind frame whether replied or pushed.
     */
    private void rewind(Map<String, Object> f) {
        Map<String, Object> r = f.get("rewind") instanceof Map<?, ?> m ? map(m) : Map.of();
        // A different plan id invalidates all review state gathered for the previous plan.
        if (!Models.string(r, "plan").equals(Models.string(rewind, "plan"))) {
            steps = List.of(); reviewedPlan = ""; incompletePages.clear(); rewindIncomplete = false;
        }
        if (!r.equals(rewind)) rewind = r;
        long expires = num(f, "expires");
        // A frame already past its expiry sets planExpired at once instead of waiting for tick().
        if (expires != planExpires) { planExpires = expires; planExpired = expires > 0 && now() >= expires; }
        rewindMessage = "";
    }

    /**
     * Settles a result frame by op; the general message is overwritten even for ops without a
     * slot.
     */
    private void result(Pending p, Map<String, Object> f) {
        String state = Models.string(f, "state"), text = Models.string(f, "message");
        message = text;
        switch (p.op) {
            case "teleport_preview" -> {
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("id", p.id); t.put("state", state); t.put("message", text); t.put("token", Models.string(f, "token"));
                t.put("expiresAtMillis", num(f, "expires"));
                // Only coordinates the server sent are copied into the proposal.
                for (String k : List.of("dimension", "x", "y", "z")) if (f.containsKey(k)) t.put(k, f.get(k));
                teleportPreview = Collections.unmodifiableMap(t);
            }
            case "teleport" -> teleport = Map.of("id", p.id, "state", state, "message", text);
            // A successful cancel drops the snapshot, rows and detail and records the cancelled
            // state.
            case "cancel" -> {
                snapshot = null; snapshotMap = Map.of(); events = List.of(); detail = Map.of();
                oldRows = false; incomplete = false; lastState = "cancelled"; investigationMessage = text; transportMessage = "";
            }
            // Result frames for ops outside OPERATIONS change only the general message.
            default -> {
                if (!OPERATIONS.contains(p.op)) return;
                if (p.op.equals("status")) status = Models.string(f, "status");
                if (p.op.equals("coverage")) coverage = f.get("coverage") instanceof Map<?, ?> m ? map(m) : Map.of();
                // Any operation result that carries a summary object replaces the stored summary.
                if (f.get("summary") instanceof Map<?, ?> m) summary = map(m);
                operationState = state;
                // With no message the path is shown, e.g. for an export result.
                operationMessage = text.isBlank() ? Models.string(f, "path") : text;
            }
        }
    }

    /**
     * Leaves generation, connected, revoked, identity and availability alone; each caller sets
     * those itself.
     */
    private void reset() {
        pending.clear(); validations.clear(); incompletePages.clear(); applied.clear();
        nextId = 1; planExpires = 0; oldRows = incomplete = rewindIncomplete = planExpired = false;
        features = Set.of(); snapshot = null; events = steps = List.of();
        snapshotMap = detail = rewind = coverage = summary = teleportPreview = teleport = Map.of();
        message = search = pendingOperation = lastState = investigationMessage = transportMessage = rewindPage = rewindMessage
                = reviewedPlan = status = operationMessage = operationState = "";
    }

    /**
     * Rebuilds the UI map from current fields and replaces the view only when that map differs, so
     * readers keep the same snapshot object across no-op updates.
     */
    private void publish() {
        Map<String, Object> ui = new LinkedHashMap<>();
        ui.put("availability", availability.name()); ui.put("generation", generation); ui.put("connectionIdentity", identity);
        ui.put("message", message); ui.put("events", events); ui.put("pending", !search.isEmpty()); ui.put("pendingOperation", pendingOperation);
        ui.put("lastState", lastState); ui.put("investigationMessage", investigationMessage);
        ui.put("investigationTransportMessage", transportMessage); ui.put("oldRows", oldRows); ui.put("incomplete", incomplete);
        ui.put("snapshot", snapshotMap); ui.put("detail", detail); ui.put("rewind", rewind); ui.put("rewindSteps", steps);
        ui.put("rewindPending", !rewindPage.isEmpty()); ui.put("rewindIncomplete", rewindIncomplete);
        ui.put("rewindMessage", rewindMessage); ui.put("incompleteRewindPages", List.copyOf(incompletePages));
        // Apply is offered only when the server advertises rewind_apply and the current plan
        // passes canApply().
        ui.put("canApply", feature("rewind_apply") && canApply(Models.string(rewind, "plan"))); ui.put("planExpiresAtMillis", planExpires);
        ui.put("status", status); ui.put("coverage", coverage); ui.put("summary", summary);
        ui.put("operationMessage", operationMessage); ui.put("operationState", operationState);
        ui.put("teleportPreview", teleportPreview); ui.put("teleport", teleport);
        View old = view;
        if (old != null && old.ui().equals(ui)) return;
        view = new View(new Models.ViewState(generation, availability, identity, message, snapshot, incomplete, oldRows, rewind,
                steps, planExpires), Collections.unmodifiableMap(ui));
    }

    /**
     * A refused submission has no request id.
     */
    private static Models.Submission refused(String message) { return new Models.Submission(false, "", message); }

    /**
     * The source term from the query, or "local" when absent or blank.
     */
    private static String source(String query) {
        String source = QueryValidator.terms(query).getOrDefault("source", "");
        return source.isBlank() ? "local" : source;
    }

    /**
     * Returns null for a valid field or the message to show; rows and pages start at 1, and names
     * must be 1 to 32 of the allowed characters, so "case_1" passes and "a b" fails.
     */
    private static String check(String field, Object value) {
        return switch (field) {
            case "row" -> value instanceof Number n && n.longValue() >= 1 ? null : "Select a received row.";
            case "page" -> value instanceof Number n && n.longValue() >= 1 ? null : "Pages start at 1.";
            case "corner" -> "first".equals(value) || "second".equals(value) ? null : "A corner is first or second.";
            case "group" -> GROUPS.contains(value) ? null : "Unknown aggregate group.";
            case "name" -> value instanceof String s && s.matches("[A-Za-z0-9_-]{1,32}") ? null : "Use 1–32 ASCII letters, digits, _ or -.";
            case "case" -> value instanceof String s && !s.isBlank() ? null : "A nonblank case ID is required.";
            default -> value instanceof String s && !s.isBlank() ? null : "Missing " + field + ".";
        };
    }

    /**
     * id and op come first, then the fields in the map's iteration order.
     */
    private static String json(String id, String op, Map<String, ?> fields) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("id", id); request.put("op", op); request.putAll(fields);
        return GSON.toJson(request);
    }

    /**
     * Missing or non-numeric values read as 0 and fractional ones are truncated, so 2.9 gives 2.
     */
    private static long num(Map<String, ?> map, String key) { return map.get(key) instanceof Number n ? n.longValue() : 0; }
    private static List<String> strings(List<?> list) { List<String> out = new ArrayList<>(); for (Object o : list) if (o instanceof String s) out.add(s); return out; }

    /**
     * Safe only for maps built by convert(), whose keys are all JSON member names.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<?, ?> m) { return (Map<String, Object>) m; }

    /** JSON to immutable Java values; integral numbers become Integer or Long so they print without ".0". */
    private static Object convert(JsonElement e) {
        // JSON null members and array items are dropped entirely, so a null field reads as absent.
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet())
                if (!entry.getValue().isJsonNull()) m.put(entry.getKey(), convert(entry.getValue()));
            return Collections.unmodifiableMap(m);
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) if (!item.isJsonNull()) l.add(convert(item));
            return Collections.unmodifiableList(l);
        }
        // Reached only for a top-level null, since nested nulls are filtered out above.
        if (e.isJsonNull()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (!p.isNumber()) return p.getAsString();
        String text = p.getAsString();
        // Integers of up to 18 digits become Integer when they fit, else Long: "42" gives 42 and
        // "5000000000" a Long, while "1.0" or "1e3" become Double.
        if (text.matches("-?\\d{1,18}")) { long l = Long.parseLong(text); return l == (int) l ? (Object) (int) l : (Object) l; }
        return p.getAsDouble();
    }
}
