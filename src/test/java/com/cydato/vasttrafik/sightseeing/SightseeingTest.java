/*
 * Drives the tour screen under Robolectric, both through whole rides and through single parts, and
 * advances the main looper's clock to fire delayed tasks and sounds. A full ride on route 1 feeds
 * a position every 20 metres between stops while a separate server process answers departure
 * queries. It then checks the announcements, departure minutes and pictures seen along the way.
 * Other tests call CurrentRoute, Station, Guide, SoundManager, the transit announcements and
 * CallListener directly, often reading private fields through StandIn.field. The media setup
 * before each test gives every clip a one-second length, and the sound-order tests rely on it.
 */
package com.cydato.vasttrafik.sightseeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydato.vasttrafik.sightseeing.announcement.ApproachAnnouncement;
import com.cydato.vasttrafik.sightseeing.announcement.TransitAnnouncement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SightseeingTest {
	@Before
	public void setUp() {
		// Every MediaPlayer source reports a 1000 ms duration and no preparation delay, so each
		// clip completes after one second of looper time and sound queues advance during idle
		// calls.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static ActivitySightseeing tour(int station, int route, int tram) {
		// Builds and fully sets up the tour screen from an intent carrying the station, route and
		// tram extras, which are passed through unchanged.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySightseeing.class);
		intent.putExtra("station", station);
		intent.putExtra("route", route);
		intent.putExtra("tram", tram);
		return Robolectric.buildActivity(ActivitySightseeing.class, intent).setup().get();
	}

	private static CurrentRoute route(ActivitySightseeing activity) throws Exception {
		// Reads the activity's private mCurrentRoute by reflection; the test sees the live object,
		// not a copy made here.
		return StandIn.field(activity, "mCurrentRoute");
	}

	/** The announcement on screen: its first line and the stop it names, or null for none. */
	private static String announcement(ActivitySightseeing activity) {
		LinearLayout in = (LinearLayout) activity.findViewById(R.id.announcement_in);
		// Returns null when the announcement area is empty or its first child is not a group, so
		// callers can skip steps that have no announcement.
		if (in.getChildCount() == 0 || !(in.getChildAt(0) instanceof ViewGroup)) {
			return null;
		}
		ViewGroup view = (ViewGroup) in.getChildAt(0);
		// Joins the first text view with the station name, for example "Get off at the next stop"
		// and "Grönsakstorget".
		return ((TextView) view.getChildAt(0)).getText() + " " + ((TextView) view.findViewById(R.id.station_name)).getText();
	}

	@Test
	public void ridesRouteOneFromStartToEnd() throws Exception {
		// Constructing StandIn launches the departure server and points the vtapi and prices URLs
		// at it; the finally block restores them and ends the process even if an assertion fails.
		StandIn standIn = new StandIn();
		try {
			ActivitySightseeing activity = tour(1, 1, 6);
			LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			// Copies the stop list first, so the loop walks a fixed list while the route object
			// changes during the ride.
			List<Station> stops = new ArrayList<Station>(route(activity).mStationOnRouteList);
			List<String> seen = new ArrayList<String>();
			List<Integer> pictures = new ArrayList<Integer>();
			String changeMinutes = "";
			// Six seconds of looper time let the opening announcement appear before it is recorded
			// as the first entry.
			ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
			seen.add(announcement(activity));
			for (int i = 0; i + 1 < stops.size(); i++) {
				Location from = stops.get(i).mLocation, to = stops.get(i + 1).mLocation;
				// One simulated position every 20 metres. Stops 412 m apart give 20 steps (412/20
				// truncated), each at fraction s/steps along the straight line. A leg shorter than
				// 20 m gets no position at all.
				int steps = (int) (from.distanceTo(to) / 20);
				for (int s = 1; s <= steps; s++) {
					double f = (double) s / steps;
					shadowOf(lm).simulateLocation(StandIn.fix(from.getLatitude() + (to.getLatitude() - from.getLatitude()) * f,
							from.getLongitude() + (to.getLongitude() - from.getLongitude()) * f));
					// The departure board answers on another thread.
					Thread.sleep(20);
					// Six seconds per step give any announcement or delayed task time to finish
					// before the screen is read.
					ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
					String a = announcement(activity);
					// The route strip, its mirror and the bubble stay on screen whatever the announcement.
					assertTrue(a, activity.findViewById(R.id.route_scroll_mirror).getGlobalVisibleRect(new Rect()));
					// An announcement is recorded only when it differs from the last recorded one,
					// so one shown over many steps counts once.
					if (a != null && !a.equals(seen.get(seen.size() - 1))) {
						seen.add(a);
					}
					View minutes = activity.findViewById(R.id.announcement_in).findViewById(R.id.next_departure);
					// The first time a next_departure view appears, this polls up to 50 times at
					// 100 ms, about five seconds, for its minutes; once changeMinutes is
					// non-empty, no later view is read.
					for (int wait = 0; minutes != null && changeMinutes.isEmpty() && wait < 50; wait++) {
						Thread.sleep(100);
						ShadowLooper.idleMainLooper();
						changeMinutes = ((TextView) minutes).getText().toString();
					}
					View arrives = activity.findViewById(R.id.announcement_in).findViewById(R.id.text_current);
					// The spacing check runs only while the arrival text is visible, since a
					// hidden view has no meaningful position.
					if (arrives != null && arrives.getVisibility() == View.VISIBLE) {
						// "Your tram arrives in 3 min": a space between the label and the minutes.
						assertTrue(arrives.getLeft() > activity.findViewById(R.id.text_1_1).getRight());
					}
					ImageView poi = (ImageView) activity.findViewById(R.id.poi_view);
					if (poi.getDrawable() != null) {
						int picture = shadowOf(poi.getDrawable()).getCreatedFromResId();
						// Keeps each change of picture, by the resource id the drawable was
						// created from, so a picture shown over many steps counts once.
						if (pictures.isEmpty() || pictures.get(pictures.size() - 1) != picture) {
							pictures.add(picture);
						}
					}
				}
			}
			// Expected order: board at the start, change at Grönsakstorget going out and again
			// coming back, then the tour's end at Centralstationen.
			assertEquals(Arrays.asList("Board the tram at Centralstationen", "Get off at the next stop Grönsakstorget",
					"Board the tram at Grönsakstorget", "Get off at the next stop Centralstationen",
					"The tour ends at Centralstationen"), seen);
			assertTrue(changeMinutes, changeMinutes.matches("\\d+ min"));
			assertEquals(R.drawable.poi_0000_domkyrkan, (int) pictures.get(0));
			assertEquals(7, pictures.size());

			// Twenty seconds after the end, the tour must have started the share screen and be
			// finishing.
			ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
			assertEquals(ActivityShare.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertTrue(activity.isFinishing());
		} finally {
			standIn.stop();
		}
	}

	@Test
	public void theRiderLeavesThroughTheLeaveDialog() {
		ActivitySightseeing activity = tour(1, 1, 6);
		// The back key opens the leave dialog instead of finishing; cancel closes it and the tour
		// keeps running.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog leave = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.end_sightseeing), shadowOf(leave).getTitle());
		leave.findViewById(R.id.cancel).performClick();
		assertFalse(leave.isShowing());
		assertFalse(activity.isFinishing());

		// The end stop is reached, and the rider leaves before the share screen comes.
		activity.atRouteEnd();
		// The brake button shows the same dialog object again, so the earlier reference is checked
		// once two seconds of looper time have passed.
		activity.findViewById(R.id.brake).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(leave.isShowing());
		leave.findViewById(R.id.exit).performClick();
		assertTrue(activity.isFinishing());
		// Because the rider exits before the share delay runs out, no share screen is started even
		// after twenty more seconds.
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withoutAFixForThreeMinutesTheNoPositionDialogShowsUntilOneComes() throws Exception {
		ActivitySightseeing activity = tour(1, 1, 6);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// A provider switched on before the GPS dialog was ever shown.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Runs twice to show that the three-minute timer starts again after a position arrives.
		// Each round waits three minutes, finds the missing_gps dialog showing, and then sees it
		// close when a position at the first stop comes in.
		for (int i = 0; i < 2; i++) {
			ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
			Dialog noPosition = ShadowDialog.getLatestDialog();
			assertTrue(noPosition.isShowing());
			assertEquals(activity.getString(R.string.missing_gps), shadowOf(noPosition).getTitle());
			shadowOf(lm).simulateLocation(StandIn.fix(route(activity).mStationOnRouteList.get(0).mLocation));
			ShadowLooper.idleMainLooper();
			assertFalse(noPosition.isShowing());
		}
	}

	@Test
	public void aLegMadeWithAStyleDrawsItsLine() {
		LegView leg = new LegView(RuntimeEnvironment.getApplication(), null, 0);
		leg.setLineColor(6);
		// Passes if drawing onto a 40 by 40 bitmap completes without throwing; nothing else is
		// asserted.
		leg.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void routeOffsetsGrowWithDistanceAndRecoverAtAWrongStop() throws Exception {
		ActivitySightseeing activity = tour(1, 1, 6);
		CurrentRoute route = route(activity);
		List<Station> stops = route.mStationOnRouteList;
		// Route 1 from station 1 has nine stops.
		assertEquals(9, stops.size());
		// The first stop's offset is one padding rather than zero.
		assertEquals(route.mStationPadding, stops.get(0).mOffset);
		// Grönsakstorget is one stop under two ids: a change of tram adds one padding.
		assertTrue(stops.get(3).mTransit);
		// Offsets accumulate: stop 4's offset is stop 3's offset plus one padding for the change
		// plus the straight-line distance between them, within 1 m.
		assertEquals(stops.get(3).mOffset + route.mStationPadding + stops.get(3).mLocation.distanceTo(stops.get(4).mLocation),
				stops.get(4).mOffset, 1);

		route.arrivingAtStation(stops.get(1));
		assertEquals("Domkyrkan", route.mToStation.mName);
		// Jumping from stop 1 straight to stop 5, skipping the stops between, checks that the
		// route moves on to whichever stop it is told about.
		route.arrivingAtStation(stops.get(5));
		assertEquals("Vasaplatsen", route.mFromStation.mName);
		assertEquals("Valand", route.mToStation.mName);
		// Summed from the start, with one padding for each stop where the tram changes.
		float travelled = 2 * route.mStationPadding;
		for (int i = 0; i < 5; i++) {
			travelled += stops.get(i).mLocation.distanceTo(stops.get(i + 1).mLocation);
		}
		// mStationOffset is an Integer, so the float sum is compared with a 5 m tolerance for
		// rounding.
		assertEquals(travelled, StandIn.<Integer>field(route, "mStationOffset"), 5);
	}

	@Test
	public void aStopIsReachedInsideItsDistanceAndLeftTwentyMetresBeyondIt() {
		final List<String> events = new ArrayList<String>();
		// Works on a clone, so the listener is attached to a separate Station object and not to
		// the one in the application's list.
		Station stop = ((SightseeingApplication) RuntimeEnvironment.getApplication()).getStationList().get(2).clone();
		stop.setOnStationListener(new OnStationListener() {
			public void atPointOfInterest(Poi poi) {
			}

			public void arrivingAtStation(Station station) {
				events.add("arrive");
			}

			public void departingStation(Station station) {
				events.add("depart");
			}
		});
		// Samples lie north of the stop, converted at 111320 m per degree of latitude. 70 m does
		// not arrive and 59 m does. 79 m does not depart and 81 m does. After that, 10 m and 200 m
		// add nothing, so there is one arrival and one departure.
		for (int metres : new int[] { 70, 59, 79, 30, 81, 10, 200 }) {
			stop.onLocationChanged(StandIn.fix(stop.mLocation.getLatitude() + metres / 111320.0, stop.mLocation.getLongitude()));
		}
		assertEquals(Arrays.asList("arrive", "depart"), events);
		assertEquals(Station.STATE_PASSED, stop.getState());
	}

	@Test
	public void offTheTrackTheLostDialogOpensOnTheTwelfthReport() {
		final List<Waypoint> reported = new ArrayList<Waypoint>();
		// The track is the first five waypoints of the application's list.
		List<Waypoint> track = ((SightseeingApplication) RuntimeEnvironment.getApplication()).getWaypointList().subList(0, 5);
		Guide guide = new Guide(RuntimeEnvironment.getApplication(), track, new OnGuideListener() {
			public void onOffTrack(Waypoint currentWaypoint) {
				reported.add(currentWaypoint);
			}
		});
		Location wp = track.get(0).mLocation;
		// 90 m east, converted at about 59500 m per degree of longitude at this latitude, reports
		// nothing; 300 m south reports once.
		guide.onLocationChange(StandIn.fix(wp.getLatitude(), wp.getLongitude() + 90 / 59500.0));
		assertTrue(reported.isEmpty());
		guide.onLocationChange(StandIn.fix(wp.getLatitude() - 300 / 111320.0, wp.getLongitude()));
		assertEquals(1, reported.size());

		ActivitySightseeing activity = tour(1, 1, 6);
		// Eleven onLost calls show no dialog; the twelfth opens the it_seems_you_are_lost dialog,
		// so lost reports are counted before the rider is warned.
		for (int i = 0; i < 11; i++) {
			activity.onLost();
		}
		assertNull(ShadowDialog.getLatestDialog());
		activity.onLost();
		assertEquals(activity.getString(R.string.it_seems_you_are_lost), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void soundsOfHighPriorityPlayBeforeWaitingLowOnes() {
		final List<String> played = new ArrayList<String>();
		SoundManager manager = new SoundManager(RuntimeEnvironment.getApplication());
		String[] names = { "low 1", "low 2", "high" };
		int[] priorities = { SoundEvent.PRIO_LOW, SoundEvent.PRIO_LOW, SoundEvent.PRIO_HIGH };
		// Three one-clip events are added together; the first low one starts at once, so the high
		// one added last goes ahead of the low one still waiting.
		for (int i = 0; i < 3; i++) {
			final String name = names[i];
			SoundEvent event = new SoundEvent(priorities[i]);
			event.addSoundResource(R.raw.minuter);
			event.setOnSoundEventListener(new OnSoundEventListener() {
				public void onCompletion(SoundEvent in) {
					played.add(name);
				}
			});
			manager.add(event);
		}
		// Each clip lasts 1000 ms under setUp's media info, so five seconds cover all three.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("low 1", "high", "low 2"), played);
	}

	@Test
	public void anEventThatEndsAtOnceOrFailsLeavesTheSoundQueueGoing() throws Exception {
		final List<String> played = new ArrayList<String>();
		SoundManager manager = new SoundManager(RuntimeEnvironment.getApplication());
		// A spoken warning emptied before its turn, as the lost dialog's "No problem" leaves it.
		SoundEvent emptied = new SoundEvent(SoundEvent.PRIO_HIGH);
		// This event has no sound resource and no listener, so the only sign that it was passed
		// over is that the queue goes on.
		manager.add(emptied);
		SoundEvent failing = new SoundEvent(SoundEvent.PRIO_HIGH);
		failing.addSoundResource(R.raw.minuter);
		manager.add(failing);
		SoundEvent next = new SoundEvent(SoundEvent.PRIO_LOW);
		next.addSoundResource(R.raw.minuter);
		next.setOnSoundEventListener(new OnSoundEventListener() {
			public void onCompletion(SoundEvent in) {
				played.add("next");
			}
		});
		manager.add(next);
		// The clip fails to play.
		shadowOf((MediaPlayer) StandIn.field(failing, "mPlayer")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// Only the last event's listener records anything; the empty event and the failing one
		// must not halt the queue.
		assertEquals(Arrays.asList("next"), played);
	}

	@Test
	public void theTramBoardedAtAChangeIsTheOneLaterApproachesFollow() throws Exception {
		ActivitySightseeing activity = tour(2, 1, 6);
		CurrentRoute route = route(activity);
		HashMap<Integer, Station> stations = ((SightseeingApplication) activity.getApplication()).getStationList();
		HashMap<Integer, Tram> trams = ((SightseeingApplication) activity.getApplication()).getTramList();
		// A TransitAnnouncement given tram 1 replaces the route's tram, so mLine becomes 1.
		route.onTramChange(new TransitAnnouncement(activity, stations.get(4), stations.get(9), 1, trams, route.mTram), trams.get(1));
		assertEquals(1, route.mTram.mLine);
		// An approach names the tram to change to, not the one ridden.
		route.onTramChange(new ApproachAnnouncement(activity, stations.get(8), stations.get(1), 1, trams, route.mTram), trams.get(11));
		assertEquals(1, route.mTram.mLine);
	}

	@Test
	public void aChangeOfTramLocksOnItsTramUntilTheRiderIsOnBoard() throws Exception {
		ActivitySightseeing activity = tour(4, 1, 1);
		HashMap<Integer, Station> stations = ((SightseeingApplication) activity.getApplication()).getStationList();
		HashMap<Integer, Tram> trams = ((SightseeingApplication) activity.getApplication()).getTramList();
		TransitAnnouncement change = new TransitAnnouncement(activity, stations.get(8), stations.get(1), 1, trams, trams.get(1));
		int[] waits = { 5, 3, 0, 1, 9 };
		int[] states = { 1, 1, 2, 2, 3 };
		for (int i = 0; i < waits.length; i++) {
			List<TripEntry> board = new ArrayList<TripEntry>();
			board.add(new TripEntry(6, waits[i], waits[i] + 10, "" + waits[i], "" + (waits[i] + 10), "Länsmansgården", "C"));
			board.add(new TripEntry(11, 7, 19, "7", "19", "Bergsjön", "D"));
			change.onEntryListForStationAsync(stations.get(1), board);
			assertEquals(states[i], (int) StandIn.<Integer>field(change, "mState"));
			if (i == 0) {
				// Line 6 leaves first, in five minutes; line 11 is not taken while the lock holds.
				assertEquals(6, StandIn.<Tram>field(change, "mTramNext").mLine);
			}
		}
		// Two minutes with no new board bring the announcement back to state 0.
		ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
		assertEquals(0, (int) StandIn.<Integer>field(change, "mState"));
	}

	@Test
	public void aBetterFixIsNewerOrMoreAccurate() {
		ActivitySightseeing activity = tour(1, 1, 6);
		// The reference location is gps at time 1000000 ms with accuracy 20; each call compares
		// one new location against it.
		Location current = fix("gps", 0, 20);
		assertTrue(activity.isBetterLocation(fix("gps", 0, 20), null));
		// A network location two and a half minutes newer (150000 ms) wins despite its 900 m
		// accuracy, and a gps one that much older loses despite its 5 m accuracy.
		assertTrue(activity.isBetterLocation(fix("network", 150000, 900), current));
		assertFalse(activity.isBetterLocation(fix("gps", -150000, 5), current));
		// Only one second older, but twice as accurate, still wins.
		assertTrue(activity.isBetterLocation(fix("network", -1000, 10), current));
		assertTrue(activity.isBetterLocation(fix("gps", 1000, 20), current));
		// Newer and less accurate wins from the same provider with accuracy 120, but loses from
		// another provider, and loses at accuracy 300.
		assertTrue(activity.isBetterLocation(fix("gps", 1000, 120), current));
		assertFalse(activity.isBetterLocation(fix("network", 1000, 120), current));
		assertFalse(activity.isBetterLocation(fix("gps", 1000, 300), current));
	}

	private static Location fix(String provider, long later, float accuracy) {
		Location location = new Location(provider);
		// Times are offsets from 1000000 ms, so later may be negative without the time going below
		// zero.
		location.setTime(1000000 + later);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void aPhoneCallPausesTheTourSoundUntilItEnds() throws Exception {
		ActivitySightseeing activity = tour(1, 1, 6);
		// The welcome clip playing since setup is reached by reflection: the sound manager's
		// current event, then its MediaPlayer.
		MediaPlayer welcome = StandIn.field(StandIn.field(StandIn.field(activity, "mSoundMgr"), "mCurrent"), "mPlayer");
		assertTrue(welcome.isPlaying());
		// CallListener.mCallback is a static hook; wrapping it records each active call and still
		// hands both events on to the tour.
		final OnPhoneListener tour = CallListener.mCallback;
		final List<String> calls = new ArrayList<String>();
		CallListener.mCallback = new OnPhoneListener() {
			public void onPhoneActive() {
				calls.add("active");
				tour.onPhoneActive();
			}

			public void onPhoneInactive() {
				tour.onPhoneInactive();
			}
		};
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Each change of the phone's state is broadcast.
		for (int i = 0; i < 2; i++) {
			// Two broadcasts, yet ringing gives only one "active", so a repeated broadcast must
			// not add a second callback.
			new CallListener().onReceive(activity, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		}
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(Arrays.asList("active"), calls);
		// Ringing pauses the welcome clip and sets inCall; returning to idle resumes the same
		// player.
		assertFalse(welcome.isPlaying());
		assertTrue(CallListener.inCall);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(welcome.isPlaying());
	}
}
