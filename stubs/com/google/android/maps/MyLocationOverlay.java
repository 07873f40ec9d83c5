// Stand-in for the Google Maps add-on's MyLocationOverlay: the rider's position layer; no renderer draws it.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	/**
	 * Always true, with or without an enabled provider.
	 */
	public boolean enableMyLocation() {
		return true;
	}

	public boolean enableCompass() {
		return true;
	}

	public void disableMyLocation() {
	}

	public void disableCompass() {
	}
}
