/*
 * Loads the trams of interest from a JSON array in a raw resource into a map keyed by line number.
 * The resource overload reads the stream into bytes, decodes them as UTF-8 and passes the array to
 * the JSONArray overload, which makes one Tram per element from its number and destination.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TramFactory {

	private String LOG_TAG = getClass().getSimpleName();

	/**
	 *  That's how we defined the JSON file
	 */
	private static final String JSON_NUMBER = "number";
	private static final String JSON_DESTINATION = "destination";

	/**
	 * Returns null when the resource cannot be read or is not a JSON array.
	 */
	public HashMap<Integer, Tram> parse(Context ctx, int resourceId) {
		MyLog.d(LOG_TAG, "parse(Context ctx, int resourceId)");
		JSONArray rawLocationArray;
		HashMap<Integer, Tram> map = null;

		try {
			InputStream is = ctx.getResources().openRawResource(resourceId);
			byte[] buffer = streamToBytes(is);
			rawLocationArray = new JSONArray(new String(buffer, "UTF-8"));
			MyLog.d(LOG_TAG, "JSON array loaded from resources.");
			map = parse(rawLocationArray);
		} catch (Exception e) {
			MyLog.e(LOG_TAG, "Could not load json file.");
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Stops at the first bad element and returns the trams built so far; because the key is the
	 * line number, a second entry for the same line replaces the first.
	 */
	public HashMap<Integer, Tram> parse(JSONArray data) {
		HashMap<Integer, Tram> tramList = new HashMap<Integer, Tram>();
		int i;

		try {
			for (i = 0; i < data.length(); i++) {
				JSONObject elemLocation = data.getJSONObject(i);
				Tram newTram = new Tram();

				newTram.mLine = Integer.parseInt(elemLocation.getString(JSON_NUMBER));				
				newTram.mDestination = elemLocation.getString(JSON_DESTINATION);

				tramList.put(newTram.mLine, newTram);
			}

		} catch (Exception e) {
			MyLog.e(LOG_TAG, "Error parsing json file.");
			MyLog.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}

		return tramList;
	}

	/** Convert an input stream to byte array. **/
	private static byte[] streamToBytes(InputStream is) {
		// Reads 1024 bytes at a time until end of stream; an IOException is ignored and whatever
		// was read is returned.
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
