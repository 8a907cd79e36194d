/*
 * Stand-in for com.google.android.gms.maps.model.Polyline of the Google Maps Android API: a line of the plain map
 * of the stand-in GoogleMap, drawn as straight screen segments between its points.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A line through points on the map. Made by GoogleMap.addPolyline; equal only to itself.
 */
public final class Polyline {
	/**
	 * How far beside the drawn line a tap still hits it, in dp.
	 */
	private static final float TAP_TOLERANCE_DP = 8f;

	private final Collection<Polyline> owner;
	private final Runnable onChange;
	private final List<LatLng> points;
	private final float width;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean clickable;
	private Object tag;

	/**
	 * @param owner    the map's polylines; remove() takes this polyline out of them
	 * @param onChange run after every change that shows, to redraw the map
	 */
	public Polyline(PolylineOptions options, Collection<Polyline> owner, Runnable onChange) {
		this.owner = owner;
		this.onChange = onChange;
		points = new ArrayList<>(options.points);
		width = options.width;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(options.color);
		paint.setStrokeWidth(width);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		if (options.pattern != null && !options.pattern.isEmpty()) {
			List<Float> intervals = new ArrayList<>();
			for (PatternItem item : options.pattern) {
				// A round-capped stroke of nearly no length is a dot as wide as the line; a gap also
				// leaves room for the caps.
				boolean wantDrawn = intervals.size() % 2 == 0;
				if (item.drawn != wantDrawn) {
					intervals.add(0f);
				}
				intervals.add(item.drawn ? Math.max(item.length, 0.1f) : item.length + width);
			}
			if (intervals.size() % 2 != 0) {
				intervals.add(width);
			}
			float[] array = new float[intervals.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = intervals.get(i);
			}
			paint.setPathEffect(new DashPathEffect(array, 0));
		}
	}

	public void remove() {
		owner.remove(this);
		onChange.run();
	}

	public List<LatLng> getPoints() {
		return new ArrayList<>(points);
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	/**
	 * Stand-in only (not a member of the real class): draws the line onto the map's canvas.
	 */
	public void draw(Canvas canvas, Projection projection) {
		canvas.drawPath(path(points, projection), paint);
	}

	/**
	 * @return the screen path through the points, open
	 */
	static Path path(List<LatLng> points, Projection projection) {
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			Point p = projection.toScreenLocation(points.get(i));
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		return path;
	}

	/**
	 * Stand-in only (not a member of the real class): whether a tap at x, y (screen pixels) hits the line.
	 */
	public boolean isHit(Projection projection, float x, float y) {
		float tolerance = width / 2 + TAP_TOLERANCE_DP * Resources.getSystem().getDisplayMetrics().density;
		Point previous = null;
		for (LatLng point : points) {
			Point p = projection.toScreenLocation(point);
			if (previous != null && distanceToSegment(x, y, previous, p) <= tolerance) {
				return true;
			}
			previous = p;
		}
		return points.size() == 1 && distanceToSegment(x, y, previous, previous) <= tolerance;
	}

	private static double distanceToSegment(float x, float y, Point a, Point b) {
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		double lengthSquared = dx * dx + dy * dy;
		double t = lengthSquared == 0 ? 0 : ((x - a.x) * dx + (y - a.y) * dy) / lengthSquared;
		t = Math.max(0, Math.min(1, t));
		return Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy));
	}
}
