package com.cydato.vasttrafik.sightseeing;

/**
 * Receives the current Waypoint at the moment the walker is found off track.
 */
public interface OnGuideListener {
	
	/**
	 * Will send events when walker is off the planned track.
	 */
	void onOffTrack(Waypoint currentWaypoint);
}
