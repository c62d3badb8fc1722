/*
 * Builds a filtered, distance-bounded view of received evidence around the player on one
 * background thread and hands the result back to the tick thread through an atomic slot. Static
 * fields hold the filters (actor, action, range, time window), the mode and the last accepted
 * projection. tick must run regularly: it first calls synchronize, which resets or clears state
 * when the engine generation, dimension or session changes. It then adopts a finished result only
 * if its keys still match, and may start a new build. hud draws from that projection, and aim and
 * cycleFocus pick the focused hotspot that is passed to CompanionClient.
 */
package dev.logbook.companion.client;

import co.playcdu.logbook.companion.core.ActivityLens;
import co.playcdu.logbook.companion.core.EvidenceText;
import co.playcdu.logbook.companion.core.Models;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Bounded, filterable hologram lens over captured AR evidence. */
public final class ArLens
{
	public record Option( String id, String label )
	{
	}

	public record Hotspot( Map<String, Object> event, int count, double x, double y, double z, String title,
		String subtitle )
	{
	}

	/**
	 * Carries the generation, session, revision and dimension a build started with; tick adopts it
	 * only while all four still equal the current fields, so any change in between discards it.
	 */
	private record Prepared( long generation, String session, long revision, String dimension, List<Option> actors,
		List<Option> actions, ActivityLens.View view, List<Hotspot> hotspots, Set<String> ids )
	{
	}

	/**
	 * One thread plus the working flag keeps at most one build running; being a daemon it does not
	 * hold the JVM open.
	 */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor( r -> {
		Thread t = new Thread( r, "Logbook AR evidence" );
		t.setDaemon( true );
		return t;
	} );

	/**
	 * tick takes the latest finished result with getAndSet(null), so each result is adopted at
	 * most once.
	 */
	private static final AtomicReference<Prepared> READY = new AtomicReference<>();
	/**
	 * Written by the worker in its finally block and read on the tick thread, hence volatile.
	 */
	private static volatile boolean working;

	private static boolean enabled;
	private static boolean autoFocus = true;
	private static boolean firstEnable = true;
	private static String mode = "activity";
	private static String actor = "";
	private static String action = "";
	private static String session = "";
	private static String dimension = "";
	/**
	 * Starting at -1 makes the first synchronize see a generation mismatch unless the engine
	 * reports -1.
	 */
	private static long generation = -1, revision, lastRefresh, lastAgeRefresh;
	private static int range = 32, timeIndex, total;
	/**
	 * Ages in milliseconds, indexed by timeIndex like TIMES: 1_800_000 is 30 min, 7_200_000 is 2
	 * h, 86_400_000 is 24 h, and index 0 passes 0. Both arrays must keep the same length because
	 * cycleTimeWindow wraps on TIMES.length.
	 */
	private static final long[] AGES = { 0, 1_800_000, 7_200_000, 86_400_000 };
	private static final String[] TIMES = { "All received", "30m", "2h", "24h" };
	private static Models.Snapshot preparedSnapshot;
	/**
	 * NaN makes the first refresh count as movement.
	 */
	private static double lastX = Double.NaN, lastY, lastZ;

	private static List<Option> actors = List.of(), actions = List.of();
	private static List<Map<String, Object>> events = List.of();
	private static List<Hotspot> hotspots = List.of();
	private static Set<String> ids = Set.of();
	private static Hotspot focused;
	private static int unknownLocations, unknownTimes;

	private ArLens()
	{
	}

	public static boolean enabled()
	{
		return enabled;
	}

	public static String mode()
	{
		return mode;
	}

	public static boolean autoFocus()
	{
		return autoFocus;
	}

	public static void setAutoFocus( boolean value )
	{
		autoFocus = value;
	}

	public static List<Option> actors()
	{
		return actors;
	}

	public static List<Option> actions()
	{
		return actions;
	}

	public static String actorFilter()
	{
		return actor;
	}

	public static String actionFilter()
	{
		return action;
	}

	public static int range()
	{
		return range;
	}

	public static String timeWindow()
	{
		return TIMES[timeIndex];
	}

	public static int visibleCount()
	{
		return events.size();
	}

