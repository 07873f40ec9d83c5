// Stand-in for the Google Maps add-on's MapController: moves its MapView's centre and zoom level.
package com.google.android.maps;

public class MapController {
	private static final int TILE_SIZE = 256;
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Jumps at once, whereas the add-on's animateTo pans smoothly.
	 */
	public void animateTo(GeoPoint point) {
		mMapView.setMapCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mMapView.setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel)));
		return mMapView.getZoomLevel();
	}

	/**
	 * Picks the closest zoom at which both spans, in microdegrees, fit the view. At level z the world's
	 * 360 degrees are TILE_SIZE * 2^z pixels wide.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		double latLevel = levelFor(latSpanE6, mMapView.getHeight());
		double lonLevel = levelFor(lonSpanE6, mMapView.getWidth());
		setZoom((int) Math.floor(Math.min(latLevel, lonLevel)));
	}

	private static double levelFor(int spanE6, int pixels) {
		if (spanE6 <= 0) {
			return MAX_ZOOM;
		}
		return Math.log(pixels * 360.0 / (TILE_SIZE * (spanE6 / 1E6))) / Math.log(2);
	}
}
