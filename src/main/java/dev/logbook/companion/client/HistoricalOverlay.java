/*
 * Draws world-space markers, ghost block models and floating labels for a rewind preview, a
 * confirmed selection, a focused evidence location and received activity, and stacks matching HUD
 * panels on screen. render reads the engine's view state, collects box markers and ghost model
 * instances under per-frame caps, then draws models, outlines and labels inside a pushed matrix
 * that is offset by the camera position. It times each pass that gets past its early returns and
 * feeds a budget counter that can reduce detail and, if frames stay slow, turn the overlays off.
 * hud runs at most once per render frame and passes a running y offset down its panels to jobHud.
 * Static fields carry results from render to hud (activity count, preview counts, reduced-detail
 * flag), and clearCaches empties the label, activity-row, ghost and preview caches.
 */
package dev.logbook.companion.client;

import co.playcdu.logbook.companion.core.EvidenceText;
import co.playcdu.logbook.companion.core.Models;
import co.playcdu.logbook.companion.core.PreviewSelection;
import co.playcdu.logbook.companion.core.RewindEvidence;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5481;
import net.minecraft.class_761;

import org.joml.Vector3f;

public final class HistoricalOverlay {
    /**
     * Nanoseconds spent in the last render pass that got past its early returns. Passes that
     * return early leave it unchanged.
     */
    private static long lastNanos;
    /**
     * Count of slow frames. Slow frames add one, fast frames take one away, and it never drops
     * below zero.
     */
    private static int overBudget;
    private static boolean simplified;
    /**
     * Activity markers that passed the distance and frustum checks in the last pass, shown by the
     * activity HUD panel. Render zeroes it only after its first early returns.
     */
    private static int activityVisible;
    /**
     * Starts at -1 so the first hud call draws, then holds the frame number of the last hud call
     * so repeat calls in the same frame are skipped.
     */
    private static long hudFrame=-1L;
    /**
     * Once set, render draws nothing until resetBudget clears it.
     */
    private static boolean budgetSuppressed;
    private static int ghostVisible;
    private static int labelVisible;
    private static int selectedPreviewCells;
    private static int receivedPreviewCells;
    /**
     * Compared by reference with the current hotspot list or snapshot, so activityRows is rebuilt
     * only when a different object is supplied.
     */
    private static Object activitySource;
    private static List<Map<String,Object>> activityRows=List.of();
    /**
     * Insertion-ordered, so removing the first key evicts the oldest entry once the cache holds 24
     * labels.
     */
    private static final Map<String,LabelText> LABELS=new LinkedHashMap<>();
    /**
     * Formats epoch milliseconds as a UTC wall-clock time for label subtitles.
     */
    private static final DateTimeFormatter LABEL_TIME=DateTimeFormatter.ofPattern("HH:mm:ss 'UTC'",Locale.ROOT).withZone(ZoneOffset.UTC);
    /**
     * Keeps the measured pixel widths with the strings, so labels are not re-measured every frame.
     */
    private record LabelText(String title,String subtitle,int titleWidth,int subtitleWidth){}
    private record Label(ArLens.Hotspot spot,double squaredDistance,boolean selected){}
    private HistoricalOverlay(){}
    public static long lastNanos(){return lastNanos;}
    public static boolean simplified(){return simplified;}
    /**
     * Clears the counter, reduced detail and suppression, but does not switch back on the toggles
     * that suppression turned off.
     */
    public static void resetBudget(){overBudget=0;simplified=false;budgetSuppressed=false;}
    public static boolean budgetSuppressed(){return budgetSuppressed;}
    public static int ghostVisible(){return ghostVisible;}
    public static int labelVisible(){return labelVisible;}
    public static String ghostStateId(Map<String,Object> event){return GhostBlocks.capturedState(event);}
    public static String ghostEvidenceKind(Map<String,Object> event){return GhostBlocks.evidenceKind(event);}
    public static String ghostFallbackReason(Map<String,Object> event){return GhostBlocks.fallbackReason(event);}

    /**
     * Also zeroes the counters read by the HUD, so previewScope reads "0 target markers / 0
     * received / all" until the next render.
     */
    public static void clearCaches(){
        GhostBlocks.clear();
        PreviewCandidates.clear();
        LABELS.clear();
        activitySource=null;
        activityRows=List.of();
        labelVisible=0;
        ghostVisible=0;
        receivedPreviewCells=0;
        selectedPreviewCells=0;
    }

    /**
     * For example, 40 selected of 100 received gives "40 target markers / 100 received / sampled".
     * Any case where selected is not below received ends in "/ all".
     */
    public static String previewScope(){
        return selectedPreviewCells+" target markers / "+receivedPreviewCells+" received"+
                (selectedPreviewCells<receivedPreviewCells?" / sampled":" / all");
    }