	public static int totalCount()
	{
		return total;
	}

	public static List<Map<String, Object>> filteredEvents()
	{
		return events;
	}

	public static List<Hotspot> hotspots()
	{
		return hotspots;
	}

	public static Hotspot focusedHotspot()
	{
		return focused;
	}

	/**
	 * Checks against the ids of the last adopted projection; after clearProjection the set is
	 * empty, so every event fails.
	 */
	public static boolean matches( Map<String, Object> event )
	{
		return ids.contains( Models.string( event, "event_id" ) );
	}

	public static void setActorFilter( String value )
	{
		// Null becomes "", which filterLabel and the build treat as no filter.
		actor = Objects.requireNonNullElse( value, "" );
		invalidate();
	}

	public static void setActionFilter( String value )
	{
		action = Objects.requireNonNullElse( value, "" );
		invalidate();
	}

	public static void cycleRange()
	{
		// Cycles 16 → 32 → 64 → 16; any other value falls to 16.
		range = range == 16 ? 32 : range == 32 ? 64 : 16;
		invalidate();
	}

	public static void cycleTimeWindow()
	{
		timeIndex = ( timeIndex + 1 ) % TIMES.length;
		invalidate();
	}

	public static void clearFilters()
	{
		actor = "";
		action = "";
		timeIndex = 0;
		autoFocus = true;
		invalidate();
	}

	private static void invalidate()
	{
		// Bumping revision makes any in-flight result stale; nulling preparedSnapshot forces the
		// next tick to rebuild.
		revision++;
		preparedSnapshot = null;
		clearProjection();
		CompanionClient.setFocusedEvidence( Map.of() );
	}

	private static void clearProjection()
	{
		events = List.of();
		hotspots = List.of();
		ids = Set.of();
		focused = null;
		unknownLocations = unknownTimes = 0;
	}

	public static void setEnabled( boolean value )
	{
		// A request to enable leaves the lens off unless the engine is READY.
		enabled = value && CompanionClient.engine().state().availability() == Models.Availability.READY;
		if( enabled )
		{
			CompanionClient.setPinnedHudEnabled( false );
			// Ghost models are switched on only the first time after a reset, so a later choice by
			// the user is kept.
			if( firstEnable )
			{
				CompanionClient.setGhostModelsEnabled( true );
				firstEnable = false;
			}
		}
		applyMode();
		if( !enabled )
		{
			clearProjection();
		}
		else
		{
			// Nulling preparedSnapshot lets this tick start a build without waiting for movement.
			preparedSnapshot = null;
			tick();
		}
	}

	public static void setMode( String value )
	{
		mode = "historical".equals( value ) ? "historical" : "activity";
		// Focused evidence is published only in activity mode; historical mode clears it.
		CompanionClient.setFocusedEvidence( mode.equals( "activity" ) && focused != null ? focused.event() : Map.of() );
		applyMode();
	}

	private static void applyMode()
	{
		CompanionClient.setActivityMarkersEnabled( enabled && mode.equals( "activity" ) );
		// Overlays need historical mode and at least one rewind step.
		CompanionClient.setOverlaysEnabled( enabled && mode.equals( "historical" ) && !CompanionClient.engine().state().rewindSteps().isEmpty() );
	}

	public static void reset()
	{
		// Markers and overlays are switched off below only if the lens could have turned them on.
		boolean wasEnabled = enabled;
		enabled = false;
		mode = "activity";
		actor = "";
		action = "";
		timeIndex = 0;
		range = 32;
		autoFocus = true;
		firstEnable = true;
		revision++;
		preparedSnapshot = null;
		// With revision bumped, clearing READY drops a finished result as well as making an
		// in-flight one stale.
		READY.set( null );
		actors = actions = List.of();
		total = 0;
		clearProjection();
		CompanionClient.setGhostModelsEnabled( false );
		HistoricalOverlay.clearCaches();
		if( wasEnabled )
		{
			CompanionClient.setActivityMarkersEnabled( false );
			CompanionClient.setOverlaysEnabled( false );
		}
	}

