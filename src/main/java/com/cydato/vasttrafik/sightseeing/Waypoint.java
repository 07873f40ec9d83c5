/*
 * Builds a located point from a JSON object with latitude, longitude and the integer values under
 * the from and to keys.
 */
package com.cydato.vasttrafik.sightseeing;

import android.location.Location;

import org.json.JSONObject;

public class Waypoint {
	private String LOG_TAG = getClass().getSimpleName();

	public Location mLocation;
	public int mFrom;
	public int mTo;
	
	/**
	 * That's how we defined the JSON file
	 */
	private static final String JSON_FROM = "from";
	private static final String JSON_TO = "to";
	private static final String JSON_LATITUDE = "lat";
	private static final String JSON_LONGITUDE = "lon";
	private static final String JSON_LOCATION_PROVIDER_NAME = "JSON";

	/**
	 * Errors are logged, not thrown: mLocation is created first, and a missing or non-numeric
	 * field leaves every field after it unset, so mFrom and mTo can stay 0.
	 */
	public Waypoint(JSONObject data){
		try {
			mLocation = new Location(JSON_LOCATION_PROVIDER_NAME);
			mLocation.setLatitude(Double.valueOf(data
					.getString(JSON_LATITUDE)));
			mLocation.setLongitude(Double.valueOf(data
					.getString(JSON_LONGITUDE)));
			mFrom = data.getInt(JSON_FROM);
			mTo = data.getInt(JSON_TO);
		} catch (Exception e) {
			MyLog.e(LOG_TAG, "Error parsing json file.");
			MyLog.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}

	}
}
