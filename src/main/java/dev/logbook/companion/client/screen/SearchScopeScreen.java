/*
 * Builds an activity search query from area, time, player and action choices and sends it to the
 * engine. All choices live in one InvestigationFilters map, which is prefilled from an incoming
 * query and shared with FilterScreen for advanced terms. Every choice button rebuilds the whole
 * widget set so that its highlight matches the filters. query() adds the area for the current mode
 * and normalises the source, and check() validates that query on each tick and before submission.
 * A successful send opens the results screen, while a failed one shows the engine's message.
 */
package dev.logbook.companion.client.screen;

import co.playcdu.logbook.companion.core.ClientEngine;
import co.playcdu.logbook.companion.core.InvestigationScope;
import co.playcdu.logbook.companion.core.Models;
import co.playcdu.logbook.companion.core.QueryValidator;
import co.playcdu.logbook.companion.core.SelectedArea;

import dev.logbook.companion.client.CompanionClient;

import java.util.Map;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/** Choose where, when, who, and what to search for. */
public final class SearchScopeScreen extends CompanionBaseScreen {

	/**
	 * The filters object is mutated by the buttons, the text fields and FilterScreen, which
	 * receives this same instance.
	 */
	private final class_437 parent; private final InvestigationFilters filters=new InvestigationFilters();
	/**
	 * areaMode is "near", "selection" or "current", and radius matters only in "near" mode.
	 */
	private final long generation; private int radius=8,x,y,w,h; private String areaMode="near",error="",message="";
	private class_342 time,actor; private CompanionTheme.Button search;
	/**
	 * A non-blank query replaces the default filter values with its terms, and a non-blank box
	 * term selects "Keep area" so that the existing boundary is used.
	 */
	public SearchScopeScreen(class_437 parent,String query){super(class_2561.method_43470("Search activity"));this.parent=parent;generation=CompanionClient.engine().connectionGeneration();if(!query.isBlank()){filters.values.clear();filters.values.putAll(QueryValidator.terms(query));}if(!filters.get("box").isBlank())areaMode="current";}
	/**
	 * The four area buttons split w-36 with 4-pixel gaps. For example, w=540 gives quarter=126 and
	 * half=256.
	 */
	@Override protected void method_25426(){w=Math.min(540,field_22789-24);h=Math.min(286,field_22790-20);x=(field_22789-w)/2;y=(field_22790-h)/2;int quarter=(w-36)/4,half=(w-28)/2;choice(x+12,y+43,quarter,"Nearby 8",areaMode.equals("near")&&radius==8,()->{areaMode="near";radius=8;rebuild();});choice(x+16+quarter,y+43,quarter,"Nearby 15",areaMode.equals("near")&&radius==15,()->{areaMode="near";radius=15;rebuild();});choice(x+20+quarter*2,y+43,quarter,"Selection",areaMode.equals("selection"),()->{areaMode="selection";rebuild();});choice(x+24+quarter*3,y+43,quarter,"Keep area",areaMode.equals("current"),()->{areaMode="current";rebuild();});
		// Typing a non-blank relative time clears any "after" term, and each edit clears the last
		// send message.
		time=method_37063(new class_342(field_22793,x+12,y+82,half,20,class_2561.method_43470("How long back? 30m, 2h, 24h, 7d"))); time.method_1880(32); time.method_1852(filters.get("since")); time.method_1863(v->{filters.set("since",v);if(!v.isBlank())filters.set("after","");message="";});
		actor=method_37063(new class_342(field_22793,x+16+half,y+82,half,20,class_2561.method_43470("Player name or UUID; blank means everyone"))); actor.method_1880(36); actor.method_1852(filters.get("player")); actor.method_1863(v->{filters.set("player",v);message="";});
		// A preset time also clears "after" and "before", then rebuilds so that the highlighted
		// preset follows the new value.
		String[] times={"30m","2h","24h","7d"}; for(int i=0;i<times.length;i++){String t=times[i];choice(x+12+i*(quarter+4),y+107,quarter,t,filters.get("since").equals(t),()->{filters.set("since",t);filters.set("after","");filters.set("before","");rebuild();});} 
		// "Blocks" sends the single "blocks" action only when the server offers
		// block_action_filter, and otherwise sends an explicit list; with w=540 each of the five
		// buttons is (540-40)/5 = 100 pixels wide.
		String[] actions={"",CompanionClient.engine().feature("block_action_filter")?"blocks":"block.break,block.place","block.break","block.place","item.drop,item.pickup"}; String[] names={"All","Blocks","Broken","Placed","Items"}; int actionWidth=(w-40)/5; for(int i=0;i<5;i++){String a=actions[i];choice(x+12+i*(actionWidth+4),y+145,actionWidth,names[i],filters.get("action").equals(a),()->{filters.set("action",a);rebuild();});} 
		choice(x+12,y+h-32,70,"Back",false,this::method_25419);
		// The Advanced label gains an asterisk when any listed key is present in the map, or when
		// the source is set to something other than blank or "local".
		boolean advanced=filters.values.keySet().stream().anyMatch(Set.of("after","before","object","outcome","mod","servers","cluster","world")::contains)||!filters.get("source").isBlank()&&!filters.get("source").equals("local");choice(x+88,y+h-32,86,advanced?"Advanced *":"Advanced",false,()->field_22787.method_1507(new FilterScreen(this,filters,false)));search=choice(x+w-116,y+h-32,104,"Search activity",true,this::submit);
		// check() runs after search is assigned, because it writes that button's active flag.
		method_48265(actor); check();
	}
	/**
	 * rebuild() removes every widget and reruns init, so the text fields are recreated from the
	 * current filter values.
	 */
	private CompanionTheme.Button choice(int bx,int by,int bw,String label,boolean selected,Runnable action){return method_37063(new CompanionTheme.Button(bx,by,bw,20,label,selected,action));}private void rebuild(){method_37067();method_25426();}
	/**
	 * "near" and "selection" replace the area with the nearby radius or the confirmed selection,
	 * while "current" keeps the box already in the filters. A missing selection throws
	 * IllegalArgumentException, which check() shows as the error. A "local" source is merged as an
	 * empty value.
	 */
	private String query(){String q=filters.query(false);if(areaMode.equals("near"))q=InvestigationScope.withArea(q,InvestigationScope.nearby(CompanionClient.playerLocation(),radius));if(areaMode.equals("selection"))q=InvestigationScope.withArea(q,SelectedArea.from(CompanionClient.engine().state().rewind(),Models.string(CompanionClient.playerLocation(),"dimension")).orElseThrow(()->new IllegalArgumentException("Use Area to select two corners first.")));return InvestigationScope.merge(q,filters.get("source").equals("local")?Map.of("source",""):Map.of());}
	/**
	 * A failed validation whose utf16Length is over 220 shows a single short message in place of
	 * the joined errors. The required feature is "local_search" for a blank source, or the source
	 * plus "_search", so a source of "cluster" needs "cluster_search".
	 */
	private void check(){error="";try{String q=query();ClientEngine engine=CompanionClient.engine();var valid=engine.validate("search",Map.of("query",q));if(!valid.valid())error=valid.utf16Length()>220?"Too many filters for one search. Remove an advanced filter or use a player name.":String.join("; ",valid.errors().values());else if(!engine.feature(filters.get("source").isBlank()?"local_search":filters.get("source")+"_search")) error="Search is unavailable. Check server access.";}catch(IllegalArgumentException e){error=e.getMessage();}search.field_22763=error.isBlank();}
	/**
	 * The query is built again here and not cached, so it reflects the filters and player position
	 * at the moment of sending.
	 */
	private void submit(){check();if(!search.field_22763)return;var q=query();var result=CompanionClient.engine().search(q);if(result.sent())field_22787.method_1507(CompanionScreen.fromQuery(q));else message=result.message();}
	/**
	 * A new connection generation abandons the screen for the docked inspector, and otherwise the
	 * query is revalidated each tick.
	 */
	@Override public void method_25393(){if(generation!=CompanionClient.engine().connectionGeneration()){field_22787.method_1507(new DockedInspectorScreen());return;}check();}
	/**
	 * The area summary and the advanced-filter warning appear only when the panel is at least 260
	 * pixels tall, and an error takes priority over the send message on the status line.
	 */
	@Override protected void renderCompanion(class_332 c,int mx,int my,float delta){CompanionTheme.box(c,x,y,w,h,0xF7101E29);CompanionTheme.border(c,x,y,w,h,CompanionTheme.GOLD);CompanionTheme.text(c,"LOGBOOK / SEARCH ACTIVITY",x+12,y+12,CompanionTheme.GOLD);CompanionTheme.text(c,"WHERE",x+12,y+31,CompanionTheme.MUTED);CompanionTheme.text(c,"HOW LONG BACK?",x+12,y+70,CompanionTheme.MUTED);CompanionTheme.text(c,"WHO?  (blank = everyone)",x+16+(w-28)/2,y+70,CompanionTheme.MUTED);CompanionTheme.text(c,"WHAT HAPPENED?",x+12,y+133,CompanionTheme.MUTED);if(h>=260){String area=areaMode.equals("near")?"Within "+radius+" blocks of you in this dimension":areaMode.equals("selection")?"Inside your confirmed selection":filters.get("box").isBlank()?"No area boundary — searches the full chosen scope":"Area: "+filters.get("box")+" · "+filters.get("dimension");CompanionTheme.text(c,CompanionTheme.fit(area,w-24),x+12,y+178,CompanionTheme.TEXT);CompanionTheme.text(c,CompanionTheme.fit("Search first. Preview rollback from the results when ready.",w-24),x+12,y+193,CompanionTheme.MUTED);if(!filters.get("object").isBlank()||!filters.get("after").isBlank()||!filters.get("before").isBlank())CompanionTheme.text(c,CompanionTheme.fit("Advanced filters active — open Advanced to review.",w-24),x+12,y+208,CompanionTheme.WARNING);}CompanionTheme.text(c,CompanionTheme.fit(!error.isBlank()?error:message,w-24),x+12,y+h-47,!error.isBlank()?CompanionTheme.WARNING:CompanionTheme.MUTED);renderChildren(c,mx,my,delta);}
	/**
	 * Enter submits and is consumed before any focused text field receives it.
	 */
	@Override public void method_25419(){field_22787.method_1507(parent);}@Override public boolean method_25421(){return false;}@Override public boolean method_25404(int key,int scan,int mods){if(key==GLFW.GLFW_KEY_ENTER){submit();return true;}return super.method_25404(key,scan,mods);} 
}
