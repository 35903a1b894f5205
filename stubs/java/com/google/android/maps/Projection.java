/*
 * Stand-in for com.google.android.maps.Projection of the Google Maps v1 add-on, which can't be had
 * here: converts between screen pixels of a MapView and positions, with the Web Mercator scale of
 * the map tiles (the world is 256 * 2^zoom pixels wide) around the map's center.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private static final double MAX_LATITUDE = 85.05112878;

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public GeoPoint fromPixels(int x, int y) {
		double worldSize = worldSize();
		GeoPoint center = mapView.getMapCenter();
		double worldX = worldX(center, worldSize) + x - mapView.getWidth() / 2.0;
		double worldY = worldY(center, worldSize) + y - mapView.getHeight() / 2.0;
		double longitude = worldX / worldSize * 360.0 - 180.0;
		longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		double mercator = Math.PI * (1 - 2 * worldY / worldSize);
		double latitude = Math.toDegrees(Math.atan(Math.sinh(mercator)));
		latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double worldSize = worldSize();
		GeoPoint center = mapView.getMapCenter();
		double dx = worldX(in, worldSize) - worldX(center, worldSize);
		// the shorter way round the world
		if (dx > worldSize / 2) {
			dx -= worldSize;
		} else if (dx < -worldSize / 2) {
			dx += worldSize;
		}
		double dy = worldY(in, worldSize) - worldY(center, worldSize);
		out.set((int) Math.round(mapView.getWidth() / 2.0 + dx),
				(int) Math.round(mapView.getHeight() / 2.0 + dy));
		return out;
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, mapView.getZoomLevel());
	}

	private static double worldX(GeoPoint p, double worldSize) {
		return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0 * worldSize;
	}

	private static double worldY(GeoPoint p, double worldSize) {
		double latitude = Math.toRadians(Math.max(-MAX_LATITUDE,
				Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1E6)));
		double mercator = Math.log(Math.tan(latitude) + 1 / Math.cos(latitude));
		return (1 - mercator / Math.PI) / 2 * worldSize;
	}
}
