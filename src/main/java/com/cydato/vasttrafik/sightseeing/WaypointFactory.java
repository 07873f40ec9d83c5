package com.cydato.vasttrafik.sightseeing;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaypointFactory {
	private String LOG_TAG = getClass().getSimpleName();
	
	
	/**
	 * Builds one Waypoint per element of a JSON array in a raw resource. Any failure is logged and
	 * the waypoints parsed so far are returned, so the result is never null and may be empty.
	 */
	public List<Waypoint> parse(Context ctx, int resourceId) {
		MyLog.d(LOG_TAG, "parse(Context ctx, int resourceId)");

		List<Waypoint> waypointList = new ArrayList<Waypoint>();

		try {

			InputStream is = ctx.getResources().openRawResource(resourceId);

			/*
			 * We have the JSON file. Now read the input stream into a string
			 * variable.
			 */
			JSONArray rawLocationArray = new JSONArray(new String(
					streamToBytes(is), "UTF-8"));

			 
			MyLog.d(LOG_TAG, "JSON array loaded from resources.");

			/* Start extracting the elements from the array. */
			for (int i = 0; i < rawLocationArray.length(); i++) {
				JSONObject elemLocation = rawLocationArray.getJSONObject(i);
				Waypoint newWaypoint = new Waypoint(elemLocation);
				waypointList.add(newWaypoint);
			}
		} catch (Exception e) {
			MyLog.e(LOG_TAG, "Could not load json file.");
			e.printStackTrace();
		}
		return waypointList;
	}

	/* Convert input stream to bytes, which is to be decoded to string. */
	private static byte[] streamToBytes(InputStream is) {

		// 1024 is only the starting capacity; the output stream grows as needed.
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);

		byte[] buffer = new byte[1024];

		try {
			int len;

			// Loops until read returns -1 at end of stream. An IOException ends the loop and keeps
			// the bytes read so far.
			while ((len = is.read(buffer)) >= 0) {
				os.write(buffer, 0, len);
			}
			is.close();
		} catch (IOException e) {
			/*
			 * Shouldn't happen; return what we have.
			 */
		}

		return os.toByteArray();

	}
	

	
}
