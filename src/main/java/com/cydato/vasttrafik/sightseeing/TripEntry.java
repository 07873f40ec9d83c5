/*
 * Holds one line-and-direction row of a departure board: minutes to the next and next-next
 * departures as numbers and display text, the end station and the departure track. VtApi's parser
 * fills one shared instance per departure and stores copies, merging later departures of the same
 * line and direction into the next-next slot.
 */
package com.cydato.vasttrafik.sightseeing;

/**
 * Represent a single tram trip. Includes departure times and number, direction
 * and departure point (traffic island).
 */

public class TripEntry {

	// Members
	private final String LOG_TAG = getClass().getSimpleName();
	/**
	 * Set by getNextTrip when mTimeNext is below the minimum travel time, telling the caller to
	 * use the next-next departure.
	 */
	public boolean mUseNextNextTime = false;
	/**
	 * True only after the parser has read a complete departure; its end handler adds or merges an
	 * entry only when this is set.
	 */
	public boolean mFullInfo = false;
	public int mLineNumber;
	public int mTimeNext;
	/**
	 * Minutes as text, prefixed with "ca " when the time is scheduled rather than real-time, e.g.
	 * "ca 4".
	 */
	public String mTimeNextString;
	public int mTimeNextNext;
	/**
	 * Stays null until a second departure of the same line and direction is merged in; getNextTrip
	 * treats null as having no next-next trip.
	 */
	public String mTimeNextNextString;
	public String mEndStation;
	public String mIsland; // Departure point

	public TripEntry() {
	}

	public TripEntry(int a_lineNumber, int a_time, int a_timeNextNext,
			String a_timeNextString, String a_timeNextNextString,
			String a_endStation, String a_island) {
		mLineNumber = a_lineNumber;
		mTimeNext = a_time;
		mTimeNextString = a_timeNextString;
		mTimeNextNext = a_timeNextNext;
		mTimeNextNextString = a_timeNextNextString;
		mEndStation = a_endStation;
		mIsland = a_island;
	}

	/**
	 * Copies only the constructor's fields, so mUseNextNextTime and mFullInfo are false in the
	 * copy.
	 */
	public TripEntry copy() {
		return new TripEntry(mLineNumber, mTimeNext, mTimeNextNext, mTimeNextString,
				mTimeNextNextString, mEndStation, mIsland);
	}

	public void toLog() {
		MyLog.d(LOG_TAG, mLineNumber + " mot " + mEndStation);
		MyLog.d(LOG_TAG, "       Nästa tur: " + mTimeNextString);
		MyLog.d(LOG_TAG, "   Nästnästa tur: " + mTimeNextNextString);
		MyLog.d(LOG_TAG, "       Från läge: " + mIsland);
	}
}
