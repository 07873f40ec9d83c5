// Stand-in for the Google Maps add-on's OverlayItem: a point with a title.
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint mPoint;
	private final String mTitle;

	/**
	 * Drops the snippet, which the add-on keeps.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}
}
