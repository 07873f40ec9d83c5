/*
 * Placeholder announcement with nothing to show or say. The two-argument base constructor gives it
 * a bare View and sets no VtApi listener, so no polling results arrive here. setView would find
 * mView already set, so the factory methods below are not reached through it.
 */
package com.cydato.vasttrafik.sightseeing.announcement;

import android.content.Context;
import android.view.View;

import com.cydato.vasttrafik.sightseeing.MyLog;
import com.cydato.vasttrafik.sightseeing.SoundEvent;
import com.cydato.vasttrafik.sightseeing.Station;
import com.cydato.vasttrafik.sightseeing.TripEntry;

import java.util.List;

public class EmptyAnnouncement extends Announcement {
	private String LOG_TAG = getClass().getSimpleName();

	public EmptyAnnouncement(Context context) {
		super(context, TYPE_EMPTY);
		MyLog.d(LOG_TAG, "Creating Announcement() of type EMPTY");
	}


	@Override
	protected View createView() {
		View view = new View(mContext);
		return view;
	}

	@Override
	protected SoundEvent createSound() {
		return null;
	}

	@Override
	public void onEntryListForStationAsync(Station station,
			List<TripEntry> entries) {
		MyLog.d(LOG_TAG, "onEntryListForStationAsync()");
	}
}
