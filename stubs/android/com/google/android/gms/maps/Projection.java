/*
 * Stand-in for com.google.android.gms.maps.Projection of the Google Maps Android API: converts between the
 * earth and the stand-in map's screen pixels with the Web Mercator projection.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The map's projection at one moment: later camera moves do not change it. World coordinates run from 0
 * to 1 west to east (x) and north to south (y); at zoom z the world is 256 * 2^z dp wide.
 */
public final class Projection {
	/**
	 * Web Mercator shows latitudes up to this far from the equator.
	 */
	private static final double MAX_LATITUDE = 85.05112878;

	private final double centerX;
	private final double centerY;
	private final double worldSize;
	private final float anchorX;
	private final float anchorY;
	private final int width;
	private final int height;

	/**
	 * @param worldSize the world's width in pixels
	 * @param anchorX   screen x at which the target is shown
	 * @param anchorY   screen y at which the target is shown
	 */
	Projection(LatLng target, double worldSize, float anchorX, float anchorY, int width, int height) {
		centerX = worldX(target.longitude);
		centerY = worldY(target.latitude);
		this.worldSize = worldSize;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		double dx = worldX(location.longitude) - centerX;
		// The shorter way round the world.
		if (dx > 0.5) {
			dx -= 1;
		} else if (dx < -0.5) {
			dx += 1;
		}
		double dy = worldY(location.latitude) - centerY;
		return new Point((int) Math.round(anchorX + dx * worldSize), (int) Math.round(anchorY + dy * worldSize));
	}

	public LatLng fromScreenLocation(Point point) {
		return fromScreen(point.x, point.y);
	}

	/**
	 * @return the whole view's region; its bounds span every longitude when the view is wider than the world
	 */
	public VisibleRegion getVisibleRegion() {
		LatLng southwest = fromScreen(0, height);
		LatLng northeast = fromScreen(width, 0);
		if (width >= worldSize) {
			southwest = new LatLng(southwest.latitude, -180);
			northeast = new LatLng(northeast.latitude, 180 - 1e-9);
		}
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}

	/**
	 * @return the point that is shown dx, dy pixels away from the target
	 */
	LatLng moveTarget(double dx, double dy) {
		return fromScreen(anchorX + dx, anchorY + dy);
	}

	LatLng fromScreen(double x, double y) {
		double wx = centerX + (x - anchorX) / worldSize;
		double wy = centerY + (y - anchorY) / worldSize;
		return new LatLng(latitude(wy), longitude(wx));
	}

	static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double longitude(double worldX) {
		return worldX * 360 - 180;
	}

	static double latitude(double worldY) {
		double y = Math.max(0, Math.min(1, worldY));
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}
}
