/*
 * Builds a map of stations keyed by their integer id from a JSON array stored as a raw Android
 * resource. The resource overload reads the whole stream into bytes, decodes them as UTF-8 and
 * passes the array to the JSONArray overload. That overload builds one Station per element and
 * calls parseRoutes for each element's routes, and parseRoutes in turn builds each route's legs.
 * Every Station is given the listener passed in. Errors are logged rather than thrown, so callers
 * get either null or a map that may hold only some stations.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Context;
import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationFactory {

	private String LOG_TAG = getClass().getSimpleName();

	public StationFactory() {
	};
	
	/**
	 *  That's how we defined the JSON file
	 */
	private static final String JSON_STATIONS = "stations";
	private static final String JSON_NAME = "name";
	private static final String JSON_ID = "id";
	private static final String JSON_VTID = "vtid";
	private static final String JSON_ROUTES = "routes";
	private static final String JSON_TRAM = "tram";
	private static final String JSON_LEGS = "legs";
	private static final String JSON_CHANGE_STATION = "changestations";
	private static final String JSON_LATITUDE = "lat";
	private static final String JSON_LONGITUDE = "lon";
	private static final String JSON_PROXIMITY_DISTANCE = "proximitydistance";
	private static final String JSON_LOCATION_PROVIDER_NAME = "JSON";

	/**
	 * Returns null when the resource cannot be opened or its text is not a JSON array; problems
	 * inside elements are handled by the JSONArray overload, which still returns a map.
	 */
	public HashMap<Integer, Station> parse(Context ctx, int resourceId,
			OnStationListener parent) {
		MyLog.d(LOG_TAG, "parse(Context ctx, int resourceId)");
		JSONArray rawLocationArray;
		HashMap<Integer, Station> map = null;

		try {
			InputStream is = ctx.getResources().openRawResource(resourceId);
			byte[] buffer = streamToBytes(is);
			rawLocationArray = new JSONArray(new String(buffer, "UTF-8"));
			MyLog.d(LOG_TAG, "JSON array loaded from resources.");
			map = parse(rawLocationArray, parent);
		} catch (Exception e) {
			MyLog.e(LOG_TAG, "Could not load json file.");
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Stops at the first element with a missing or mistyped field and returns the stations built
	 * before it; a repeated id replaces the earlier station, since the map is keyed by mId.
	 */
	public HashMap<Integer, Station> parse(JSONArray data, OnStationListener parent) {
		HashMap<Integer, Station> stationList = new HashMap<Integer, Station>();
		int i;

		try {
			for (i = 0; i < data.length(); i++) {
				JSONObject elemLocation = data.getJSONObject(i);
				Station newStation = new Station(parent);

				newStation.mName = elemLocation.getString(JSON_NAME);
				newStation.mId = elemLocation.getInt(JSON_ID);
				newStation.mVtId = elemLocation.getString(JSON_VTID);
				newStation.mRouteSet = parseRoutes(elemLocation.getJSONArray(JSON_ROUTES));

				newStation.mLocation = new Location(JSON_LOCATION_PROVIDER_NAME);
				// Coordinates are read as text and converted with Double.valueOf, so a value that
				// is not a decimal number throws and ends the loop.
				newStation.mLocation.setLatitude(Double.valueOf(elemLocation.getString(JSON_LATITUDE)));
				newStation.mLocation.setLongitude(Double.valueOf(elemLocation.getString(JSON_LONGITUDE)));
				
				newStation.mProximityDistance = elemLocation.getInt(JSON_PROXIMITY_DISTANCE);

				stationList.put(newStation.mId, newStation);
			}

		} catch (Exception e) {
			MyLog.e(LOG_TAG, "Error parsing json file.");
			MyLog.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}

		return stationList;
	}

	/**
	 * Each route is keyed by its name parsed as an integer, so the name "7" gives key 7; a
	 * non-numeric name throws NumberFormatException, which the calling parse catches along with
	 * JSONException.
	 */
	public HashMap<Integer, Route> parseRoutes(JSONArray data) throws JSONException {
		HashMap<Integer, Route> routeSet = new HashMap<Integer, Route>();

		for (int i = 0; i < data.length(); i++) {
			Route route = new Route();
			route.mLegList = new ArrayList<Leg>();

			JSONObject elemRoute = data.getJSONObject(i);
			route.mName = elemRoute.getString(JSON_NAME);
			
			route.setChangeStations(elemRoute.getString(JSON_CHANGE_STATION));
			
			JSONArray temp = elemRoute.getJSONArray(JSON_LEGS);

			for (int p = 0; p < temp.length(); p++) {
				Leg newLeg = new Leg();
				JSONObject elemLeg = temp.getJSONObject(p);
				newLeg.setStations(elemLeg.getString(JSON_STATIONS));
				newLeg.setTrams(elemLeg.getString(JSON_TRAM));
				route.mLegList.add(newLeg);
			}

			routeSet.put(Integer.parseInt(route.mName), route);
		}

		return routeSet;
	}

	/** Convert an input stream to byte array. **/
	private static byte[] streamToBytes(InputStream is) {
		// Copies the stream in 1024-byte chunks until read returns -1; an IOException is swallowed
		// and the bytes gathered so far are returned, so a cut-off file shows up later as a JSON
		// error.
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int len;

		try {
			while ((len = is.read(buffer)) >= 0) {
				os.write(buffer, 0, len);
			}
			is.close();
		} catch (IOException e) {
		}

		return os.toByteArray();
	}
}
