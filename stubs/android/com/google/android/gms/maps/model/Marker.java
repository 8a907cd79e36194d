/*
 * Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps Android API: a marker of the plain
 * map of the stand-in GoogleMap, which draws its icon bitmap (or a plain red dot without an icon).
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.Projection;

import java.util.Collection;

/**
 * An icon on the map at a position. Made by GoogleMap.addMarker; equal only to itself.
 */
public final class Marker {
	/**
	 * Size of the dot drawn for a marker without an icon, in dp.
	 */
	private static final float DEFAULT_ICON_DP = 20f;

	private final Collection<Marker> owner;
	private final Runnable onChange;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private LatLng position;
	private final String title;
	private BitmapDescriptor icon;
	private final float anchorU;
	private final float anchorV;
	private final float zIndex;
	private float alpha = 1f;
	private Object tag;

	/**
	 * @param owner    the map's markers; remove() takes this marker out of them
	 * @param onChange run after every change that shows, to redraw the map
	 */
	public Marker(MarkerOptions options, Collection<Marker> owner, Runnable onChange) {
		this.owner = owner;
		this.onChange = onChange;
		position = options.position;
		title = options.title;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
		zIndex = options.zIndex;
	}

	public void remove() {
		owner.remove(this);
		onChange.run();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		onChange.run();
	}

	public String getTitle() {
		return title;
	}

	/**
	 * @return true while the marker is on the map
	 */
	public boolean isVisible() {
		return owner.contains(this);
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		onChange.run();
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
		onChange.run();
	}

	public float getZIndex() {
		return zIndex;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	/**
	 * Stand-in only (not a member of the real class): the screen rectangle that the icon covers.
	 */
	public RectF getScreenBounds(Projection projection) {
		Point p = projection.toScreenLocation(position);
		float w;
		float h;
		if (icon != null && icon.bitmap != null) {
			w = icon.bitmap.getWidth();
			h = icon.bitmap.getHeight();
		} else {
			w = h = DEFAULT_ICON_DP * Resources.getSystem().getDisplayMetrics().density;
		}
		float left = p.x - anchorU * w;
		float top = p.y - anchorV * h;
		return new RectF(left, top, left + w, top + h);
	}

	/**
	 * Stand-in only (not a member of the real class): draws the marker onto the map's canvas.
	 */
	public void draw(Canvas canvas, Projection projection) {
		RectF bounds = getScreenBounds(projection);
		paint.setAlpha(Math.round(alpha * 255));
		if (icon != null && icon.bitmap != null) {
			canvas.drawBitmap(icon.bitmap, bounds.left, bounds.top, paint);
		} else {
			paint.setColor(Color.RED);
			paint.setAlpha(Math.round(alpha * 255));
			canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, paint);
		}
	}
}
