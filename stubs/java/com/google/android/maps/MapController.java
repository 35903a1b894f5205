/*
 * Stand-in for com.google.android.maps.MapController of the Google Maps v1 add-on, which can't be
 * had here. Moves happen at once (no animation); each one is passed to the MapView, which redraws.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	/** Clamps to the levels the map has (1 to 21) and returns the level set. */
	public int setZoom(int zoomLevel) {
		mapView.moveTo(mapView.getMapCenter(), zoomLevel);
		return mapView.getZoomLevel();
	}
}