    /**
     * inset asks for a second outline of the box, passed through method_1014(.04).
     */
    private record Marker(class_238 box,float red,float green,float blue,boolean fill,boolean inset){}

    public static void render(class_4587 matrices,class_4184 camera,class_4604 frustum){
        labelVisible=0;
        ghostVisible=0;
        // The visible counts are zeroed before this return, so a suppressed overlay reports no
        // ghosts and no labels.
        if(budgetSuppressed)return;
        if(!CompanionClient.overlaysEnabled() && !CompanionClient.selectionOverlayEnabled()
                && !CompanionClient.focusedLocationEnabled() && !CompanionClient.activityMarkersEnabled())return;
        class_310 client=class_310.method_1551();
        // field_1687 is dereferenced below for the current dimension id, so nothing is drawn
        // without it.
        if(client.field_1687 == null || camera == null || frustum == null)return;
        Models.ViewState state=CompanionClient.engine().state();
        Map<String,Object>rewind=state.rewind();
        // The preview needs the overlay toggle, the lens off or in "historical" mode, and the
        // current dimension id equal to the rewind's dimension string.
        boolean previewing=CompanionClient.overlaysEnabled()&&(!ArLens.enabled() || "historical".equals(ArLens.mode()))
                &&client.field_1687.method_27983().method_29177().toString().equals(rewind.get("dimension"));
        // The selection is drawn only after the rewind state marks it confirmed, in the same
        // dimension.
        boolean selecting=CompanionClient.selectionOverlayEnabled() && Boolean.TRUE.equals(rewind.get("selectionConfirmed"))
                && client.field_1687.method_27983().method_29177().toString().equals(rewind.get("dimension"));
        Map<String,Object>focused=CompanionClient.focusedEvidence();
        boolean focusedAllowed=canMarkFocus(client,focused);
        // Activity markers need a snapshot whose header source is "local", and the lens off or in
        // "activity" mode.
        boolean showActivity=CompanionClient.activityMarkersEnabled()
                && (!ArLens.enabled() || "activity".equals(ArLens.mode()))
                && state.snapshot()!=null && "local".equals(state.snapshot().header().get("source"));
        boolean labelledActivity=showActivity&&ArLens.enabled()&&"activity".equals(ArLens.mode());
        activityVisible=0;
        // Returning before the timer starts leaves lastNanos and the budget counter untouched when
        // there is nothing to draw.
        if(!previewing && !selecting && !focusedAllowed && !showActivity)return;
        long start=System.nanoTime();
        class_243 cameraPosition=camera.method_19326();
        class_4597.class_4598 consumers=client.method_22940().method_23000();
        // Example: an overlay cap of 200 gives 128, or 32 in reduced detail. Labelled activity
        // then reserves label slots, leaving 122 or 30, with at least one kept.
        int drawnCap=Math.min(CompanionClient.overlayCap(),simplified?32:128);
        if(labelledActivity)drawnCap=Math.max(1,drawnCap-(simplified?2:6));
        List<Marker> markers=new ArrayList<>(drawnCap);
        // Event ids that received a marker. Labelled ghost models later draw only for ids in this
        // set.
        Set<Object> marked=new HashSet<>();
        int modelBudget=Math.min(CompanionClient.ghostModelCap(),simplified?8:32);
        List<GhostBlocks.Instance> models=new ArrayList<>(modelBudget);
        if(CompanionClient.ghostModelsEnabled())GhostBlocks.beginFrame();
        // position yields null unless the value is a list of exactly three numbers, which skips
        // the area and corner markers.
        List<?> first=position(rewind.get("first"));
        List<?> second=position(rewind.get("second"));
        if(focusedAllowed){
            marked.add(focused.get("event_id"));
            double fx=((Number)focused.get("x")).doubleValue(),fy=((Number)focused.get("y")).doubleValue(),fz=((Number)focused.get("z")).doubleValue();
            boolean blockFocus=GhostBlocks.blockLocation(focused);
            // Block locations get an outline around the whole block, padded by .02. For fx=10.7
            // this spans 9.98 to 11.02. Point locations get a .3-wide cube centred on the point.
            class_238 focusBox=blockFocus
                    ?new class_238(Math.floor(fx)-.02,Math.floor(fy)-.02,Math.floor(fz)-.02,Math.floor(fx)+1.02,Math.floor(fy)+1.02,Math.floor(fz)+1.02)
                    :new class_238(fx-.15,fy-.15,fz-.15,fx+.15,fy+.15,fz+.15);
            // 4096 is 64 squared, so the focus marker draws within 64 blocks. It is added without
            // checking drawnCap.
            if(cameraPosition.method_1028(fx,fy,fz)<=4096.0d&&frustum.method_23093(focusBox))
                markers.add(new Marker(focusBox,1f,.84f,.45f,false,false));
        }
        if((previewing||selecting)&&first!=null&&second!=null){
            class_238 area=box(first,second);
            // withinRange measures the box's farthest extent on each axis, so large selections
            // vanish once any face is more than 64 blocks away.
            if(withinRange(area,cameraPosition)&&frustum.method_23093(area))markers.add(new Marker(area,.30f,.91f,.85f,false,false));
        }
        if(previewing||selecting){
            // Corners are added only while the list is below drawnCap.
            addCorner(markers,first,cameraPosition,frustum,.30f,.91f,.85f,drawnCap);
            addCorner(markers,second,cameraPosition,frustum,1f,.78f,.35f,drawnCap);
        }
        // Candidates are picked around the player's position, or the camera's when field_1724 is
        // null. The limit is four below drawnCap, floored at zero.
        List<PreviewSelection.Cell>previewCells=previewing
                ?PreviewCandidates.get(state.generation(),String.valueOf(rewind.getOrDefault("plan","")),String.valueOf(rewind.get("dimension")),
                state.rewindSteps(),client.field_1724==null?cameraPosition:client.field_1724.method_19538(),Math.max(0,drawnCap-4))
                :List.of();
        selectedPreviewCells=previewCells.size();
        receivedPreviewCells=previewing?state.rewindSteps().size():0;
        int previewModels=0;
        for(PreviewSelection.Cell previewCell:previewCells){
            Map<String,Object>step=previewCell.evidence();
            double x=previewCell.x(),y=previewCell.y(),z=previewCell.z();
            boolean unsupported=!RewindEvidence.supported(step);
            // Because of short-circuiting, previewModels increases only for supported steps with a
            // string "restore", and that happens before the distance and frustum culls. Culled
            // steps still use up the model budget.
            boolean ghost=CompanionClient.ghostModelsEnabled()&&!unsupported&&step.get("restore") instanceof String&&previewModels++<modelBudget;
            // Distance is measured from the block centre, so a step counts as in range when its
            // centre is within 64 blocks.
            if(cameraPosition.method_1028(x+.5d,y+.5d,z+.5d)>4096.0d)continue;
            class_238 box=new class_238(x-.012,y-.012,z-.012,x+1.012,y+1.012,z+1.012);
            if(!frustum.method_23093(box))continue;
            boolean blocked=Boolean.TRUE.equals(step.get("will_overwrite_unmatched_state"));
            // Unsupported takes precedence over blocked, and blocked over the default colour.
            // Unsupported steps also get the inset outline.
            float markerRed=unsupported?.65f:blocked?1f:.50f,markerGreen=unsupported?.67f:blocked?.74f:.65f,markerBlue=unsupported?.73f:blocked?.28f:1f;
            markers.add(new Marker(box,markerRed,markerGreen,markerBlue,false,unsupported));
            // Ghost models draw only within 32 blocks (1024 squared) of the block centre, which is
            // closer than the 64-block marker range.
            if(ghost&&cameraPosition.method_1028(x+.5d,y+.5d,z+.5d)<=1024.0d&&step.get("restore") instanceof String restore)
                models.add(new GhostBlocks.Instance(x,y,z,restore,true));
        }
        if(showActivity){
            Object source=labelledActivity?ArLens.hotspots():state.snapshot();
            if(source!=activitySource){
                activitySource=source;
                activityRows=labelledActivity
                        ?ArLens.hotspots().stream().map(ArLens.Hotspot::event).toList()
                        :state.snapshot().records().values().stream().map(e->e.fields()).toList();
            }
        }
        int considered=0;
        // The focused event is skipped because its own focus marker is already drawn.
        if(showActivity)for(Map<String,Object>event:activityRows){
            if(Objects.equals(event.get("event_id"),focused.get("event_id"))||!EvidenceText.hasKnownLocation(event)||!client.field_1687.method_27983().method_29177().toString().equals(event.get("dimension")))continue;
            double x=((Number)event.get("x")).doubleValue(),y=((Number)event.get("y")).doubleValue(),z=((Number)event.get("z")).doubleValue();
            boolean blockLocation=GhostBlocks.blockLocation(event);
            // Block locations snap to the block centre, for example x=10.7 becomes 10.5.
            if(blockLocation){x=Math.floor(x)+.5d;y=Math.floor(y)+.5d;z=Math.floor(z)+.5d;}
            if(cameraPosition.method_1028(x,y,z)>4096.0d)continue;
            // Events count against the cap only after the distance filter. The loop stops once
            // drawnCap-4 events are taken, and a cap of zero stops at the first one.
            if(considered++>=Math.max(0,drawnCap-4))break;
            // The id is recorded even if the frustum check below culls the marker, so its ghost
            // model can still be considered.
            marked.add(event.get("event_id"));
            // .512 makes the box slightly larger than the block so the outline is not hidden by
            // the block's faces.
            double radius=blockLocation?.512d:.15d;
            class_238 box=new class_238(x-radius,y-radius,z-radius,x+radius,y+radius,z+radius);
            if(!(cameraPosition.method_1028(x,y,z)>4096.0d)&&frustum.method_23093(box)){
                markers.add(new Marker(box,.35f,.87f,1f,false,false));
                activityVisible++;
            }
        }
        int labelledModels=0;
        // Labelled models share the same model budget as preview models, and GhostBlocks.render
        // receives the combined list.
        if(labelledActivity&&CompanionClient.ghostModelsEnabled())for(ArLens.Hotspot spot:ArLens.hotspots()){
            Map<String,Object>event=spot.event();
            if(!marked.contains(event.get("event_id"))||!GhostBlocks.blockLocation(event)||!ArLens.matches(event)||!EvidenceText.hasKnownLocation(event)||!client.field_1687.method_27983().method_29177().toString().equals(event.get("dimension")))continue;
            String captured=GhostBlocks.capturedState(event);
            if(captured.isEmpty())continue;
            // Counted before the range and frustum checks, so culled hotspots still use up the
            // budget.
            if(labelledModels++>=modelBudget)break;
            double x=Math.floor(((Number)event.get("x")).doubleValue()),y=Math.floor(((Number)event.get("y")).doubleValue()),z=Math.floor(((Number)event.get("z")).doubleValue());
            class_238 modelFrustumBox=new class_238(x-.02,y-.02,z-.02,x+1.02,y+1.02,z+1.02);
            // The range is the smaller of 32 blocks and the lens range. For a lens range of 20,
            // centres beyond 400 squared (20 blocks) are skipped.
            if(cameraPosition.method_1028(x+.5,y+.5,z+.5)>Math.min(1024,ArLens.range()*ArLens.range()))continue;
            if(frustum.method_23093(modelFrustumBox))models.add(new GhostBlocks.Instance(x,y,z,captured,false));
        }
        matrices.method_22903();
        // Offsetting by the negative camera position lets every box and model use world
        // coordinates directly.
        matrices.method_22904(-cameraPosition.field_1352,-cameraPosition.field_1351,-cameraPosition.field_1350);
        // Ghost models get a deadline 0.85 ms after the pass started. The returned count becomes
        // ghostVisible.
        ghostVisible=GhostBlocks.render(matrices,consumers,models,modelBudget,start+850_000L);
        class_4588 lines=consumers.getBuffer(class_1921.method_23594());
        for(Marker marker:markers){
            class_761.method_22982(matrices,lines,marker.box(),marker.red(),marker.green(),marker.blue(),.94f);
            if(marker.inset())class_761.method_22982(matrices,lines,marker.box().method_1014(.04d),marker.red(),marker.green(),marker.blue(),.94f);
        }
        // The outline layer is flushed before labels draw, so label text is not mixed into the
        // same buffer.
        consumers.method_22994(class_1921.method_23594());
        // Labels get a deadline 1 ms after the pass started and a limit of 2 labels in reduced
        // detail or 6 otherwise.
        if(labelledActivity)labelVisible=labels(matrices,consumers,camera,frustum,cameraPosition,simplified?2:6,start+1_000_000L);
        matrices.method_22909();
        // Frames over 1 ms raise the budget counter: 3 switch to reduced detail, 12 turn the overlays off
        lastNanos=System.nanoTime()-start;
        // Example: three slow frames in a row reach 3 and set simplified. That flag is cleared
        // only by resetBudget, even after the counter falls back.
        if(lastNanos>1_000_000L)overBudget++;else overBudget=Math.max(0,overBudget-1);
        if(overBudget>=3)simplified=true;
        // Suppression also switches off the user toggles, so drawing stays off after resetBudget
        // until they are enabled again.
        if(overBudget>=12){budgetSuppressed=true;CompanionClient.setGhostModelsEnabled(false);CompanionClient.setOverlaysEnabled(false);CompanionClient.setFocusedLocationEnabled(false);CompanionClient.setActivityMarkersEnabled(false);}
    }

