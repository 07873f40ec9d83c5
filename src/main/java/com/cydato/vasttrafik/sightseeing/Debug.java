/*
 * Holds debug-menu state and a simulated track. setList fills a list of locations interpolated
 * between two points, and getNextLocation hands them out in order. getPositionOfNearestPoi returns
 * a new location with the closest POI's latitude and longitude. The track, its index and the menu
 * fields are static, so every instance shares them.
 */
package com.cydato.vasttrafik.sightseeing;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug class used to provide debugging functionality for debug menu
 */
public class Debug {
    public static final int DEBUG_STATE_RELEASE = 0;
    public static final int DEBUG_STATE_BETA = 1;
    public static final int DEBUG_STATE_DEVELOP = 2;
    /**
     * Static and writable; starts at the release level.
     */
    public static int DEBUG_STATE = DEBUG_STATE_RELEASE;

    private String LOG_TAG = getClass().getSimpleName();
    private static List<Location> mLocationList = new ArrayList<Location>();
    private static final int NO_OF_POINTS = 30;
    private static int mIndex = 0;
    public static String mFirstStation = "";
    public static String mLastStation = "";
    public static String mRouteId = "";
    public static int mNoOfStations = 0;
    public static int mTime = 0;
    public static String mUuid = "";
    public static final String VERSION = "1.2 RC 1";

    /**
     * Resets the menu fields only; the simulated track and its index keep their values.
     */
    public void clear() {
        mFirstStation = "";
        mLastStation = "";
        mRouteId = "";
        mNoOfStations = 0;
        mTime = 0;
        mUuid = "";
    }

    /**
     * Builds NO_OF_POINTS + 1 = 31 points in equal latitude and longitude steps, both ends
     * included, and rewinds the index. Example: latitude 57.0 to 57.3 moves 0.01 per point.
     */
    public void setList(Location from, Location to) {
        MyLog.e(LOG_TAG, "setList()");
        double diffLat = to.getLatitude() - from.getLatitude();
        double diffLon = to.getLongitude() - from.getLongitude();

        mLocationList.clear();

        for (int i = 0; i <= NO_OF_POINTS; i++) {
            // Create interpolated location
            Location location = new Location("debug");
            location.setLatitude(from.getLatitude() + ((diffLat / NO_OF_POINTS) * i));
            location.setLongitude(from.getLongitude() + ((diffLon / NO_OF_POINTS) * i));

            mLocationList.add(location);
        }

        mIndex = 0;
    }

    /**
     * Returns the 31 points in order, then null until setList runs again.
     */
    public Location getNextLocation() {
        MyLog.e(LOG_TAG, "getNextLocation()");
        if(mIndex <= NO_OF_POINTS) {
            return mLocationList.get(mIndex++);
        }

        return null;
    }


    public Location getPositionOfNearestPoi(Location myLocation,
                                                 List<Poi> poiList) {

        Location location = new Location("debug");
        Poi nearestPoi = findNearestPoi(myLocation, poiList);

        location.setLatitude(nearestPoi.mLocation.getLatitude());
        location.setLongitude(nearestPoi.mLocation.getLongitude());
        return location;
    }

    /**
     * Linear scan keeping the smallest distance seen; a tie keeps the earlier POI. An empty list
     * returns null, so getPositionOfNearestPoi needs a non-empty list.
     */
    private Poi findNearestPoi(Location myLocation,
                                    List<Poi> poiList) {
        Poi nearestPoi = null;

        float currentDistance;
        float nearest = Integer.MAX_VALUE;
        // Search through points of interest and find the closest
        for (Poi poi : poiList) {
            currentDistance = poi.mLocation.distanceTo(myLocation);



            if (nearest > currentDistance) {
                // Yes - closest so far - keep it
                nearestPoi = poi;
                nearest = currentDistance;
            }
        }
        return nearestPoi;
    }
}
