/*
 * A status widget for the rewind preview whose press action does nothing. update derives a prefix,
 * a message and a colour from the engine state map and its rewind entry, and it sets a full
 * multi-line text as the widget's message and tooltip along with a one-line caption fitted to the
 * width. paint fills the background, draws a 2 px colour bar and the caption, and adds a gold
 * border when method_25370 is true.
 */
package dev.logbook.companion.client.screen;

import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_7919;

final class RewindStatusLine extends class_4185 {
    private final class_327 font; private String caption = "", lastMessage = ""; private int color = CompanionTheme.MUTED;
    RewindStatusLine(class_327 font,int x,int y,int width,int height){super(x,y,width,height,class_2561.method_43470("Historical preview status"),b->{},field_40754);this.font=font;}
    void update(Map<String,Object> state){
        Map<?,?> rewind=state.get("rewind") instanceof Map<?,?>map?map:Map.of(); boolean pending=Boolean.TRUE.equals(state.get("rewindPending")), incomplete=Boolean.TRUE.equals(state.get("rewindIncomplete")); String transport=string(state,"rewindMessage"), phase=string(rewind,"phase"), serverMessage=string(rewind,"message");
        // The first match wins: pending, incomplete, failed phase, waiting_storage phase,
        // otherwise STATUS.
        String prefix=pending?"LOADING REVIEW":incomplete?"INCOMPLETE REVIEW":phase.equals("failed")?"FAILED":phase.equals("waiting_storage")?"STORAGE WAIT":"STATUS";
        // The transport message wins over the server message; when both are blank, a usage hint is
        // shown instead.
        String message=transport.isBlank()?serverMessage:transport; if(message.isBlank())message="Select an area, preview, then load and review the exact plan.";
        // The server message gets its own line only when the transport message took its place.
        String full=prefix+" \u00b7 "+message+"\nServer phase: "+(phase.isBlank()?"selecting":phase); if(!serverMessage.isBlank()&&!serverMessage.equals(message))full+="\nServer: "+serverMessage; full+="\nDimension: "+string(rewind,"dimension")+"\nFirst: "+string(rewind,"first")+" \u00b7 second: "+string(rewind,"second");
        if(incomplete)full+="\nRequested incomplete pages: "+state.getOrDefault("incompleteRewindPages","")+". Earlier received rows are retained. Apply remains disabled.";
        // The colour is set before the unchanged-text check, so a new colour still applies when
        // the text is the same; a paused phase gets the warning colour while keeping the STATUS
        // prefix.
        color=pending?CompanionTheme.WARNING:incomplete||phase.equals("failed")?CompanionTheme.ERROR:phase.equals("waiting_storage")||phase.equals("paused")?CompanionTheme.WARNING:CompanionTheme.MUTED;
        // The caption is rebuilt only when the full text changes. When method_1727 reports more
        // than width minus 10, the text is shortened with method_27523 against width minus 20 and
        // an ellipsis is added; a 200 px widget cuts at 180.
        if(full.equals(lastMessage))return; lastMessage=full; String visible=prefix+" \u00b7 "+message; caption=font.method_1727(visible)>method_25368()-10?font.method_27523(visible,method_25368()-20)+"\u2026":visible; method_25355(class_2561.method_43470(full)); method_47400(class_7919.method_47407(class_2561.method_43470(full)));
    }
    public void method_48579(class_332 c,int mouseX,int mouseY,float delta){paint(c);}
    public void renderWidget(class_332 c,int mouseX,int mouseY,float delta){paint(c);}
    private void paint(class_332 c){c.method_25294(method_46426(),method_46427(),method_46426()+method_25368(),method_46427()+method_25364(),CompanionTheme.RAISED);c.method_25294(method_46426(),method_46427(),method_46426()+2,method_46427()+method_25364(),color);c.method_51433(font,caption,method_46426()+5,method_46427()+(method_25364()-8)/2,color,false);if(method_25370())CompanionTheme.border(c,method_46426(),method_46427(),method_25368(),method_25364(),CompanionTheme.GOLD);}
    private static String string(Map<?,?> map,String key){Object value=map.get(key);return value==null?"":String.valueOf(value);}
}
