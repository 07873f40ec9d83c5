package com.cydato.vasttrafik.sightseeing;

/**
 * Poi calls atPointOfInterest() at most once until its listener is set again.
 */
public interface OnStationListener {

	/**
	 * A listener to inform walker and associates that a point of interest has been reached.
	 */
	void atPointOfInterest(Poi poi);

	/**
	 * Reports that a station is being approached.
	 */
	void arrivingAtStation(Station station);
	
	/**
	 * A listener to inform walker and associates that a station is being left.
	 */
	public void departingStation(Station station);
	
}
