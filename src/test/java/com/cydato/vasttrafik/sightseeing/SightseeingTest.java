package com.cydato.vasttrafik.sightseeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SightseeingTest {

	private static Intent tour(int station, int route, int tram) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySightseeing.class);
		intent.putExtra("station", station);
		intent.putExtra("route", route);
		intent.putExtra("tram", tram);
		return intent;
	}

	/** The announcement on screen: its first line and the stop it names, or null for none. */
	private static String announcement(ActivitySightseeing activity) {
		LinearLayout in = (LinearLayout) activity.findViewById(R.id.announcement_in);
		if (in.getChildCount() == 0 || !(in.getChildAt(0) instanceof ViewGroup)) {
			return null;
		}
		ViewGroup view = (ViewGroup) in.getChildAt(0);
		return ((TextView) view.getChildAt(0)).getText() + " " + ((TextView) view.findViewById(R.id.station_name)).getText();
	}

	@Test
	public void ridesRouteOneFromStartToEnd() throws Exception {
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
		StandIn standIn = new StandIn();
		try {
			ActivityController<ActivitySightseeing> controller = Robolectric.buildActivity(ActivitySightseeing.class, tour(1, 1, 6)).setup();
			ActivitySightseeing activity = controller.get();
			LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			List<Station> stops = new ArrayList<Station>(StandIn.<CurrentRoute>field(activity, "mCurrentRoute").mStationOnRouteList);
			List<String> seen = new ArrayList<String>();
			ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
			seen.add(announcement(activity));
			for (int i = 0; i + 1 < stops.size(); i++) {
				Location from = stops.get(i).mLocation, to = stops.get(i + 1).mLocation;
				int steps = (int) (from.distanceTo(to) / 20);
				for (int s = 1; s <= steps; s++) {
					double f = (double) s / steps;
					shadowOf(lm).simulateLocation(StandIn.fix(from.getLatitude() + (to.getLatitude() - from.getLatitude()) * f,
							from.getLongitude() + (to.getLongitude() - from.getLongitude()) * f));
					ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
					String a = announcement(activity);
					System.out.println(i + " " + s + " " + a + " " + stops.get(i + 1).getState());
					if (a != null && !a.equals(seen.get(seen.size() - 1))) {
						seen.add(a);
					}
				}
			}
			System.out.println(seen);
			ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
			Intent next = shadowOf(activity).getNextStartedActivity();
			System.out.println(next);
			System.out.println("bubbles " + StandIn.<List<?>>field(activity, "mBubbleAnimationList").size() + " end " + StandIn.field(activity, "mReachedEndStation") + " lost " + StandIn.field(activity, "mLostDialog")+ " pois " + StandIn.<CurrentRoute>field(activity, "mCurrentRoute").mPoiOnRouteList.size());
			for (Poi p : StandIn.<CurrentRoute>field(activity, "mCurrentRoute").mPoiOnRouteList) System.out.println(p.mName + " " + p.mOffset + " " + p.mHasPassed);
		} finally {
			standIn.stop();
		}
	}
}
