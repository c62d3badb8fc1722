/*
 * Runs local file work for exported rows and bookmarks on one daemon background thread and posts a
 * result message to done through class_310.method_1551().execute. Each entry point builds a
 * LocalEvidenceStore over a logbook-companion folder resolved from field_1697 and reads the
 * connection identity on the calling thread. It then hands a Work closure to run. Any failure
 * inside the work is turned into a message, so done always receives a string.
 */
package dev.logbook.companion.client.screen;

import co.playcdu.logbook.companion.core.LocalEvidenceStore;

import dev.logbook.companion.client.CompanionClient;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.class_310;

final class LocalEvidence {
    /**
     * One worker thread with a queue of two and AbortPolicy: while one task runs and two wait, the
     * next submit throws RejectedExecutionException, which run reports to the caller.
     */
    private static final ExecutorService IO = new ThreadPoolExecutor(1,1,0,TimeUnit.MILLISECONDS,new ArrayBlockingQueue<>(2),r->{Thread t=new Thread(r,"logbook-local-files");t.setDaemon(true);return t;},new ThreadPoolExecutor.AbortPolicy());
    private interface Work { String run() throws Exception; }
    private static Path directory() { return class_310.method_1551().field_1697.toPath().resolve("logbook-companion"); }
    static void exportRows(List<Map<String,Object>> rows, Map<String,Object> scope, boolean incomplete, boolean oldRows, Consumer<String> done) {
        // The rows are copied on the calling thread, so later edits to a mutable caller list do
        // not reach the export running in the background.
        List<Map<String,Object>> copy = List.copyOf(rows); String identity = CompanionClient.engine().state().connectionIdentity(); LocalEvidenceStore store=new LocalEvidenceStore(directory());
        run(() -> "Local copy saved: "+store.exportReceived(identity,Map.of("events",copy,"snapshot",scope,"incomplete",incomplete,"oldRows",oldRows)),done);
    }
    static void bookmark(Map<String,Object> event,String note,Consumer<String> done){ String identity=CompanionClient.engine().state().connectionIdentity(); LocalEvidenceStore store=new LocalEvidenceStore(directory()); run(()->{store.bookmark(identity,event,note);return "Local bookmark saved. This is not a server evidence hold.";},done);}
    /**
     * An empty list returns a help text instead of a bare header; otherwise each bookmark prints
     * as identity / server, then event id, then note, with entries separated by blank lines.
     */
    static void bookmarks(Consumer<String> done){LocalEvidenceStore store=new LocalEvidenceStore(directory());run(()->{List<Map<String,Object>>saved=store.bookmarks();if(saved.isEmpty())return "No local bookmarks. Select an event and choose Bookmark to add one. Bookmarks never fetch events from the server.";StringBuilder s=new StringBuilder("LOCAL BOOKMARKS \u2014 references only, not evidence holds\n\n");for(Map<String,Object>b:saved)s.append(b.get("connection_identity")).append(" / ").append(b.get("server_id")).append("\n").append(b.get("event_id")).append('\n').append(b.get("note")).append("\n\n");return s.toString();},done);}
    private static void run(Work task,Consumer<String> done){
        // On rejection, done is called right away on the calling thread; on the normal path it
        // runs through method_1551().execute, not on the worker thread.
        try{IO.execute(()->{String m;try{m=task.run();}catch(Exception ex){m="Local file action failed: "+ex.getMessage();}String result=m;class_310.method_1551().execute(()->done.accept(result));});}
        catch(RejectedExecutionException ex){done.accept("A local file action is already queued. Wait for it to finish before trying again.");}
    }
}