	public static void synchronize()
	{
		Models.ViewState state = CompanionClient.engine().state();
		String currentSession = state.snapshot() == null ? "" : state.snapshot().session();
		String currentDimension = class_310.method_1551().field_1687 == null ? "" : class_310.method_1551().field_1687.method_27983().method_29177().toString();
		// A generation or dimension change resets everything; a session change alone keeps filters
		// and the enabled state but drops the options and the projection.
		if( generation != state.generation() || !dimension.equals( currentDimension ) )
		{
			reset();
			generation = state.generation();
			dimension = currentDimension;
			session = currentSession;
		}
		else if( !session.equals( currentSession ) )
		{
			revision++;
			preparedSnapshot = null;
			READY.set( null );
			actors = actions = List.of();
			clearProjection();
			session = currentSession;
			HistoricalOverlay.clearCaches();
		}
		// Leaving READY while enabled turns the lens off through reset.
		if( state.availability() != Models.Availability.READY && enabled )
		{
			reset();
		}
	}

	public static void tick()
	{
		synchronize();
		if( !enabled )
		{
			return;
		}
		class_310 client = class_310.method_1551();
		Models.ViewState state = CompanionClient.engine().state();
		Models.Snapshot snapshot = state.snapshot();
		// Counts every record in the snapshot, ignoring filters.
		total = snapshot == null ? 0 : snapshot.records().size();

		Prepared ready = READY.getAndSet( null );
		if( ready != null && ready.generation == generation && ready.session.equals( session ) && ready.revision == revision && ready.dimension.equals( dimension ) )
		{
			// Remembers the focused event id before the hotspots are replaced, so focus follows
			// the same event into the new list. With no local focus it uses CompanionClient's
			// focused evidence, and if the event is gone focus becomes null.
			String selected = focused == null ? Models.string( CompanionClient.focusedEvidence(), "event_id" ) : Models.string( focused.event(), "event_id" );
			actors = ready.actors;
			actions = ready.actions;
			events = ready.view.events();
			hotspots = ready.hotspots;
			ids = ready.ids;
			unknownLocations = ready.view.unknownLocations();
			unknownTimes = ready.view.unknownTimes();
			focused = hotspots.stream().filter( h -> Models.string( h.event(), "event_id" ).equals( selected ) ).findFirst().orElse( null );
		}

		// A result adopted above is still cleared here when there is no player or the snapshot's
		// source is not "local".
		if( client.field_1724 == null || snapshot == null || !"local".equals( snapshot.header().get( "source" ) ) )
		{
			clearProjection();
			return;
		}

		long now = System.currentTimeMillis();
		double x = client.field_1724.method_23317();
		double y = client.field_1724.method_23318();
		double z = client.field_1724.method_23321();
		// Moved means a squared distance of at least 1: a step of (0.6, 0, 0.8) gives 0.36 + 0.64
		// = 1.0 and counts.
		boolean moved = Double.isNaN( lastX ) || ( x - lastX ) * ( x - lastX ) + ( y - lastY ) * ( y - lastY ) + ( z - lastZ ) * ( z - lastZ ) >= 1.0;
		// No new build runs while one is working, none runs within 250 ms of the last, and one
		// starts only when the snapshot object changed, the player moved, or a limited time window
		// needs ageing after 1 s.
		if( !working && now - lastRefresh >= 250 && ( snapshot != preparedSnapshot || moved || ( timeIndex != 0 && now - lastAgeRefresh >= 1_000 ) ) )
		{
			working = true;
			lastRefresh = now;
			lastAgeRefresh = now;
			preparedSnapshot = snapshot;
			lastX = x;
			lastY = y;
			lastZ = z;
			// Records and filters are copied into locals so the worker never reads the mutable
			// statics.
			List<Map<String, Object>> records = snapshot.records().values().stream().map( Models.EvidenceEvent::fields ).toList();
			long taskGeneration = generation;
			long taskRevision = revision;
			long maxAge = AGES[timeIndex];
			String taskSession = session;
			String taskDimension = dimension;
			String taskActor = actor;
			String taskAction = action;
			int taskRange = range;
			WORKER.execute( () -> {
				try
				{
					ActivityLens.View view = ActivityLens.build( records, taskDimension, x, y, z, taskActor, taskAction, taskRange, maxAge, now );
					List<Option> optionsActor = ActivityLens.actors( records ).stream().map( o -> new Option( o.id(), o.label() ) ).toList();
					List<Option> optionsAction = ActivityLens.actions( records ).stream().map( o -> new Option( o.id(), o.label() ) ).toList();
					List<Hotspot> spots = view.hotspots().stream().map( h -> new Hotspot( h.event(), h.count(), h.x(), h.y(), h.z(), h.title(), h.subtitle() ) ).toList();
					Set<String> eventIds = new HashSet<>();
					for( Map<String, Object> event : view.events() )
					{
						eventIds.add( Models.string( event, "event_id" ) );
					}
					READY.set( new Prepared( taskGeneration, taskSession, taskRevision, taskDimension, optionsActor, optionsAction, view, spots, Set.copyOf( eventIds ) ) );
				}
				finally
				{
					// Runs even if the build throws, otherwise working would stay true and no
					// refresh would start again.
					working = false;
				}
			} );
		}

		// Auto-aim runs only in activity mode and while field_1755 is null, the same condition hud
		// needs to draw.
		if( autoFocus && mode.equals( "activity" ) && client.field_1755 == null )
		{
			aim( client );
		}
	}

