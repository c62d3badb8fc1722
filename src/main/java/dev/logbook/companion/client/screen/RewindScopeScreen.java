/*
 * Collects a duration and an optional actor, keeps them with the carried-over query terms in an
 * ordered filter map, and sends a rewind preview for the area selection captured at construction.
 * Every edit calls check, which validates locally and then through the engine, and the Preview
 * button is enabled only when no error remains; submit re-runs check before sending. A successful
 * send opens the review screen, while a refused one shows the engine's message. The screen is
 * replaced when the connection generation changes, and otherwise it rechecks on each method_25393
 * call, so a changed selection disables the button.
 */
package dev.logbook.companion.client.screen;

import co.playcdu.logbook.companion.core.ClientEngine;
import co.playcdu.logbook.companion.core.InvestigationScope;
import co.playcdu.logbook.companion.core.Models;
import co.playcdu.logbook.companion.core.QueryValidator;

import dev.logbook.companion.client.CompanionClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Collects the duration and actor for a rewind preview of the current area selection.
 */
final class RewindScopeScreen extends CompanionBaseScreen {
    /**
     * selection is the engine's rewind state as read once in the constructor; sameSelection
     * compares later state against this snapshot.
     */
    private final class_437 parent; private final long generation; private final Map<String,Object> selection;
    private class_342 duration,actor; private CompanionTheme.Button go; private String error = "", submissionMessage=""; private int x,y,w,h;
    private final Map<String,String> filters = new LinkedHashMap<>();

    /**
     * With no query given, the default asks for the last 24 hours.
     */
    RewindScopeScreen(class_437 parent){this(parent,"since=24h");}
    RewindScopeScreen(class_437 parent,String query){
        super(class_2561.method_43470("Rewind selected area")); this.parent=parent; generation=CompanionClient.engine().connectionGeneration(); selection=CompanionClient.engine().state().rewind();
        filters.putAll(QueryValidator.terms(query));
        // The server, area and page keys are dropped, leaving area and dimension to the selection;
        // a start point is guaranteed by adding since=24h when neither since nor after is present.
        for(String key:List.of("source","servers","cluster","world","dimension","box","limit")) filters.remove(key); if(!filters.containsKey("since")&&!filters.containsKey("after")) filters.put("since","24h");
    }

