/*
 * Reads a raw resource holding a JSON array and builds one Poi for each element, all sharing the
 * given listener. A failure while reading or parsing is logged and returns the pois built so far,
 * possibly none, so the result is never null.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoiFactory {
	private String LOG_TAG = this.getClass().getSimpleName();
	
	public List<Poi> parse(Context ctx, int resourceId, OnStationListener parent) {
		MyLog.d(LOG_TAG, "parse(Context ctx, int resourceId)");
		List<Poi> poiList = new ArrayList<Poi>();
		
		try {
			InputStream is = ctx.getResources().openRawResource(resourceId);
			JSONArray rawLocationArray = new JSONArray(new String(streamToBytes(is),
					"UTF-8"));

			MyLog.d(LOG_TAG, "JSON array loaded from resources.");

			for (int i = 0; i < rawLocationArray.length(); i++) {
				JSONObject elemLocation = rawLocationArray.getJSONObject(i);
				Poi newPoi = new Poi(parent, elemLocation);
				poiList.add(newPoi);
			}
			
		} catch (Exception e) {
			MyLog.e(LOG_TAG, "Could not load json file.");
			e.printStackTrace();
		}

		return poiList;
	}
	
	private static byte[] streamToBytes(InputStream is) {
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int len;

		try {
			// read returns -1 at the end of the stream; a read error stops the copy and keeps the
			// bytes read so far.
			while ((len = is.read(buffer)) >= 0) {
				os.write(buffer, 0, len);
			}
			is.close();
		} catch (IOException e) {
		}

		return os.toByteArray();
	}
	
}
