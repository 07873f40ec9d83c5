/*
 * Builds the reseller pins and a hidden balloon once in onCreate. Then it feeds location fixes to
 * showNearestReseller only while the screen is in front: onResume checks GPS and subscribes one
 * listener, and onPause unsubscribes it. The balloon and camera follow the latest fix from either
 * provider, and losing GPS at any point ends the screen through noGps.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.HashMap;

/**
 * Pins every ticket reseller and names the one nearest the rider. With GPS switched off the screen
 * ends with result 6, which the callers pass back to the intro's GPS dialog.
 */
public class ActivityResellerMap extends MapActivity {

	private String LOG_TAG = getClass().getSimpleName();

	/**
	 * Minimum time between fixes in milliseconds, used for both providers; the minimum distance
	 * passed is 0, so only time throttles updates.
	 */
	private static final int UPDATE_INTERVAL = 10000;
	private static final int RESULT_NO_GPS = 6;

	private MapView mMap;
	private BalloonOverlayView mBalloon;
	private HashMap<String, Reseller> mResellerList;
	private LocationManager mLocationManager;

	/**
	 * One listener serves both GPS and network, so whichever fix arrives last decides the balloon,
	 * and one removeUpdates call in onPause drops both registrations.
	 */
	private LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			showNearestReseller(location);
		}

		public void onProviderDisabled(String provider) {
			// Only GPS going off ends the screen; the network provider being switched off is
			// ignored.
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				noGps();
			}
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reseller_map);

		mMap = (MapView) findViewById(R.id.map);
		StationItemizedOverlay pins = new StationItemizedOverlay(getResources().getDrawable(R.drawable.salespoint));
		mResellerList = ((SightseeingApplication) getApplication()).getResellerList();
		for (Reseller reseller : mResellerList.values()) {
			pins.addOverlay(new OverlayItem(toGeoPoint(reseller.mLocation), reseller.mName, ""));
		}
		mMap.getOverlays().add(pins);

		// Kept GONE until the first fix, so the map first shows only the pins.
		mBalloon = new BalloonOverlayView(this, 0);
		mBalloon.setVisibility(View.GONE);
		mMap.addView(mBalloon);

		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With GPS off the screen finishes before any updates are requested.
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			noGps();
			return;
		}
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, 0, mLocationListener);
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL, 0, mLocationListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mLocationManager.removeUpdates(mLocationListener);
	}

	private void noGps() {
		MyLog.w(LOG_TAG, "GPS is off");
		setResult(RESULT_NO_GPS);
		finish();
	}

	/**
	 * Names the nearest reseller in the balloon and frames the map on the rider and that reseller.
	 */
	private void showNearestReseller(Location location) {
		Reseller nearest = null;
		// Starting at Float.MAX_VALUE lets the first reseller always win; on a tie the earlier one
		// in the map's iteration order stays, since the comparison is strict.
		float nearestDistance = Float.MAX_VALUE;
		for (Reseller reseller : mResellerList.values()) {
			float distance = reseller.mLocation.distanceTo(location);
			if (distance < nearestDistance) {
				nearest = reseller;
				nearestDistance = distance;
			}
		}

		GeoPoint me = toGeoPoint(location);
		GeoPoint seller = toGeoPoint(nearest.mLocation);
		mBalloon.setData(new OverlayItem(seller, nearest.mName, ""));
		mBalloon.setVisibility(View.VISIBLE);

		// Spans are absolute differences in microdegrees: rider at latitude 57700000 and reseller
		// at 57705000 gives a latitude span of 5000. The centre is the integer mean; two E6 values
		// sum to at most about 360000000 in size, well inside int range.
		mMap.getController().zoomToSpan(Math.abs(me.getLatitudeE6() - seller.getLatitudeE6()),
				Math.abs(me.getLongitudeE6() - seller.getLongitudeE6()));
		mMap.getController().animateTo(new GeoPoint((me.getLatitudeE6() + seller.getLatitudeE6()) / 2,
				(me.getLongitudeE6() + seller.getLongitudeE6()) / 2));
	}

	/**
	 * Degrees times one million, truncated toward zero by the cast: 57.5 becomes 57500000.
	 */
	private static GeoPoint toGeoPoint(Location location) {
		return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
	}
}
