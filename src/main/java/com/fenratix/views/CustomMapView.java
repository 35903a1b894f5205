package com.fenratix.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * A MapView that tells its OnPanAndZoomListener when the map was panned or zoomed.
 */
public class CustomMapView extends MapView {

	private OnPanAndZoomListener panListener;
	private GeoPoint lastCenter;
	private int lastZoomLevel;
	private boolean touching;

	public CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		lastCenter = getMapCenter();
		lastZoomLevel = getZoomLevel();
	}

	public void setOnPanListener(OnPanAndZoomListener listener) {
		panListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			touching = true;
		}
		boolean result = super.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touching = false;
			// a drag has ended: report it once, if it moved the map
			if (!getMapCenter().equals(lastCenter)) {
				lastCenter = getMapCenter();
				if (panListener != null) {
					panListener.onPan(true);
				}
			}
		}
		return result;
	}

	/**
	 * Runs after every move of the map; moves made while the finger is down are reported when it
	 * lifts.
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();
		if (getZoomLevel() != lastZoomLevel) {
			lastZoomLevel = getZoomLevel();
			if (panListener != null) {
				panListener.onZoom();
			}
		}
		if (!touching && !getMapCenter().equals(lastCenter)) {
			lastCenter = getMapCenter();
			if (panListener != null) {
				panListener.onPan(false);
			}
		}
	}

	public static Location toLocation(GeoPoint point) {
		Location location = new Location("");
		location.setLatitude(point.getLatitudeE6() / 1E6);
		location.setLongitude(point.getLongitudeE6() / 1E6);
		return location;
	}

	/**
	 * The distance in metres from the center of the map to its top left corner.
	 */
	public static float radius(MapView mapView) {
		GeoPoint center = mapView.getMapCenter();
		GeoPoint corner = mapView.getProjection().fromPixels(0, 0);
		float[] results = new float[1];
		Location.distanceBetween(center.getLatitudeE6() / 1E6, center.getLongitudeE6() / 1E6,
				corner.getLatitudeE6() / 1E6, corner.getLongitudeE6() / 1E6, results);
		return results[0];
	}
}
