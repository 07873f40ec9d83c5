/*
 * Checks location fixes against a route's ordered waypoints and tells its OnGuideListener when the
 * nearest one is farther than OFF_TRACK_DISTANCE. findCloseWaypoint tries the remembered waypoint,
 * then the one after it (wrapping to the start), and only then scans the whole list. Only that
 * full scan moves mNearestWpIndex. current, next and all count how often each step answered, and
 * are only logged.
 */
package com.cydato.vasttrafik.sightseeing;

import android.content.Context;
import android.location.Location;

import java.util.List;

public class Guide {

    private final String LOG_TAG = this.getClass().getSimpleName();
    private OnGuideListener mCallback;
    private List<Waypoint> mWpList;
    private Waypoint mNearestWp;
    private int mNearestWpIndex = 0;
    int current = 0;
    int next = 0;
    int all = 0;


    public Guide(Context context, List<Waypoint> wpList,
            OnGuideListener callback) {
        mCallback = callback;
        mWpList = wpList;

    }



    /**
     * The two fast steps only answer within 100 m, so an off-track report needs a full scan whose
     * closest waypoint is still beyond that. A distance of exactly 100 m is neither accepted by
     * the fast steps nor reported. The list must not be empty, since the element at
     * mNearestWpIndex, initially 0, is read first.
     */
    public void onLocationChange(Location location) {

        mNearestWp = findCloseWaypoint(location, mWpList);

        if (Guide.OFF_TRACK_DISTANCE < mNearestWp.mLocation.distanceTo(location) && mCallback != null) {
            mCallback.onOffTrack(mNearestWp);
        }

    }

    static final int OFF_TRACK_DISTANCE = 100;

    private Waypoint findCloseWaypoint(Location myLocation, List<Waypoint> wpList) {
        MyLog.d(LOG_TAG, "findCloseWaypoint()");


        Waypoint nearestWp = null;
        float currentDistance;
        float nearest = Integer.MAX_VALUE;

        // Check same
        if (Guide.OFF_TRACK_DISTANCE > wpList.get(mNearestWpIndex).mLocation.distanceTo(myLocation)) {
            MyLog.d(LOG_TAG, "   the same wp");
            current++;
            nearestWp = wpList.get(mNearestWpIndex);
        }


        // Check next
        if (nearestWp == null) {
            // Increment and loop index
            int index = mNearestWpIndex + 1;
            if (index == wpList.size()) {
                index = 0;
            }

            // Close enough - keep it
            if (Guide.OFF_TRACK_DISTANCE > wpList.get(index).mLocation.distanceTo(myLocation)) {
                MyLog.d(LOG_TAG, "   next wp in list");
                next++;
                nearestWp = wpList.get(index);
            }
        }

        // Do a full search
        if (nearestWp == null) {
            MyLog.d(LOG_TAG, "   full search");
            all++;
            // Search through waypoints on route and find the closest
            for (int i = 0 ; i < wpList.size() ; i++) {
                // Get distance
                currentDistance = wpList.get(i).mLocation.distanceTo(myLocation);

                // Yes - closest so far - keep it
                if (nearest > currentDistance) {
                    nearestWp = wpList.get(i);
                    mNearestWpIndex = i;
                    nearest = currentDistance;
                }
            }
        }

        MyLog.d(LOG_TAG, "   statistics " + current + " " + next + " " + all);
        return nearestWp;
    }

}
