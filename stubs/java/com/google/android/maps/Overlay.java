/*
 * Stand-in for com.google.android.maps.Overlay of the Google Maps v1 add-on, which can't be had
 * here: something drawn over a MapView that may take taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/** Called twice per drawing of the map: first with shadow true, then with shadow false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap was handled, which stops it reaching the overlays below. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
