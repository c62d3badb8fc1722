/*
 * Lets the player confirm a search query's area and filters before starting a rollback preview for
 * it. The query becomes an InvestigationScope, and check() turns the first blocking condition into
 * an error message that also decides whether the preview button is active. Pressing the button
 * creates a SearchRollback handoff, which each tick drives with the player's dimension until it
 * reports submission and the review screen opens. A change in connection generation cancels the
 * handoff and returns to the docked inspector.
 */
package dev.logbook.companion.client.screen;

import co.playcdu.logbook.companion.core.ClientEngine;
import co.playcdu.logbook.companion.core.InvestigationScope;
import co.playcdu.logbook.companion.core.Models;
import co.playcdu.logbook.companion.core.QueryValidator;
import co.playcdu.logbook.companion.core.SearchRollback;

import dev.logbook.companion.client.CompanionClient;

import java.util.Map;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Shows the area and filters of a search query before starting a rollback preview for it. */
public final class SearchRollbackScreen extends CompanionBaseScreen {

	/**
	 * The generation is captured once here, and the tick compares it with the engine's current
	 * value to detect a new connection.
	 */
	private final class_437 parent; private final String query; private final long generation;
	/**
	 * scope becomes null when the query cannot form a rollback scope, and rendering then shows the
	 * wrapped error in place of the area details; handoff stays null until the preview button is
	 * pressed.
	 */
	private InvestigationScope.Rollback scope; private SearchRollback handoff; private String error = "";
	private CompanionTheme.Button preview; private int x,y,w,h;

	public SearchRollbackScreen(class_437 parent, String query) {
		super(class_2561.method_43470("Preview rollback from search")); this.parent = parent; this.query = query;
		this.generation = CompanionClient.engine().connectionGeneration();
	}

