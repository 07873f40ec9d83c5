/*
 * Loads reseller names and coordinates from a raw JSON resource into a map keyed by reseller name.
 * parse(Context, int) reads the whole resource through streamToBytes, decodes it as UTF-8, builds
 * a JSONArray and passes it to parse(JSONArray), which turns each object into a Reseller with its
 * own Location.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Context;
import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResellerFactory {
	/**
	 * Provider string given to each Location built here, marking the coordinates as coming from
	 * the JSON data.
	 */
	private static final String JSON_LOCATION_PROVIDER_NAME = "JSON";
	private static final String JSON_LATITUDE = "lat";
	private static final String JSON_LONGITUDE = "long";
	private static final String JSON_NAME = "name";

	private String LOG_TAG = getClass().getSimpleName();

	public HashMap<String, Reseller> parse(Context ctx, int resourceId) {
		MyLog.d(LOG_TAG, "parse(Context ctx, int resourceId)");
		HashMap<String, Reseller> map = null;
		try {
			InputStream is = ctx.getResources().openRawResource(resourceId);
			JSONArray rawLocationArray = new JSONArray(new String(streamToBytes(is), "UTF-8"));
			MyLog.d(LOG_TAG, "JSON array loaded from resources.");
			// The map is assigned only here, so this method returns null if opening, reading or
			// JSON parsing throws.
			map = parse(rawLocationArray);
		} catch (Exception e) {
			MyLog.e(LOG_TAG, "Could not load json file.");
			e.printStackTrace();
		}
		return map;
	}

	public HashMap<String, Reseller> parse(JSONArray data) {
		JSONObject elemLocation;
		Reseller newReseller;
		HashMap<String, Reseller> resellerList = new HashMap<String, Reseller>();

		try {
			// Each element needs "name", "lat" and "long". A missing key or a non-numeric
			// coordinate throws and ends the loop, so the returned map keeps only the resellers
			// parsed before the bad element. A repeated name replaces the earlier entry.
			for (int i = 0; i < data.length(); i++) {
				elemLocation = data.getJSONObject(i);

				newReseller = new Reseller();

				newReseller.mName = elemLocation.getString(JSON_NAME);

				newReseller.mLocation = new Location(JSON_LOCATION_PROVIDER_NAME);
				newReseller.mLocation.setLatitude(Double.valueOf(elemLocation.getString(JSON_LATITUDE)));
				newReseller.mLocation.setLongitude(Double.valueOf(elemLocation.getString(JSON_LONGITUDE)));

				resellerList.put(newReseller.mName, newReseller);
			}
		} catch (Exception e) {
			MyLog.e(LOG_TAG, "Error parsing json file.");
			MyLog.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}

		return resellerList;
	}

	private static byte[] streamToBytes(InputStream is) {
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int len;
		try {
			// read returns -1 at end of stream. An IOException returns the bytes read so far, and
			// the stream is closed only when reading ends normally.
			while ((len = is.read(buffer)) >= 0) {
				os.write(buffer, 0, len);
			}
			is.close();
		} catch (IOException e) {
			// Error reading from InputStream
		}
		return os.toByteArray();
	}
}