    /**
     * Chooses up to maximum hotspot labels, focused first and then by distance, drops any whose
     * projected rectangle overlaps one already placed, draws them as camera-facing text, and
     * returns how many were drawn.
     */
    private static int labels(class_4587 matrices,class_4597.class_4598 consumers,class_4184 camera,class_4604 frustum,class_243 cameraPosition,int maximum,long deadline){
        if(System.nanoTime()>=deadline)return 0;
        class_310 client=class_310.method_1551();
        List<Label>visible=new ArrayList<>(maximum);
        ArLens.Hotspot focused=ArLens.focusedHotspot();
        Object focusedId=focused==null?null:focused.event().get("event_id");
        // Labels appear only up to the smaller of 32 blocks and the lens range.
        double maximumDistance=Math.min(32,ArLens.range());
        for(ArLens.Hotspot spot:ArLens.hotspots()){
            double squaredDistance=cameraPosition.method_1028(spot.x(),spot.y()+1.05d,spot.z());
            // The anchor sits 1.05 above the spot. Anchors closer than 2 blocks (4 squared) are
            // skipped as well as distant ones.
            if(squaredDistance<4.0d||squaredDistance>maximumDistance*maximumDistance)continue;
            class_238 labelBox=new class_238(spot.x()-2.5d,spot.y()+.80d,spot.z()-2.5d,spot.x()+2.5d,spot.y()+1.70d,spot.z()+2.5d);
            if(!frustum.method_23093(labelBox))continue;
            boolean selected=Objects.equals(focusedId,spot.event().get("event_id"));
            Label candidate=new Label(spot,squaredDistance,selected);
            // Selected label first, the rest ordered by distance
            int insertion=0;
            while(insertion<visible.size()&&(visible.get(insertion).selected()||(!selected&&visible.get(insertion).squaredDistance()<squaredDistance)))insertion++;
            if(insertion<maximum){
                visible.add(insertion,candidate);
                if(visible.size()>maximum)visible.remove(maximum);
            }
        }
        int rendered=0;
        record LabelBounds(double left,double bottom,double right,double top){boolean overlaps(LabelBounds other){return left<other.right&&right>other.left&&bottom<other.top&&top>other.bottom;}}
        List<LabelBounds>usedProjectedBounds=new ArrayList<>(maximum);
        Vector3f right=camera.method_35689(),up=camera.method_19336(),forward=camera.method_19335();
        for(Label item:visible){
            if(System.nanoTime()>=deadline)break;
            ArLens.Hotspot spot=item.spot();
            // The key includes count, title and subtitle, so a changed hotspot gets freshly
            // measured text instead of stale cached text.
            String signature=spot.event().get("event_id")+"/"+spot.count()+"/"+spot.title()+"/"+spot.subtitle();
            LabelText text=LABELS.get(signature);
            if(text==null){
                text=labelText(client.field_1772,spot);
                if(LABELS.size()>=24)LABELS.remove(LABELS.keySet().iterator().next());
                LABELS.put(signature,text);
            }
            // Scale grows with distance up to 8 blocks and then stays fixed. At 4 blocks it is
            // .011, and from 8 blocks on it is .022.
            float scale=.022f*(float)Math.min(1.0d,Math.sqrt(item.squaredDistance())/8.0d);
            double relativeX=spot.x()-cameraPosition.field_1352,relativeY=spot.y()+1.05d-cameraPosition.field_1351,relativeZ=spot.z()-cameraPosition.field_1350;
            double depth=relativeX*forward.x+relativeY*forward.y+relativeZ*forward.z;
            // Anchors behind the camera, or almost on its plane, are skipped to avoid dividing by
            // a zero or negative depth.
            if(depth<=.01d)continue;
            // Project the label onto the view plane so overlapping labels can be skipped
            double centerX=(relativeX*right.x+relativeY*right.y+relativeZ*right.z)/depth;
            double centerY=(relativeX*up.x+relativeY*up.y+relativeZ*up.z)/depth;
            double pixelWidth=(Math.max(text.titleWidth(),text.subtitleWidth())+8)*scale*.5d/depth;
            LabelBounds projected=new LabelBounds(centerX-pixelWidth,centerY-23*scale/depth,centerX+pixelWidth,centerY+3*scale/depth);
            boolean overlaps=false;
            // Earlier entries have priority, so a nearer or selected label keeps its space and a
            // later overlapping one is dropped.
            for(LabelBounds used:usedProjectedBounds)if(projected.overlaps(used)){overlaps=true;break;}
            if(overlaps)continue;
            usedProjectedBounds.add(projected);
            matrices.method_22903();
            matrices.method_22904(spot.x(),spot.y()+1.05,spot.z());
            // Rotating by the camera's orientation makes the text face the viewer wherever the
            // anchor is.
            matrices.method_22907(camera.method_23767());
            matrices.method_22905(-scale,-scale,scale);
            int titleColor=item.selected()?0xFFFFDE9E:0xFFB3F0FF;
            client.field_1772.method_27521(text.title(),-text.titleWidth()/2f,0f,titleColor,false,
                    matrices.method_23760().method_23761(),consumers,class_327.class_6415.field_33993,0x99101D28,0x00F000F0);
            client.field_1772.method_27521(text.subtitle(),-text.subtitleWidth()/2f,10f,0xFFE6EFF5,false,
                    matrices.method_23760().method_23761(),consumers,class_327.class_6415.field_33993,0x99101D28,0x00F000F0);
            matrices.method_22909();
            rendered++;
        }
        // The buffered label text is drawn here, after every label has been added.
        consumers.method_22993();
        return rendered;
    }

