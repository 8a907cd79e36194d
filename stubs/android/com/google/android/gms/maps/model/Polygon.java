/*
 * Stand-in for com.google.android.gms.maps.model.Polygon of the Google Maps Android API: a filled area of the
 * plain map of the stand-in GoogleMap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A closed area on the map. Made by GoogleMap.addPolygon; equal only to itself.
 */
public final class Polygon {
	private final Collection<Polygon> owner;
	private final Runnable onChange;
	private final List<LatLng> points;
	private final boolean clickable;
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * @param owner    the map's polygons; remove() takes this polygon out of them
	 * @param onChange run after every change that shows, to redraw the map
	 */
	public Polygon(PolygonOptions options, Collection<Polygon> owner, Runnable onChange) {
		this.owner = owner;
		this.onChange = onChange;
		points = new ArrayList<>(options.points);
		// The outline is closed: the first point is repeated at the end unless it is there already.
		if (!points.isEmpty() && !points.get(0).equals(points.get(points.size() - 1))) {
			points.add(points.get(0));
		}
		clickable = options.clickable;
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(options.fillColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(options.strokeColor);
		strokePaint.setStrokeWidth(options.strokeWidth);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void remove() {
		owner.remove(this);
		onChange.run();
	}

	/**
	 * @return the outline, closed: its last point repeats the first
	 */
	public List<LatLng> getPoints() {
		return new ArrayList<>(points);
	}

	public boolean isClickable() {
		return clickable;
	}

	/**
	 * Stand-in only (not a member of the real class): fills and outlines the area on the map's canvas.
	 */
	public void draw(Canvas canvas, Projection projection) {
		Path path = Polyline.path(points, projection);
		path.close();
		canvas.drawPath(path, fillPaint);
		if (strokePaint.getStrokeWidth() > 0) {
			canvas.drawPath(path, strokePaint);
		}
	}

	/**
	 * Stand-in only (not a member of the real class): whether a tap at x, y (screen pixels) falls inside.
	 */
	public boolean isHit(Projection projection, float x, float y) {
		boolean inside = false;
		Point previous = null;
		for (LatLng point : points) {
			Point p = projection.toScreenLocation(point);
			if (previous != null && ((p.y > y) != (previous.y > y))
					&& x < previous.x + (p.x - previous.x) * (y - previous.y) / (p.y - previous.y)) {
				inside = !inside;
			}
			previous = p;
		}
		return inside;
	}
}
