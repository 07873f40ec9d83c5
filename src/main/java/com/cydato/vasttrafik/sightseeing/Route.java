/*
 * Holds a named route as a list of legs plus the ids of its change stations, and picks out the
 * trams that serve a given leg.
 */
package com.cydato.vasttrafik.sightseeing;

import java.util.HashMap;
import java.util.List;

public class Route {
	public String			mName;
	public int[]			mChangeStationList;
	public List<Leg>		mLegList;

	public void setChangeStations(String data) {
		mChangeStationList = stringToIntArray(data);
	}

	private int[] stringToIntArray(String data) {
		// The first and last characters are dropped whatever they are, e.g. "['12', '7']" gives
		// [12, 7]. "[]" yields one empty token, and parseInt then throws NumberFormatException.
		String[] temp = data.substring(1, data.length() - 1).split(",");
		int[] retVal = new int[temp.length];
		for (int i = 0; i < temp.length; i++) {
			String value = temp[i].replace("'", "");
			value = value.trim();
			retVal[i] = Integer.parseInt(value);
		}
		return retVal;
	}

	public HashMap<Integer, Tram> getTrams(int legIndex, HashMap<Integer, Tram> allTrams) {
		HashMap<Integer, Tram> retMap = new HashMap<Integer, Tram>();
		Leg leg = mLegList.get(legIndex);
		// Tram ids missing from allTrams are skipped. A legIndex outside mLegList throws.
		for (int key : leg.mTrams) {
			Tram tram = allTrams.get(key);
			if (tram != null)
				retMap.put(key, tram);
		}
		return retMap;
	}
}