	private static void aim( class_310 client )
	{
		class_243 eye = client.field_1724.method_33571();
		class_243 look = client.field_1724.method_5828( 1.0f );
		Hotspot best = null;
		// Acts as a threshold: the aligned score must exceed 0.994, which for a unit look vector
		// is an angle of about 6.3 degrees.
		double score = 0.994;
		for( Hotspot spot : hotspots )
		{
			double dx = spot.x() - eye.field_1352;
			double dy = spot.y() - eye.field_1351;
			double dz = spot.z() - eye.field_1350;
			double distance = Math.sqrt( dx * dx + dy * dy + dz * dz );
			// Points nearer than 0.15 give an unstable direction, and points beyond range are
			// ignored.
			if( distance < 0.15 || distance > range )
			{
				continue;
			}
			// Dividing by distance normalises the offset, so with a unit look vector this is the
			// cosine of the angle to the hotspot.
			double dot = ( dx * look.field_1352 + dy * look.field_1351 + dz * look.field_1350 ) / distance;
			if( dot > score )
			{
				score = dot;
				best = spot;
			}
		}
		// When no hotspot qualifies the previous focus is kept.
		if( best != null && best != focused )
		{
			focused = best;
			CompanionClient.setFocusedEvidence( best.event() );
		}
	}

	public static void cycleFocus( int delta )
	{
		if( hotspots.isEmpty() )
		{
			return;
		}
		// With no focus, forward starts at -1 so delta 1 lands on 0, and backward starts at 0 so
		// with 5 hotspots delta -1 gives floorMod(-1, 5) = 4. A focus missing from the list also
		// yields -1.
		int index = focused == null ? delta < 0 ? 0 : -1 : hotspots.indexOf( focused );
		focused = hotspots.get( Math.floorMod( index + delta, hotspots.size() ) );
		// Manual cycling pins the choice by turning auto-focus off.
		autoFocus = false;
		CompanionClient.setFocusedEvidence( focused.event() );
	}

	public static String scopeMessage()
	{
		if( !enabled )
		{
			return "AR off / enable after checking server access";
		}
		if( HistoricalOverlay.budgetSuppressed() )
		{
			return "Rendering paused by frame budget / reopen AR to retry at a lower cap";
		}
		if( mode.equals( "historical" ) )
		{
			return HistoricalOverlay.previewScope();
		}
		Models.Snapshot snapshot = CompanionClient.engine().state().snapshot();
		if( snapshot == null )
		{
			return "No snapshot / use Nearby to receive evidence first";
		}
		if( !"local".equals( snapshot.header().get( "source" ) ) )
		{
			return "World binding unavailable / use a local Nearby search";
		}
		Models.ViewState state = CompanionClient.engine().state();
		String quality = ( snapshot.partial() ? " / PARTIAL" : "" ) + ( state.incomplete() ? " / INCOMPLETE" : "" ) + ( state.oldRows() ? " / OLD" : "" ) + ( snapshot.failed() ? " / FAILED" : "" );
		// For example "12 / 40 received rows / 5 locations / local 32 blocks". Excluded times are
		// reported only when a time window other than "All received" is active.
		return visibleCount() + " / " + total + " received rows / " + hotspots.size() + " locations / local " + range + " blocks" + quality + ( unknownLocations > 0 ? " / " + unknownLocations + " unlocated" : "" ) + ( unknownTimes > 0 && timeIndex != 0 ? " / " + unknownTimes + " times excluded" : "" );
	}