	@Override protected void method_25426() {
		// The panel is capped at 520 by 270 and centred; in an 800 by 600 window this gives w=520,
		// h=270, x=140 and y=165.
		w=Math.min(520,field_22789-24); h=Math.min(270,field_22790-20); x=(field_22789-w)/2; y=(field_22790-h)/2;
		method_37063(new CompanionTheme.Button(x+12,y+h-32,85,20,"Back",false,this::method_25419));
		preview = method_37063(new CompanionTheme.Button(x+w-150,y+h-32,138,20,"Preview rollback",true,()->{
			// check() runs again on press so that a state change since the last tick clears the
			// active flag before a handoff is created from the scope.
			check(); if (preview.field_22763) handoff = new SearchRollback(CompanionClient.engine(), scope);
		}));
		// This runs only after preview is assigned, because check() writes the button's active
		// flag.
		check();
	}
	private void check() {
		error=""; try {
			ClientEngine engine = CompanionClient.engine();
			// The dimension comes from the query's "dimension" term, or an empty string when the
			// term is absent.
			scope = InvestigationScope.rollback(query, QueryValidator.terms(query).getOrDefault("dimension",""));
			// The checks run in order and only the first failing one sets the error; server
			// validation is asked only after the dimension, the features and the rewind phase have
			// passed.
			if (!scope.area().dimension().equals(Models.string(CompanionClient.playerLocation(),"dimension")))
				error="Return to "+scope.area().dimension()+" to preview.";
			else if (!engine.feature("selection") || !engine.feature("rewind_preview")) error="This server does not offer area rollback.";
			else if (Set.of("scanning","previewing","persisting","running","paused","waiting_storage").contains(Models.string(engine.state().rewind(),"phase")))
				error="Finish or cancel the current preview/job first.";
			else { Models.Validation v = engine.validate("rewind_preview", Map.of("query",scope.query())); if (!v.valid()) error=String.join("; ",v.errors().values()); }
		} catch(IllegalArgumentException e){ error=e.getMessage(); scope=null; }
		// A running handoff keeps the button disabled, while a stopped one allows another attempt.
		preview.field_22763 = error.isBlank() && (handoff==null || handoff.stopped());
	}
	@Override public void method_25393() {
		if (generation != CompanionClient.engine().connectionGeneration()) {
			if (handoff != null) handoff.cancel();
			field_22787.method_1507(new DockedInspectorScreen());
			return;
		}
		// Once the handoff reports submission, the screen switches to the review screen built from
		// its prior plan and skips this tick's check.
		if (handoff != null && !handoff.stopped()) { handoff.tick(Models.string(CompanionClient.playerLocation(),"dimension")); if (handoff.submitted()) { field_22787.method_1507(CompanionScreen.reviewAfterPreview(handoff.priorPlan())); return; } }
		// The player's location and the rewind phase change over time, so the preview conditions
		// are checked again on every tick.
		check();
	}
	@Override protected void renderCompanion(class_332 c,int mx,int my,float delta) {
		CompanionTheme.box(c,x,y,w,h,0xF7101E29); CompanionTheme.border(c,x,y,w,h,CompanionTheme.GOLD);
		CompanionTheme.text(c,"LOGBOOK / PREVIEW ROLLBACK",x+12,y+13,CompanionTheme.GOLD);
		// Missing terms fall back to display defaults, such as "Everyone" or a time of "24h", and
		// the object and outcome line appears only when the panel is at least 250 pixels tall.
		if (scope!=null){ Map<String,String> terms=QueryValidator.terms(scope.query()); CompanionTheme.text(c,CompanionTheme.fit(scope.area().bounds()+" · "+scope.area().volume()+" blocks",w-24),x+12,y+37,CompanionTheme.TEXT); CompanionTheme.text(c,CompanionTheme.fit(scope.area().dimension(),w-24),x+12,y+52,CompanionTheme.MUTED); CompanionTheme.text(c,CompanionTheme.fit("Who: "+terms.getOrDefault("player","Everyone")+"   Time: "+terms.getOrDefault("since",terms.getOrDefault("after","24h")),w-24),x+12,y+75,CompanionTheme.TEXT); CompanionTheme.text(c,CompanionTheme.fit("Actions: "+terms.getOrDefault("action","All matching actions"),w-24),x+12,y+90,CompanionTheme.TEXT); if(h>=250) CompanionTheme.text(c,CompanionTheme.fit("Object: "+terms.getOrDefault("object","Any")+" · Outcome: "+terms.getOrDefault("outcome","Any"),w-24),x+12,y+108,CompanionTheme.MUTED); }
		// The notes start at 111 when the object line is hidden, so that they sit directly below
		// the last detail line.
		int notesTop=y+(h>=250?132:111); if(scope==null) wrapped(c,error,x+12,y+40,w-24,CompanionTheme.WARNING,4); wrapped(c,"Fresh scan of this area, including other pages. Relative time starts again. Replaces your selection.",x+12,notesTop,w-24,CompanionTheme.MUTED,3); wrapped(c,"Preview makes no changes. Applying may overwrite later work by others.",x+12,notesTop+38,w-24,CompanionTheme.WARNING,2);
		// Once a handoff exists, its message takes this status line in place of the validation
		// error.
		CompanionTheme.text(c,CompanionTheme.fit(handoff!=null?handoff.message():error,w-24),x+12,y+h-47,CompanionTheme.WARNING);
		renderChildren(c,mx,my,delta);
	}
	/**
	 * Closing the screen cancels any handoff before returning to the parent screen.
	 */
	@Override public void method_25419() { if(handoff!=null)handoff.cancel(); field_22787.method_1507(parent); }
	@Override public boolean method_25421() { return false; }
	/**
	 * Each wrapped row is 11 pixels tall, and rows beyond the given count are dropped.
	 */
	private void wrapped(class_332 c,String value,int left,int top,int width,int color,int lines){ int row=0; for(class_5481 line:field_22793.method_1728(class_2561.method_43470(value),width)){ if(row>=lines)return; c.method_51430(field_22793,line,left,top+row++*11,color,false); } }
}
