/*
 * Holds the tram numbers and station numbers of one leg, each parsed from bracketed,
 * comma-separated text into an int array; both arrays start empty.
 */
package com.cydato.vasttrafik.sightseeing;

public class Leg {
	private String LOG_TAG = this.getClass().getSimpleName();
	
	public int[] mTrams = new int[0];
	int[] mStations = new int[0];
	
	public void setTrams(String in) {
		mTrams = stringToIntArray(in);
	}
	
	public void setStations(String in) {
		mStations = stringToIntArray(in);
	}	
	
	/**
	 * The first and last characters are dropped and the rest is split on commas, so "[3,7]" gives
	 * {3,7}, while "[]" splits into one empty piece and returns {0}.
	 */
	private int[] stringToIntArray(String data) {
		String stripped = data.substring(1, data.length()-1);
		String[] temp = stripped.split(",");
	  
	    int[] retVal = new int[temp.length];
	    if (stripped.length() > 0) {
		    for (int i = 0; i < temp.length; i++) {
		    	retVal[i] = Integer.parseInt(temp[i]);
		    }
	    }
	    return retVal;
	}
}