    /**
     * Builds the two label lines within pixel budgets: outcome at most 80, the operation 155 minus
     * the suffix width but at least 25, the actor whatever remains of 220 but at least 35, and
     * each full line trimmed to 220. For a 40-pixel suffix, the action gets 115 pixels.
     */
    private static LabelText labelText(class_327 renderer,ArLens.Hotspot spot){
        Map<String,Object>event=spot.event();
        String outcome=plain(event.get("outcome"));
        if(outcome.isEmpty())outcome="unknown outcome";
        String action=EvidenceText.action(event);
        // Outcomes other than "completed" show the raw action field instead of the EvidenceText
        // wording.
        if(!"completed".equals(outcome))action=plain(event.get("action"));
        if(action.isEmpty())action="unknown action";
        String outcomeSuffix=" ["+ellipsis(renderer,outcome,80)+"]";
        String operation=ellipsis(renderer,action,Math.max(25,155-renderer.method_1727(outcomeSuffix)))+outcomeSuffix;
        String actor=ellipsis(renderer,EvidenceText.actor(event),Math.max(35,220-renderer.method_1727(operation)-renderer.method_1727(" / ")));
        String title=ellipsis(renderer,actor+" / "+operation,220);
        String time="Unknown time";
        // Only positive numeric timestamps are formatted. A formatting failure keeps "Unknown
        // time".
        if(event.get("timestamp") instanceof Number timestamp&&timestamp.longValue()>0)
            try{time=LABEL_TIME.format(Instant.ofEpochMilli(timestamp.longValue()));}catch(RuntimeException ignored){}
        // When a hotspot merges several rows, the time is marked as the latest and the count is
        // appended.
        String timePart=time+(spot.count()>1?" / latest / "+spot.count()+" received":"");
        String object=plain(event.get("object_id"));
        if(object.startsWith("minecraft:"))object=object.substring("minecraft:".length());
        if(object.isEmpty())object="unknown object";
        String objectPart=ellipsis(renderer,object,Math.max(12,220-renderer.method_1727(timePart)-renderer.method_1727(" / ")));
        String subtitle=ellipsis(renderer,objectPart+" / "+timePart,220);
        return new LabelText(title,subtitle,renderer.method_1727(title),renderer.method_1727(subtitle));
    }

