/*
 * Keeps OverlayItems in a list that ItemizedOverlay reads through size and createItem. Every add
 * or remove calls populate, so the overlay rebuilds its items from the list in list order.
 */
package com.cydato.vasttrafik.sightseeing;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Map pins, each drawn with the marker given to the constructor.
 */
public class StationItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	public StationItemizedOverlay(Drawable defaultMarker) {
		// boundCenterBottom sets the marker's bounds so its bottom centre sits on each item's
		// point.
		super(boundCenterBottom(defaultMarker));
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	public void removeOverlay(OverlayItem overlay) {
		mOverlays.remove(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
}
