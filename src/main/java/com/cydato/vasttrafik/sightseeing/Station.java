/*
 * Represents one stop on a route and tracks the user's arrival and departure from location
 * updates. It uses a three-state machine (not reached, at station, passed) and notifies an
 * OnStationListener on each change of state. It also holds the routes through the station, keyed
 * by route id, for looking up their legs.
 */
package com.cydato.vasttrafik.sightseeing;

import android.location.Location;

import java.util.HashMap;
import java.util.List;

public class Station {

	/**
	 * Default arrival radius in meters, the unit Location.distanceTo returns.
	 */
	private static final int						LOCATION_SIZE		= 60;
	/**
	 * Extra meters beyond the arrival radius before a departure is reported, so position jitter at
	 * the boundary does not repeat arrival and departure.
	 */
	private static final int						LOCATION_HYSTERESIS	= 20;

	public static final int							STATE_NOT_REACHED	= 1;
	public static final int							STATE_AT_STATION	= 2;
	public static final int							STATE_PASSED		= 3;

	public int										mId;
	public int										mProximityDistance	= LOCATION_SIZE;
	public String									mVtId;
	public String									mName;
	public float									mDistance			= 0;
	public boolean									mTransit			= false;
	public boolean									mEndStation			= false;

	public OnStationListener						mParent				= null;
	private String									LOG_TAG				= getClass().getSimpleName();

	public HashMap<Integer, Route>					mRouteSet;
	public Location									mLocation;

	private int										mState				= STATE_NOT_REACHED;

	public int					mOffset	= 0;

	public Station(OnStationListener parent) {
		mParent = parent;
	}

	public void setState(int state) {
		mState = state;
	}

	public int getState() {
		return mState;
	}

	public void onLocationChanged(Location location) {
		switch (mState) {
			case STATE_NOT_REACHED :
				// Not yet reached station...
				mDistance = mLocation.distanceTo(location);
				// Example with the defaults: a reading of 59 m arrives. Departure then needs more
				// than 80 m, so readings between 60 and 80 m keep STATE_AT_STATION. The listener
				// is called before mState changes, so getState still returns the old state inside
				// the callback.
				if (mProximityDistance > mDistance) {
					// We have arrived at the station.
					MyLog.d(LOG_TAG, "Arriving at station " + mName);
					if (mParent != null) {
						mParent.arrivingAtStation(this);
					}
					mState = STATE_AT_STATION;
				}
				break;

			case STATE_AT_STATION :
				// Currently at station...
				mDistance = mLocation.distanceTo(location);
				if (mProximityDistance + LOCATION_HYSTERESIS < mDistance) {
					// We are departing from the station.
					MyLog.d(LOG_TAG, "Departing station " + mName);
					if (mParent != null) {
						mParent.departingStation(this);
					}
					mState = STATE_PASSED;
				}
				break;

			// Final state. Only setState or setOnStationListener move it back, and mDistance is no
			// longer updated.
			case STATE_PASSED :
				// Already passed this station...
				break;

			default :
				MyLog.e(LOG_TAG, "Unknown state!");
				break;
		}
	}

	@Override
	public Station clone() {
		Station station = new Station(mParent);
		station.mDistance = mDistance;
		station.mId = mId;
		station.mVtId = mVtId;
		// The Location is copied into a new object, but the mRouteSet map is shared with the
		// original. mTransit and mEndStation are not copied, so the clone has them false.
		station.mLocation = new Location(mLocation.getProvider());
		station.mLocation.setLatitude(mLocation.getLatitude());
		station.mLocation.setLongitude(mLocation.getLongitude());
		station.mName = mName;
		station.mRouteSet = mRouteSet;
		station.mOffset = mOffset;
		station.mProximityDistance = mProximityDistance;
		station.mState = mState;
		return station;
	}

	public void setOnStationListener(OnStationListener parent) {
		// Resetting the state makes a station given a new listener detect arrival again.
		mState = STATE_NOT_REACHED;
		mParent = parent;
	}

	public List<Leg> getLegList(int id) {
		Route route;
		List<Leg> retVal = null;

		// Returns null when the id is not in mRouteSet. mRouteSet itself must be non-null.
		route = mRouteSet.get(id);
		if (route != null) {
			retVal = route.mLegList;
		} else {
			MyLog.e(LOG_TAG, "Could not find route!");
		}
		return retVal;
	}
}