    @Override protected void method_25426(){
        // The panel is at most 400 by 238, right-aligned with a 12 px margin and vertically
        // centred; on a 300 by 200 screen it becomes 276 by 176 at x 12, y 12.
        w=Math.min(400,field_22789-24);h=Math.min(238,field_22790-24);x=field_22789-w-12;y=(field_22790-h)/2;
        // Typing a duration removes after, so a relative start replaces an absolute one, and
        // blanking the field removes since. Each edit clears the last submission message and
        // rechecks.
        duration=method_37063(new class_342(field_22793,x+14,y+63,w-28,20,class_2561.method_43470("How long back? For example 30m, 2h, 7d"))); duration.method_1880(32); duration.method_1852(filters.getOrDefault("since","")); duration.method_1863(s->{if(s.isBlank())filters.remove("since");else{filters.put("since",s.trim());filters.remove("after");} submissionMessage=""; check();});
        // A blank actor removes the player key, which means everyone's actions are included.
        actor=method_37063(new class_342(field_22793,x+14,y+107,w-28,20,class_2561.method_43470("Whose actions? Player name or UUID; blank includes everyone"))); actor.method_1880(36); actor.method_1852(filters.getOrDefault("player","")); actor.method_1863(s->{if(s.isBlank())filters.remove("player");else filters.put("player",s.trim()); submissionMessage=""; check();});
        method_37063(new CompanionTheme.Button(x+14,y+h-32,84,20,"Back",false,this::method_25419)); go=method_37063(new CompanionTheme.Button(x+w-144,y+h-32,130,20,"Preview changes",true,this::submit)); method_48265(duration); check();
    }
    private String query(){ return InvestigationScope.serialize(filters); }
    /**
     * True only when the connection is still the same, both captured corners are lists, and the
     * dimension and both corners still equal the engine's current rewind state.
     */
    private boolean sameSelection(){Map<String,Object> current=CompanionClient.engine().state().rewind(); return generation==CompanionClient.engine().connectionGeneration()&&Objects.equals(selection.get("dimension"),current.get("dimension"))&&selection.get("first") instanceof List<?>&&selection.get("second") instanceof List<?>&&Objects.equals(selection.get("first"),current.get("first"))&&Objects.equals(selection.get("second"),current.get("second"));}
    /**
     * go is null until method_25426 creates it, and check does nothing before then.
     */
    private void check(){ if(go==null)return; ClientEngine engine=CompanionClient.engine(); error="";
        // Checks run in order and the first failure wins: an unchanged selection, the
        // rewind_preview feature, and a duration of 1 to 6 digits with no leading zero followed by
        // m, h or d, skipped when an after key exists (30m passes, 030m and 1w fail). Next comes
        // the actor, as 1 to 16 name characters or a dashed hex UUID, and finally the engine's own
        // validation, with all its errors joined by "; ".
        if(!sameSelection())error="Select two corners first, then reopen Rewind."; else if(!engine.feature("rewind_preview"))error="Rewind is unavailable on this connection."; else if(!filters.containsKey("after")&&!duration.method_1882().trim().matches("[1-9][0-9]{0,5}[mhd]"))error="How long: enter a duration such as 30m, 2h or 7d."; else if(!actor.method_1882().isBlank()&&!actor.method_1882().trim().matches("[A-Za-z0-9_]{1,16}|[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"))error="Whose actions: enter a player name or UUID."; else{Models.Validation validation=engine.validate("rewind_preview",Map.of("query",query())); if(!validation.valid())error=String.join("; ",validation.errors().values());}
        // submit reads this enabled flag back as its gate.
        go.field_22763=error.isEmpty(); }
    /**
     * The plan held before sending is passed to reviewAfterPreview; if the send is refused, the
     * screen stays open and shows result.message in its error line.
     */
    private void submit(){ check(); if(!go.field_22763)return; String prior=Models.string(CompanionClient.engine().state().rewind(),"plan"); Models.Submission result=CompanionClient.engine().rewindPreview(query()); if(result.sent())field_22787.method_1507(CompanionScreen.reviewAfterPreview(prior)); else submissionMessage=result.message();}
    /**
     * A new connection sends the user to a DockedInspectorScreen instead of the parent; otherwise
     * check runs again so that selection or feature changes take effect.
     */
    @Override public void method_25393(){if(generation!=CompanionClient.engine().connectionGeneration())field_22787.method_1507(new DockedInspectorScreen());else check();}
    /**
     * A validation error takes precedence over the submission message in the bottom line.
     */
    @Override protected void renderCompanion(class_332 c,int mx,int my,float delta){ CompanionTheme.box(c,x,y,w,h,-149938647); CompanionTheme.border(c,x,y,w,h,CompanionTheme.GOLD); CompanionTheme.text(c,"REWIND SELECTED AREA",x+14,y+13,CompanionTheme.GOLD); CompanionTheme.text(c,CompanionTheme.fit(Models.string(selection,"dimension")+" / "+selection.getOrDefault("first","unset")+" to "+selection.getOrDefault("second","unset"),w-28),x+14,y+32,CompanionTheme.MUTED); CompanionTheme.text(c,"How long back?",x+14,y+51,CompanionTheme.TEXT); CompanionTheme.text(c,"Whose actions?  (blank = everyone)",x+14,y+95,CompanionTheme.TEXT); CompanionTheme.text(c,CompanionTheme.fit("Preview only \u00b7 "+filters.getOrDefault("action","all matching actions"),w-28),x+14,y+140,CompanionTheme.MUTED); CompanionTheme.text(c,CompanionTheme.fit("An actor filter can overwrite later work by others.",w-28),x+14,y+153,CompanionTheme.WARNING); String issue=error.isEmpty()?submissionMessage:error; if(!issue.isEmpty())CompanionTheme.text(c,CompanionTheme.fit(issue,w-28),x+14,y+h-48,CompanionTheme.ERROR); renderChildren(c,mx,my,delta); }
    @Override public void method_25419(){field_22787.method_1507(parent);} @Override public boolean method_25421(){return false;}
}
