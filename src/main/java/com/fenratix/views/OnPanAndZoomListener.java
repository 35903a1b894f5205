package com.fenratix.views;

/**
 * Told by CustomMapView when its map moves. onMove is true for a pan the user dragged, false for
 * one made by the code.
 */
public interface OnPanAndZoomListener {

	void onPan(boolean onMove);

	void onZoom();
}