	public static void hud( class_332 context )
	{
		class_310 client = class_310.method_1551();
		if( !enabled || client.field_1724 == null || client.field_1687 == null || client.field_1755 != null )
		{
			return;
		}
		// The width is capped at 350 but shrinks to fit a 16-pixel margin; the panel sits 8 pixels
		// from the right edge and is taller when focus details are shown.
		int width = Math.min( 350, context.method_51421() - 16 );
		int height = focused != null && mode.equals( "activity" ) ? 132 : 73;
		int x = context.method_51421() - width - 8;
		int y = 8;
		int color = mode.equals( "historical" ) ? 0xFFADA8FF : 0xFF79DCF3;
		context.method_51741( () -> {
			context.method_25294( x, y, x + width, y + height, 0xE510202C );
			context.method_25294( x, y, x + 2, y + height, color );
			line( context, client, "HOLOGRAM LENS / " + ( mode.equals( "activity" ) ? "RECEIVED ACTIVITY" : "HISTORICAL PREVIEW" ), x + 10, y + 8, width - 20, color );
			line( context, client, scopeMessage(), x + 10, y + 24, width - 20, 0xFFC6D6E0 );
			String filter = filterLabel( actors, actor, "All actors" ) + " / " + filterLabel( actions, action, "All actions" ) + " / " + timeWindow();
			line( context, client, mode.equals( "activity" ) ? filter : "Area overview within 64 blocks / ghosts within 32", x + 10, y + 38, width - 20, 0xFFA7BECF );
			if( focused != null && mode.equals( "activity" ) )
			{
				line( context, client, focused.title(), x + 10, y + 55, width - 20, 0xFFFFDEA3 );
				line( context, client, Models.string( focused.event(), "object_id" ) + " / " + Models.string( focused.event(), "outcome" ), x + 10, y + 69, width - 20, 0xFFE2ECF0 );
				line( context, client, focused.subtitle() + " / " + EvidenceText.location( focused.event() ), x + 10, y + 83, width - 20, 0xFFBACAD5 );
				String capture = HistoricalOverlay.ghostEvidenceKind( focused.event() );
				String fallback = HistoricalOverlay.ghostFallbackReason( focused.event() );
				// A blank fallback reason shows the capture kind with the ghost state id;
				// otherwise it reports a generic marker and the reason.
				line( context, client, fallback.isBlank() ? capture + " / " + HistoricalOverlay.ghostStateId( focused.event() ) : "Generic marker / " + fallback, x + 10, y + 97, width - 20, 0xFFA7BECF );
				line( context, client, ( autoFocus ? "Aim to focus" : "Pinned location" ) + " / " + CompanionClient.AR_KEY.method_16007().getString() + " filters & evidence", x + 10, y + 115, width - 20, color );
			}
			else
			{
				line( context, client, CompanionClient.AR_KEY.method_16007().getString() + " tools / " + ( mode.equals( "activity" ) ? "aim at a received marker" : "received targets only; live blocks unchanged" ), x + 10, y + 57, width - 20, color );
			}
		} );
	}

	private static void line( class_332 c, class_310 client, String value, int x, int y, int width, int color )
	{
		c.method_51433( client.field_1772, client.field_1772.method_27523( value, width ), x, y, color, false );
	}

	private static String filterLabel( List<Option> options, String id, String all )
	{
		// An empty id means no filter; an id missing from the options, such as after they were
		// cleared, is shown raw.
		if( id.isEmpty() )
		{
			return all;
		}
		for( Option option : options )
		{
			if( option.id().equals( id ) )
			{
				return option.label();
			}
		}
		return id;
	}
}