    /**
     * Non-string values become empty, and line breaks and tabs become spaces so label text stays
     * on one line.
     */
    private static String plain(Object value){
        return value instanceof String string?string.replace('\n',' ').replace('\r',' ').replace('\t',' '):"";
    }
    /**
     * Text over the limit is cut to the limit minus the ellipsis width, then the ellipsis is
     * appended, so the result fits the limit.
     */
    private static String ellipsis(class_327 renderer,String text,int maximumWidth){
        if(renderer.method_1727(text)<=maximumWidth)return text;
        return renderer.method_27523(text,Math.max(0,maximumWidth-renderer.method_1727("\u2026")))+"\u2026";
    }

    /**
     * Other panels stack from y=8 down the left side, each advancing y by its height plus a gap.
     * The pinned panel sits on the right.
     */
    public static void hud(class_332 context){
        if(hudFrame==CompanionClient.renderFrame())return;
        hudFrame=CompanionClient.renderFrame();
        class_310 client=class_310.method_1551();
        if(client.field_1687==null)return;
        // The lens HUD draws on every call that reaches this point, whatever the toggles.
        ArLens.hud(context);
        // Drawn only while field_1755 is null. At a width of 500 the panel is 370 wide and starts
        // at x=122.
        if(CompanionClient.pinnedHudEnabled()&&client.field_1755==null){
            Models.ViewState state=CompanionClient.engine().state();
            int count=state.snapshot()==null?0:state.snapshot().records().size();
            // A scope map supplies the source label. A snapshot without one shows "received
            // snapshot".
            String source="no snapshot";if(state.snapshot()!=null){Object scope=state.snapshot().header().get("scope");source=scope instanceof Map<?,?>m?String.valueOf(m.get("source")):"received snapshot";}
            int y=8,w=Math.min(370,context.method_51421()-16),x=Math.max(8,context.method_51421()-w-8);Map<String,Object>focused=CompanionClient.focusedEvidence();
            context.method_25294(x,y,x+w,y+57,0xDA101D28);context.method_25294(x,y,x+2,y+57,0xFFE5C48F);
            String heading=focused.isEmpty()?"LOGBOOK  |  "+count+" received  |  "+source:EvidenceText.summary(focused);
            String detail=focused.isEmpty()?state.message():EvidenceText.location(focused)+"  |  "+EvidenceText.utc(focused);
            String limitation=focused.isEmpty()?"Local HUD / "+CompanionClient.WORKSPACE_KEY.method_16007().getString()+" opens inspector":EvidenceText.locationKind(focused);
            context.method_51433(client.field_1772,client.field_1772.method_27523(heading,w-16),x+8,y+7,0xFFF0D4A5,false);
            context.method_51433(client.field_1772,client.field_1772.method_27523(detail,w-16),x+8,y+23,0xFFC5D3DF,false);
            context.method_51433(client.field_1772,client.field_1772.method_27523(limitation,w-16),x+8,y+39,0xFF92ADBF,false);
        }
        int y=8;if(CompanionClient.selectionOverlayEnabled()&&client.field_1755==null){
            Map<String,Object>selection=CompanionClient.engine().state().rewind();
            if(Boolean.TRUE.equals(selection.get("selectionConfirmed"))&&client.field_1687.method_27983().method_29177().toString().equals(selection.get("dimension"))){
                int w=Math.min(context.method_51421()-16,330);
                context.method_25294(8,y,8+w,y+26,0xDC11252E);
                context.method_51433(client.field_1772,client.field_1772.method_27523("SELECTED AREA / F8 > Area / server-confirmed corners",w-16),16,y+8,0xFFBAF0FF,false);
                y+=30;
            }
        }
        if(CompanionClient.overlaysEnabled()&&!ArLens.enabled()){
            String detail="HISTORICAL PREVIEW  |  "+CompanionClient.WORKSPACE_KEY.method_16007().getString()+": controls"+(simplified?"  |  reduced detail":"");
            int w=Math.min(context.method_51421()-16,330);
            context.method_25294(8,y,8+w,y+39,0xE5121C2D);context.method_25294(8,y,10,y+39,0xFF89A7FF);
            context.method_51433(client.field_1772,client.field_1772.method_27523(detail,w-16),16,y+7,0xFFDDE5FF,false);
            context.method_51433(client.field_1772,client.field_1772.method_27523(previewScope(),w-16),16,y+23,0xFFADBED9,false);
            y+=43;
        }
        if(CompanionClient.activityMarkersEnabled()&&!ArLens.enabled()){
            Models.Snapshot snapshot=CompanionClient.engine().state().snapshot();
            boolean local=snapshot!=null&&"local".equals(snapshot.header().get("source"));
            int w=Math.min(context.method_51421()-16,330);
            context.method_25294(8,y,8+w,y+39,0xDC11252E);context.method_25294(8,y,10,y+39,0xFF62CEE8);
            context.method_51433(client.field_1772,local?"RECEIVED ACTIVITY  /  local snapshot":"RECEIVED ACTIVITY  /  unavailable",16,y+7,0xFFBAF0FF,false);
            String status=local?activityVisible+" nearby markers / "+snapshot.records().size()+" received rows only":"Use map; server/world binding not supplied";
            context.method_51433(client.field_1772,client.field_1772.method_27523(status,w-16),16,y+23,0xFFADCFDA,false);
            y+=43;
        }
        if(!ArLens.enabled()&&canMarkFocus(client,CompanionClient.focusedEvidence())){
            Map<String,Object>focused=CompanionClient.focusedEvidence();
            String label="LOGGED LOCATION  |  "+focused.getOrDefault("server_id","");
            int top=y,w=Math.min(context.method_51421()-16,330);
            List<class_5481> note=client.field_1772.method_1728(class_2561.method_43470(EvidenceText.locationKind(focused)),w-16);
            int visibleLines=Math.min(3,note.size());
            // Up to three wrapped note lines are shown, so the panel is 34 to 54 pixels tall.
            int h=24+visibleLines*10;
            context.method_25294(8,top,8+w,top+h,0xDB231F16);
            context.method_25294(8,top,10,top+h,0xFFFFD674);
            context.method_51433(client.field_1772,client.field_1772.method_27523(label,w-16),16,top+7,0xFFFFE1A1,false);
            for(int i=0;i<visibleLines;i++)context.method_51430(client.field_1772,note.get(i),16,top+21+i*10,0xFFE3D0AE,false);
            y+=h+4;
        }
        // The job panel goes below whatever panels were drawn above it.
        jobHud(context,client,y);
    }

