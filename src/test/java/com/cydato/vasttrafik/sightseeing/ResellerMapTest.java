/*
 * Checks the reseller map screen under Robolectric. The map gets one pin per reseller in the
 * application's list. After a simulated GPS position, the balloon of the nearest reseller opens
 * and the map centres near it. A second test turns the GPS provider off before the activity is
 * built and expects the screen to finish at once with result code 6.
 */
package com.cydato.vasttrafik.sightseeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ResellerMapTest {

	@Test
	public void pinsEveryResellerAndNamesTheNearest() {
		ActivityResellerMap activity = Robolectric.buildActivity(ActivityResellerMap.class).setup().get();
		MapView map = (MapView) activity.findViewById(R.id.map);
		// The pins are taken to be the map's first overlay, and their count must equal the
		// application's reseller count.
		StationItemizedOverlay pins = (StationItemizedOverlay) map.getOverlays().get(0);
		assertEquals(((SightseeingApplication) activity.getApplication()).getResellerList().size(), pins.size());

		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(StandIn.fix(57.6995, 11.9540));
		// Runs the location callback that was posted to the main looper, so the balloon and the
		// map centre are updated before they are checked.
		ShadowLooper.idleMainLooper();
		TextView balloon = (TextView) map.findViewById(R.id.balloon_item_title);
		assertTrue(balloon.isShown());
		assertEquals("Pressbyrån Järntorget", balloon.getText().toString());
		// Latitude is in microdegrees: 57.6997° is 57699700, and the tolerance of 100 allows
		// 0.0001° either way.
		assertEquals(57699700, map.getMapCenter().getLatitudeE6(), 100);
	}

	@Test
	public void withGpsOffTheMapEndsWithResultSix() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is switched off on the application's LocationManager before the activity
		// exists, so the activity's first check already sees GPS off.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityResellerMap activity = Robolectric.buildActivity(ActivityResellerMap.class).setup().get();
		assertEquals(6, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
