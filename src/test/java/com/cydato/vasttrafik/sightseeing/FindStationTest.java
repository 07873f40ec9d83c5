/*
 * Robolectric tests of ActivityFindStation. Each test builds the screen, feeds it location fixes
 * through the shadow LocationManager and checks the shown stop, the intent that starts the tour,
 * the per-route counters in the TramSightseeing preferences and the dialogs. setUp makes every
 * MediaPlayer playable, records it and loads the application's stations, used below by keys 1, 2,
 * 4, 5 and 13. The first test reads the live departure board through VtApi, so its expected tram
 * is computed at run time rather than fixed.
 */
package com.cydato.vasttrafik.sightseeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FindStationTest {
	/**
	 * Every MediaPlayer created during a test, in creation order; index 0 is the closed dialog's
	 * player.
	 */
	private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();
	private HashMap<Integer, Station> mStations;

	@Before
	public void setUp() {
		// Gives every data source a 1000 ms duration and no preparation delay, so the shadow
		// players can start and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
		mStations = ((SightseeingApplication) RuntimeEnvironment.getApplication()).getStationList();
	}

	/**
	 * Pushes one fix, then runs the main looper one second ahead so the activity handles it before
	 * the test reads the screen.
	 */
	private static ActivityFindStation at(ActivityFindStation activity, Location position) {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(StandIn.fix(position));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return activity;
	}

	private static String shownStop(ActivityFindStation activity) {
		return ((TextView) activity.findViewById(R.id.station_text)).getText().toString();
	}

	/** Route 2 runs on weekdays from 07 to 18 and on weekends from 07 to 11. */
	private static boolean routeTwoRuns() {
		Calendar now = Calendar.getInstance();
		int day = now.get(Calendar.DAY_OF_WEEK), hour = now.get(Calendar.HOUR_OF_DAY);
		boolean weekday = day != Calendar.SATURDAY && day != Calendar.SUNDAY;
		// The upper bound is exclusive: a weekday at 17:59 counts and 18:00 does not; a Saturday
		// at 10:30 counts and 11:00 does not.
		return hour >= 7 && hour < (weekday ? 18 : 11);
	}

	@Test
	public void findsTheNearestStopAndStartsTheTourWithTheBoardsTram() throws Exception {
		StandIn standIn = new StandIn();
		try {
			ActivityFindStation activity = Robolectric.buildActivity(ActivityFindStation.class).setup().get();
			// In this setup the closed dialog is the first thing shown, with its audio already
			// playing from the first player.
			AlertDialog closed = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.app_closed_title), shadowOf(closed).getTitle());
			assertTrue(mPlayers.get(0).isPlaying());
			closed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertFalse(closed.isShowing());
			// Clicking OK dismisses the dialog, and its listener stops the first player, which the
			// test expects in the END state.
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(mPlayers.get(0)).getState());

			Station central = mStations.get(1);
			at(activity, central.mLocation);
			assertEquals("Centralstationen", shownStop(activity));
			// The board's answer arrives on another thread.
			int expected = boardsPick(central);
			// Polls up to 50 times at 100 ms, about five seconds, running the looper each time so
			// the async board result can reach mBestTram.
			for (int i = 0; i < 50 && StandIn.<Integer>field(activity, "mBestTram") != expected; i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
			activity.findViewById(R.id.button1).performClick();
			// Unless a minute has turned meanwhile, the board's pick is the same.
			int turned = boardsPick(central);

			Intent tour = shadowOf(activity).getNextStartedActivity();
			assertEquals(ActivitySightseeing.class.getName(), tour.getComponent().getClassName());
			// Centralstationen is key 1, and with no route counters stored the test expects route
			// 1.
			assertEquals(1, tour.getIntExtra("station", -1));
			assertEquals(1, tour.getIntExtra("route", -1));
			int tram = tour.getIntExtra("tram", -1);
			assertTrue(tram == expected || tram == turned);
			// The chosen route's counter goes from 0 to 1 when the tour starts.
			assertEquals(1, activity.getSharedPreferences("TramSightseeing", 0).getInt("route_1", 0));
			assertTrue(activity.isFinishing());
		} finally {
			standIn.stop();
		}
	}

	private static int boardsPick(Station station) {
		HashMap<Integer, Tram> trams = ((SightseeingApplication) RuntimeEnvironment.getApplication()).getTramList();
		List<TripEntry> board = new VtApi().getEntryListForStationId(station.mVtId);
		// Reads the live board for the stop and picks from route 1's trams, so the expectation
		// follows the current timetable.
		return new VtApi().getNextTrip(board, station.mRouteSet.get(1).getTrams(0, trams), 2).mLineNumber;
	}

	@Test
	public void theBoardPicksTheFirstTramThatCanBeReached() throws Exception {
		// The board is handed straight to onEntryListForStationAsync, so no network is used; from
		// these two entries the start button must pass tram 11.
		ActivityFindStation activity = at(Robolectric.buildActivity(ActivityFindStation.class).setup().get(), mStations.get(1).mLocation);
		List<TripEntry> board = new ArrayList<TripEntry>();
		board.add(new TripEntry(6, 1, 11, "1", "11", "Länsmansgården", "C"));
		board.add(new TripEntry(11, 4, 16, "4", "16", "Bergsjön", "D"));
		activity.onEntryListForStationAsync(mStations.get(1), board);
		activity.findViewById(R.id.button1).performClick();
		assertEquals(11, shadowOf(activity).getNextStartedActivity().getIntExtra("tram", -1));
	}

	@Test
	public void takesTheLeastTravelledRouteAndKeepsRouteTwoToItsHours() {
		Context context = RuntimeEnvironment.getApplication();
		// Route 1 has 1 trip and route 2 has 3, so route 1 is the least travelled; its counter
		// then rises to 2.
		context.getSharedPreferences("TramSightseeing", 0).edit().putInt("route_1", 1).putInt("route_2", 3).commit();
		ActivityFindStation activity = at(Robolectric.buildActivity(ActivityFindStation.class).setup().get(), mStations.get(4).mLocation);
		activity.findViewById(R.id.button1).performClick();
		assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("route", -1));
		assertEquals(2, context.getSharedPreferences("TramSightseeing", 0).getInt("route_1", 0));

		// Route 1 at 5 now exceeds route 2 at 3, so route 2 wins only while it runs; outside its
		// hours the tour falls back to route 1.
		context.getSharedPreferences("TramSightseeing", 0).edit().putInt("route_1", 5).commit();
		activity = at(Robolectric.buildActivity(ActivityFindStation.class).setup().get(), mStations.get(4).mLocation);
		activity.findViewById(R.id.button1).performClick();
		assertEquals(routeTwoRuns() ? 2 : 1, shadowOf(activity).getNextStartedActivity().getIntExtra("route", -1));

		HashMap<Integer, Station> withoutRouteTwo = activity.removeRouteTwo(mStations);
		assertFalse(withoutRouteTwo.containsKey(13));
		assertTrue(withoutRouteTwo.containsKey(4) && withoutRouteTwo.containsKey(5));
	}

	@Test
	public void anotherStopMustBeMoreThanTenMetresNearerThanTheOneShown() {
		ActivityFindStation activity = at(Robolectric.buildActivity(ActivityFindStation.class).setup().get(), between(5));
		// The first fix takes the nearest stop.
		assertEquals("Brunnsparken", shownStop(activity));
		// At -5, Centralstationen is 5 m nearer, inside the 10 m margin, so Brunnsparken stays; at
		// -30 it is 30 m nearer and the shown stop switches.
		for (int nearer : new int[] { -5, -30 }) {
			// Fixes reach the screen at most every ten seconds.
			ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
			assertEquals(nearer < -10 ? "Centralstationen" : "Brunnsparken", shownStop(at(activity, between(nearer))));
		}
	}

	/** A point between Centralstationen and Brunnsparken that is `nearer` metres closer to Brunnsparken. */
	private Location between(int nearer) {
		Location central = mStations.get(1).mLocation, brunnsparken = mStations.get(2).mLocation;
		// f is the fraction of the way from Centralstationen. The distance to it is (d + nearer)/2
		// and to Brunnsparken (d - nearer)/2, which differ by nearer. With d = 400 and nearer =
		// -30, f = 0.4625, giving 185 m and 215 m.
		double f = (1 + (double) nearer / central.distanceTo(brunnsparken)) / 2;
		return StandIn.fix(central.getLatitude() + (brunnsparken.getLatitude() - central.getLatitude()) * f,
				central.getLongitude() + (brunnsparken.getLongitude() - central.getLongitude()) * f);
	}

	@Test
	public void awayFromTheStopTheTourCannotStart() {
		Location central = mStations.get(1).mLocation;
		// 500 m from the nearest stop: closer, says the start button.
		ActivityFindStation activity = at(Robolectric.buildActivity(ActivityFindStation.class).setup().get(),
				StandIn.fix(central.getLatitude() + 0.0045, central.getLongitude()));
		activity.findViewById(R.id.button1).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.you_must_be_closer), ShadowToast.getTextOfLatestToast());
		// 5 km away: the out-of-range dialog.
		activity = at(Robolectric.buildActivity(ActivityFindStation.class).setup().get(),
				StandIn.fix(central.getLatitude() + 0.045, central.getLongitude()));
		assertEquals(activity.getString(R.string.travel_to_the_city_center), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void gpsSwitchedOffBringsTheGpsDialogUntilItIsBack() {
		ActivityFindStation activity = Robolectric.buildActivity(ActivityFindStation.class).setup().get();
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// A provider switched on before the GPS dialog was ever shown.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Switching GPS off while the screen is up must open the GPS dialog, and switching it back
		// on must close it without any tap.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ShadowLooper.idleMainLooper();
		Dialog gps = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.missing_gps), shadowOf(gps).getTitle());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowLooper.idleMainLooper();
		assertFalse(gps.isShowing());
	}
}
