/*
 * Represents a point of interest read from one JSON object: its name, coordinates, the station
 * before and the station after it, route numbers, and sound and image file names. It calls
 * atPointOfInterest on its listener once, on whichever comes first: a location update within 30
 * meters or a scroll offset reaching mOffset. setOnStationListener rearms it. The resource lookups
 * turn the stored file names into drawable and raw resource ids.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Context;
import android.location.Location;
import android.widget.ImageView;

import org.json.JSONObject;

public class Poi {
	private String LOG_TAG = this.getClass().getSimpleName();
	
	/**
	 * Parts of a poi imported from JSON file.
	 */
	private static final String JSON_LOCATION_PROVIDER_NAME = "JSON";
	private static final int LOCATION_SIZE = 30;
	
	private static final String JSON_NAME = "name";
	private static final String JSON_LATITUDE = "lat";
	private static final String JSON_LONGITUDE = "lon";
	private static final String JSON_FROM = "from";
	private static final String JSON_TO = "to";
	private static final String JSON_ROUTES = "routes";
	private static final String JSON_SOUND_NAME = "filename";
	private static final String JSON_IMAGE_NAME = "imagename";

	public Location mLocation;		// Longitude and latitude
	public String mName = "";		// Poi name
	public float mDistance;			// Distance to the poi from the last known location
	public boolean mHasPassed = false;
	public int mOffset;
	public int mFromStation;		// There's one station before poi and one after
	public int mToStation;
	public int[] mRoutes;
	public ImageView mView;
	private String mSoundName;
	private String mImageName;
	public OnStationListener mParent;

	
	/**
	 * Default constructor
	 */
	public Poi(OnStationListener parent) {
		mParent = parent;
	}
	
	/**
	 * Constructor to parse data retrieved in JSON file.
	 * @param data
	 */
	public Poi(OnStationListener parent, JSONObject data) {
		mParent = parent;
		
		// A missing key or a bad number is caught and logged, and the remaining fields keep their
		// defaults; mLocation stays null if the name key is missing.
		try {
			mName = data.getString(JSON_NAME);

			mLocation = new Location(JSON_LOCATION_PROVIDER_NAME);
			// Coordinates are read as strings and then parsed, so both quoted and plain JSON
			// numbers work.
			mLocation.setLatitude(Double.valueOf(data.getString(JSON_LATITUDE)));
			mLocation.setLongitude(Double.valueOf(data.getString(JSON_LONGITUDE)));

			mFromStation = data.getInt(JSON_FROM);
			mToStation = data.getInt(JSON_TO);

			mSoundName = data.getString(JSON_SOUND_NAME);
			mImageName = data.getString(JSON_IMAGE_NAME);

			setRoutes(data.getString(JSON_ROUTES));
		} catch (Exception e) {
			MyLog.e(LOG_TAG, "Error parsing json file.");
			MyLog.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Notifies this poi of where we are.
	 * 
	 * @param location
	 */
	public void onLocationChanged(Location location) {
		if (!mHasPassed) {
			// The distance is refreshed only until the poi is passed; after that, mDistance holds
			// the last reading.
			mDistance = mLocation.distanceTo(location);
	
			// The check is strictly under 30 m: 29.9 m triggers it and 30.0 m does not.
			if (LOCATION_SIZE > mDistance) {
				mHasPassed = true;
				MyLog.d(LOG_TAG, "At poi " + mName + " through location.");
				if (null != mParent) {
					mParent.atPointOfInterest(this);
				}
			}
		}
	}

	/**
	 * Notifies this poi of offset that indicates how far we've come on this route.
	 * 
	 * @param scrollOffset
	 */
	public void onScrollChanged(int scrollOffset) {
		// The comparison is inclusive. With mOffset left at 0, any non-negative scroll offset
		// fires at once.
		if (!mHasPassed && (scrollOffset >= mOffset)) {
			mHasPassed = true;
			MyLog.d(LOG_TAG, "At poi " + mName + " through offset.");
			if (null != mParent) {
				mParent.atPointOfInterest(this);
			}
		}
	}
	
	public void setRoutes(String in) {
		mRoutes = stringToIntArray(in);
	}
	
	/**
	 * "[4,9]" gives {4,9}. "[]" leaves one empty piece, which parseInt rejects, so the JSON
	 * constructor's catch logs it and mRoutes stays null.
	 */
	private int[] stringToIntArray(String data) {
		String stripped = data.substring(1, data.length()-1);
		String[] temp = stripped.split(",");
	  
	    int[] retVal = new int[temp.length];
	    for (int i = 0; i < temp.length; i++) {
	    	retVal[i] = Integer.parseInt(temp[i]);
	    }
	    return retVal;
	}
	
	/**
	 * Call the resource fetcher with the image name
	 * @param in
	 * @return
	 */
	public int getImageResourceId(Context in) {
		MyLog.d(LOG_TAG, "getImageResourceId()");
		int retVal = -1;
		try {
			// replaceAll takes a regex, so the dot matches any character. getIdentifier gives 0
			// when no drawable has the name, and -1 comes only from a caught exception, such as a
			// null mImageName.
			String imagename = mImageName.replaceAll(".jpg", "");
			MyLog.d(LOG_TAG, "   Image name:"+imagename);
			retVal = in.getResources().getIdentifier(imagename, "drawable", in.getPackageName());
		}
		catch(Exception e) {
			MyLog.e(LOG_TAG, e.toString());
		}
		MyLog.d(LOG_TAG, "   Resource ID:"+retVal);
		return retVal;
	}
	
	public int getSoundResourceId(Context in) {
		MyLog.d(LOG_TAG, "getSoundResourceId()");
		int retVal = -1;
		try {
			// Uses the same stripping as the image lookup, here against raw resources.
			String soundname = mSoundName.replaceAll(".mp3", "");
			MyLog.d(LOG_TAG, "   Sound name:"+soundname);
			retVal = in.getResources().getIdentifier(soundname, "raw", in.getPackageName());
		}
		catch(Exception e) {
			MyLog.e(LOG_TAG, e.toString());
		}
		MyLog.d(LOG_TAG, "   Resource ID:"+retVal);
		return retVal;
	}

	/**
	 * Clears mHasPassed so the poi can fire again for the new listener.
	 */
	public void setOnStationListener(OnStationListener poi) {
		mHasPassed = false;
		mParent = poi;
	}
}
