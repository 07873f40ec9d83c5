/*
 * Final-stop announcement: inflates the end layout naming the destination station and queues a
 * high-priority two-part sound, while trip updates from the base polling are ignored.
 */
package com.cydato.vasttrafik.sightseeing.announcement;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cydato.vasttrafik.sightseeing.MyLog;
import com.cydato.vasttrafik.sightseeing.R;
import com.cydato.vasttrafik.sightseeing.SoundEvent;
import com.cydato.vasttrafik.sightseeing.Station;
import com.cydato.vasttrafik.sightseeing.Tram;
import com.cydato.vasttrafik.sightseeing.TripEntry;

import java.util.HashMap;
import java.util.List;

public class EndAnnouncement extends Announcement {
	private String LOG_TAG = getClass().getSimpleName();

	
	public EndAnnouncement(Context context,
			Station fromStation,
			Station toStation,
			int routeId,
			HashMap<Integer, Tram> tramMap) {
		super(context, TYPE_END, fromStation, toStation, routeId, tramMap);
		MyLog.d(LOG_TAG, "Creating Announcement() of type END");

		
	}

	/**
	 * The base still polls trips for the destination every 30 seconds until onDestroy; those
	 * results are dropped here.
	 */
	@Override
	public void onEntryListForStationAsync(Station station, List<TripEntry> entries) {
		// NO-OP
	}
	
	@Override
	protected View createView() {
		// Inflated from the base setView while the super constructor runs, which happens only if
		// getDefaultTram finds a tram for the destination, even though no tram is shown.
		View view = View.inflate(mContext, R.layout.station_end, null);
		
		TextView tv = (TextView)view.findViewById(R.id.station_name);
		tv.setText(mToStation.mName);
		
		return view;
	}

	@Override
	protected SoundEvent createSound() {
		SoundEvent event =new SoundEvent(SoundEvent.PRIO_HIGH);
		event.addSoundResource(R.raw.turen_ar_slut);
		event.addSoundResource(R.raw.nu_ska_du_stiga_av);
		return event;
	}
}