    /**
     * Adds a .44-wide cube centred in the corner block. Its fill flag follows reduced detail, and
     * nothing is added once the list reaches the cap.
     */
    private static void addCorner(List<Marker> markers,List<?> position,class_243 camera,class_4604 frustum,float red,float green,float blue,int overlayCap){
        if(position==null||markers.size()>=overlayCap)return;
        double x=number(position,0)+.5d,y=number(position,1)+.5d,z=number(position,2)+.5d;
        class_238 box=new class_238(x-.22d,y-.22d,z-.22d,x+.22d,y+.22d,z+.22d);
        if(camera.method_1028(x,y,z)<=4096.0d&&frustum.method_23093(box))markers.add(new Marker(box,red,green,blue,!simplified,false));
    }

    /**
     * Shown only for the listed active phases. Scanning and previewing use the preview accent, and
     * the others use the restoration accent.
     */
    private static void jobHud(class_332 context,class_310 client,int top){
        Map<String,Object>rewind=CompanionClient.engine().state().rewind();String phase=String.valueOf(rewind.getOrDefault("phase",""));
        if(!Set.of("scanning","previewing","persisting","running","waiting_storage","paused").contains(phase))return;
        boolean scanning=phase.equals("scanning")||phase.equals("previewing");
        long processed=value(rewind,"processed"),total=value(rewind,"blocks"),applied=value(rewind,"applied"),skipped=value(rewind,"skipped");
        int x=8,y=top,w=Math.min(330,context.method_51421()-16),accent=scanning?0xFF89A7FF:0xFF69D0B8;
        context.method_25294(x,y,x+w,y+89,0xE6111E2A);context.method_25294(x,y,x+2,y+89,accent);
        context.method_51433(client.field_1772,client.field_1772.method_27523((scanning?"PREVIEW":"RESTORATION")+"  /  "+phase.replace('_',' '),w-20),x+10,y+8,accent,false);
        context.method_51433(client.field_1772,client.field_1772.method_27523("Processed "+processed+" / "+total+" blocks",w-20),x+10,y+24,0xFFE2EAF0,false);
        context.method_51433(client.field_1772,"Applied "+applied+"  |  Skipped "+skipped,x+10,y+39,0xFFE2EAF0,false);
        // The bar fills in proportion to processed/total, clamped to the range 0 to 1. With 50 of
        // 200 at w=330 it is 77 pixels. A total of zero or less leaves it empty.
        context.method_25294(x+10,y+55,x+w-10,y+59,0xFF2B3B4B);int width=total<=0?0:(int)(Math.min(1.0,Math.max(0.0,(double)processed/total))*(w-20));context.method_25294(x+10,y+55,x+10+width,y+59,accent);
        context.method_51433(client.field_1772,client.field_1772.method_27523(CompanionClient.WORKSPACE_KEY.method_16007().getString()+" controls"+"  |  "+String.valueOf(rewind.getOrDefault("message","")),w-20),x+10,y+69,0xFFACBFCD,false);
    }
    /**
     * Missing or non-numeric values read as 0.
     */
    private static long value(Map<String,Object>v,String k){return v.get(k) instanceof Number n?n.longValue():0L;}
    /**
     * Callers must have checked that field_1687 is present, since it is read for the dimension id.
     */
    private static boolean canMarkFocus(class_310 client,Map<String,Object>event){
        if(!CompanionClient.focusedLocationEnabled()||event.isEmpty()||!EvidenceText.hasKnownLocation(event)||!client.field_1687.method_27983().method_29177().toString().equals(event.get("dimension")))return false;
        Models.Snapshot current=CompanionClient.engine().state().snapshot();
        return current != null && "local".equals(current.header().get("source"));
    }

