/*
 * Part of the stand-in for the Google Maps Android API (no such class in the real library): the plain view that
 * a SupportMapFragment shows. It draws its GoogleMap and hands it taps, drags and pinches.
 */
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a {@link GoogleMap}.
 */
@SuppressLint("ViewConstructor")
final class MapDrawView extends View {
	/**
	 * Draws its GoogleMap and drives it by touch: a drag pans unless a pinch is running, a pinch
	 * zooms about its focus, a tap goes to onTap, and onGestureEnd follows a lift or cancel if the
	 * camera moved.
	 */
	private final GoogleMap map;
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaleGestures;
	/**
	 * Whether the running gesture has moved the camera.
	 */
	private boolean moved;

	MapDrawView(Context context, GoogleMap map) {
		super(context);
		this.map = map;
		scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				MapDrawView.this.map.zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				moved = true;
				return true;
			}
		});
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				MapDrawView.this.map.onTap(e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!scaleGestures.isInProgress()) {
					MapDrawView.this.map.panBy(distanceX, distanceY);
					moved = true;
				}
				return true;
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		map.draw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		map.onSizeChanged(w, h);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		map.setViewAttached(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		map.setViewAttached(false);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleGestures.onTouchEvent(event);
		gestures.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (moved) {
				map.onGestureEnd();
			}
			moved = false;
		}
		return true;
	}
}
