package com.cydato.vasttrafik.sightseeing;

import com.cydato.vasttrafik.sightseeing.announcement.Announcement;

/**
 * Route-following events reach the screen through these callbacks.
 */
public interface OnRouteListener {
	/**
	 * Same values as LegView's SCREEN_ constants, so getScreenSize() can be passed straight to
	 * LegView.setDpi().
	 */
	public static final int SCREEN_LDPI = 1;
	public static final int SCREEN_MDPI = 2;
	public static final int SCREEN_HDPI = 3;
	
	/**
	 * Get what kind of screen resolution it is on. 
	 * @return SCREEN_LDPI | SCREEN_MDPI | SCREEN_HDPI
	 */
	int getScreenSize();
	
	/**
	 * Used to dump whatever the client thinks is useful as debug information.
	 * @param information
	 */
	public void onDebugInformation(String information);
	
	/**
	 * Tells when scrolling has changed. 
	 * @param scrollOffset
	 */
	void onScrollChange(int scrollOffset);
	
	/**
	 * Tells that a leg of the route is now ridden with another tram line.
	 * @param leg index of the leg on the route
	 * @param line the tram's line number
	 */
	void onLegChange(int leg, int line);
	
	/**
	 * Send this event when a point of interest is reached.
	 * @param poi
	 */
	void onPoi(Poi poi);

	/**
	 * Send this event when on lost on the track.
	 */
	void onLost();
	
	/**
	 * Info to display a toast message.
	 * @param text
	 */
	void onToastAnnouncement(String text);

	/**
	 * Info when new announcement has arrived.
	 * @param announcement
	 */
	void onNewAnnouncement(Announcement announcement);
	/**
	 * End of the planned route
	 */
	void atRouteEnd();
	
	
	
}
