package com.cydato.vasttrafik.sightseeing;

import com.cydato.vasttrafik.sightseeing.announcement.Announcement;

/**
 * Both the announcement and the tram it concerns are passed in one call.
 */
public interface OnAnnouncementListener {
	/**
	 * Tells about new tram has entered the next station. 
	 */
	void onTramChange(Announcement announcement, Tram tram);
}
