// Stand-in for the Google Maps add-on's MapView, which no registry serves: a view that inflates from a
// layout and keeps its centre, zoom level and overlays. It is no renderer: no tiles are drawn.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoomLevel = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	/**
	 * Does nothing, whereas the add-on's would show or hide zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * Does nothing, whereas the add-on's switches to satellite tiles.
	 */
	public void setSatellite(boolean on) {
	}

	void setMapCenter(GeoPoint center) {
		mCenter = center;
		invalidate();
	}

	void setZoom(int zoomLevel) {
		mZoomLevel = zoomLevel;
		invalidate();
	}
}