    private static List<?> position(Object value){return value instanceof List<?>l&&(l.size()==3&&l.stream().allMatch(Number.class::isInstance))?l:null;}
    private static double number(List<?>p,int i){return ((Number)p.get(i)).doubleValue();}
    /**
     * Block coordinates are inclusive, hence the +1. Corners (0,64,0) and (2,60,5) give a box from
     * 0,60,0 to 3,65,6.
     */
    private static class_238 box(List<?>a,List<?>b){
        return new class_238(Math.min(number(a,0),number(b,0)),Math.min(number(a,1),number(b,1)),Math.min(number(a,2),number(b,2)),
                Math.max(number(a,0),number(b,0))+1d,Math.max(number(a,1),number(b,1))+1d,Math.max(number(a,2),number(b,2))+1d);
    }
    /**
     * Uses the farther face on each axis, so the whole box must lie within 64 blocks. A box
     * reaching 70 blocks along x fails even if its near face is close.
     */
    private static boolean withinRange(class_238 box,class_243 camera){
        double dx=Math.max(Math.abs(box.field_1323-camera.field_1352),Math.abs(box.field_1320-camera.field_1352));
        double dy=Math.max(Math.abs(box.field_1322-camera.field_1351),Math.abs(box.field_1325-camera.field_1351));
        double dz=Math.max(Math.abs(box.field_1321-camera.field_1350),Math.abs(box.field_1324-camera.field_1350));
        return dx*dx+dy*dy+dz*dz<=64d*64d;
    }
}
