/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps Android API, whose real map is drawn by
 * the Google Play services app, a renderer that this build lacks. This plain map keeps the markers, polylines,
 * polygons, camera target and zoom that it is given, projects them with Web Mercator, draws them on a plain
 * background and turns taps into the listener calls that a real map makes. Its my-location layer follows
 * Android's own LocationManager.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The map of a {@link SupportMapFragment}. Use it on the main thread only.
 */
public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		/**
		 * @return true when the click is handled; false lets the map centre the marker and show its title
		 */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface OnPolygonClickListener {
		void onPolygonClick(Polygon polygon);
	}

	public interface OnPolylineClickListener {
		void onPolylineClick(Polyline polyline);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnMyLocationButtonClickListener {
		/**
		 * @return true when the click is handled; false lets the map move the camera to the location
		 */
		boolean onMyLocationButtonClick();
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	/**
	 * Implemented by android-maps-utils; the stand-in map shows no info window views.
	 */
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	/**
	 * Implemented by android-maps-utils; the stand-in map's markers are not draggable.
	 */
	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	/**
	 * Implemented by android-maps-utils; the stand-in map shows no info window views.
	 */
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private static final float MIN_ZOOM = 0f;
	private static final float MAX_ZOOM = 21f;
	/**
	 * The world's width at zoom 0, in dp.
	 */
	private static final float WORLD_DP = 256f;
	private static final float BUTTON_DP = 40f;
	private static final float BUTTON_MARGIN_DP = 12f;
	private static final int BACKGROUND_COLOR = 0xffebe8e1;
	private static final int MY_LOCATION_COLOR = 0xff4285f4;
	private static final long LOCATION_INTERVAL_MS = 1000;

	private final Context context;
	private final float density;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private final List<Polyline> polylines = new ArrayList<>();
	private final List<Polygon> polygons = new ArrayList<>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private View view;
	private LatLng target;
	private float zoom;
	private float minZoom = MIN_ZOOM;
	private int paddingLeft;
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;
	/**
	 * A bounds move asked for before the view had a size.
	 */
	private CameraUpdate pendingUpdate;
	private boolean loaded;
	private boolean viewAttached;
	private Marker infoWindowMarker;
	private boolean myLocationEnabled;
	private boolean locationUpdatesOn;
	private Location myLocation;

	private OnMapClickListener onMapClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnCameraIdleListener onCameraIdleListener;
	private OnPolygonClickListener onPolygonClickListener;
	private OnPolylineClickListener onPolylineClickListener;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
	private OnMapLoadedCallback onMapLoadedCallback;

	private final Runnable redraw = new Runnable() {
		@Override
		public void run() {
			if (view != null) {
				view.invalidate();
			}
		}
	};

	private final Runnable cameraIdle = new Runnable() {
		@Override
		public void run() {
			if (onCameraIdleListener != null) {
				onCameraIdleListener.onCameraIdle();
			}
		}
	};

	private final Runnable mapLoaded = new Runnable() {
		@Override
		public void run() {
			OnMapLoadedCallback callback = onMapLoadedCallback;
			onMapLoadedCallback = null;
			if (callback != null) {
				callback.onMapLoaded();
			}
		}
	};

	private final android.location.LocationListener myLocationListener = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
			redraw.run();
			if (onMyLocationChangeListener != null) {
				onMyLocationChangeListener.onMyLocationChange(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	GoogleMap(Context context, LatLng target, float zoom) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		density = context.getResources().getDisplayMetrics().density;
		this.target = target;
		this.zoom = clampZoom(zoom);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers, redraw);
		markers.add(marker);
		redraw.run();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines, redraw);
		polylines.add(polyline);
		redraw.run();
		return polyline;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options, polygons, redraw);
		polygons.add(polygon);
		redraw.run();
		return polygon;
	}

	/**
	 * Removes every marker, polyline and polygon.
	 */
	public void clear() {
		markers.clear();
		polylines.clear();
		polygons.clear();
		infoWindowMarker = null;
		redraw.run();
	}

	public void moveCamera(CameraUpdate update) {
		applyCamera(update);
	}

	/**
	 * The stand-in map moves at once.
	 */
	public void animateCamera(CameraUpdate update) {
		applyCamera(update);
	}

	/**
	 * The stand-in map moves at once; the callback hears onFinish afterwards on the main thread.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		applyCamera(update);
		if (callback != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onFinish();
				}
			});
		}
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(target, zoom);
	}

	/**
	 * @return the projection of the camera as it is now
	 */
	public Projection getProjection() {
		int width = getWidth();
		int height = getHeight();
		return new Projection(target, WORLD_DP * density * Math.pow(2, zoom),
				paddingLeft + (width - paddingLeft - paddingRight) / 2f,
				paddingTop + (height - paddingTop - paddingBottom) / 2f, width, height);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * The stand-in map draws every style alike.
	 *
	 * @return true
	 */
	public boolean setMapStyle(MapStyleOptions style) {
		return true;
	}

	public void setMinZoomPreference(float minZoomPreference) {
		minZoom = minZoomPreference;
		float clamped = clampZoom(zoom);
		if (clamped != zoom) {
			zoom = clamped;
			cameraChanged();
		}
	}

	/**
	 * Turns the my-location layer on or off: a dot at the device's location, and the my-location button.
	 *
	 * @throws SecurityException when turning it on without a location permission
	 */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
		}
		myLocationEnabled = enabled;
		updateLocationUpdates();
		redraw.run();
	}

	/**
	 * Keeps pixels free at the view's edges: the camera target is shown at the centre of the rest, bounds are
	 * fitted into it, and the my-location button stays inside it.
	 */
	public void setPadding(int left, int top, int right, int bottom) {
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
		redraw.run();
	}

	/**
	 * The stand-in map has no traffic data to draw.
	 */
	public void setTrafficEnabled(boolean enabled) {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		onCameraIdleListener = listener;
	}

	public void setOnPolygonClickListener(OnPolygonClickListener listener) {
		onPolygonClickListener = listener;
	}

	public void setOnPolylineClickListener(OnPolylineClickListener listener) {
		onPolylineClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		onMyLocationButtonClickListener = listener;
	}

	/**
	 * The callback hears onMapLoaded once, on the main thread, when the map view has its size (at once if it
	 * has it already).
	 */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		onMapLoadedCallback = callback;
		if (loaded) {
			handler.post(mapLoaded);
		}
	}

	void setView(View view) {
		this.view = view;
		setViewAttached(view != null && view.isAttachedToWindow());
	}

	/**
	 * Called by the view when it gets a size: a waiting bounds move is applied, and the first size loads
	 * the map.
	 */
	void onSizeChanged(int width, int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		if (pendingUpdate != null) {
			applyCamera(pendingUpdate);
		}
		if (!loaded) {
			loaded = true;
			handler.post(mapLoaded);
			cameraChanged();
		}
	}

	/**
	 * Called by the view when it is attached to or detached from its window: location updates run only
	 * while it is attached.
	 */
	void setViewAttached(boolean attached) {
		viewAttached = attached;
		updateLocationUpdates();
	}

	private void updateLocationUpdates() {
		boolean wanted = myLocationEnabled && viewAttached;
		if (wanted == locationUpdatesOn) {
			return;
		}
		locationUpdatesOn = wanted;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (!wanted) {
			manager.removeUpdates(myLocationListener);
			return;
		}
		for (String provider : manager.getProviders(true)) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				continue;
			}
			Location last = manager.getLastKnownLocation(provider);
			if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) {
				myLocation = last;
			}
			manager.requestLocationUpdates(provider, LOCATION_INTERVAL_MS, 0, myLocationListener, Looper.getMainLooper());
		}
	}

	void draw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		Projection projection = getProjection();
		for (Polygon polygon : new ArrayList<>(polygons)) {
			polygon.draw(canvas, projection);
		}
		for (Polyline polyline : new ArrayList<>(polylines)) {
			polyline.draw(canvas, projection);
		}
		for (Marker marker : markersByZIndex()) {
			marker.draw(canvas, projection);
		}
		paint.setStyle(Paint.Style.FILL);
		if (myLocationEnabled && myLocation != null) {
			Point p = projection.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
			paint.setColor(Color.WHITE);
			canvas.drawCircle(p.x, p.y, 9 * density, paint);
			paint.setColor(MY_LOCATION_COLOR);
			canvas.drawCircle(p.x, p.y, 7 * density, paint);
		}
		if (infoWindowMarker != null && markers.contains(infoWindowMarker)) {
			drawInfoWindow(canvas, infoWindowMarker, projection);
		}
		if (isMyLocationButtonShown()) {
			RectF button = getMyLocationButton();
			paint.setColor(Color.WHITE);
			canvas.drawRect(button, paint);
			paint.setColor(Color.DKGRAY);
			canvas.drawCircle(button.centerX(), button.centerY(), 6 * density, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * density);
			canvas.drawCircle(button.centerX(), button.centerY(), 11 * density, paint);
			paint.setColor(Color.LTGRAY);
			paint.setStrokeWidth(density);
			canvas.drawRect(button, paint);
		}
	}

	/**
	 * Called by the view for a tap at x, y (view pixels). The first thing hit gets it: the my-location
	 * button, a marker (the top one), a clickable polyline, a clickable polygon, else the map itself.
	 */
	void onTap(float x, float y) {
		if (isMyLocationButtonShown() && getMyLocationButton().contains(x, y)) {
			boolean handled = onMyLocationButtonClickListener != null && onMyLocationButtonClickListener.onMyLocationButtonClick();
			if (!handled && myLocation != null) {
				animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())));
			}
			return;
		}
		Projection projection = getProjection();
		List<Marker> sorted = markersByZIndex();
		for (int i = sorted.size() - 1; i >= 0; i--) {
			Marker marker = sorted.get(i);
			if (marker.getScreenBounds(projection).contains(x, y)) {
				if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
					infoWindowMarker = marker.getTitle() != null ? marker : null;
					animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
				}
				return;
			}
		}
		if (infoWindowMarker != null) {
			infoWindowMarker = null;
			redraw.run();
		}
		for (int i = polylines.size() - 1; i >= 0; i--) {
			Polyline polyline = polylines.get(i);
			if (polyline.isClickable() && onPolylineClickListener != null && polyline.isHit(projection, x, y)) {
				onPolylineClickListener.onPolylineClick(polyline);
				return;
			}
		}
		for (int i = polygons.size() - 1; i >= 0; i--) {
			Polygon polygon = polygons.get(i);
			if (polygon.isClickable() && onPolygonClickListener != null && polygon.isHit(projection, x, y)) {
				onPolygonClickListener.onPolygonClick(polygon);
				return;
			}
		}
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(projection.fromScreen(x, y));
		}
	}

	/**
	 * Called by the view while a finger drags the map by dx, dy pixels (the way the content moves, reversed).
	 */
	void panBy(float dx, float dy) {
		target = getProjection().moveTarget(dx, dy);
		redraw.run();
	}

	/**
	 * Called by the view while two fingers pinch: scales the map by factor, keeping the point under the
	 * focus where it is.
	 */
	void zoomBy(float factor, float focusX, float focusY) {
		LatLng focus = getProjection().fromScreen(focusX, focusY);
		zoom = clampZoom(zoom + (float) (Math.log(factor) / Math.log(2)));
		Projection projection = getProjection();
		Point moved = projection.toScreenLocation(focus);
		target = projection.moveTarget(moved.x - focusX, moved.y - focusY);
		redraw.run();
	}

	/**
	 * Called by the view when a drag or pinch ends.
	 */
	void onGestureEnd() {
		cameraChanged();
	}

	private void applyCamera(CameraUpdate update) {
		if (update.bounds != null) {
			int width = getWidth();
			int height = getHeight();
			if (width <= 0 || height <= 0) {
				pendingUpdate = update;
				return;
			}
			fitBounds(update.bounds, update.padding, width, height);
		} else {
			if (update.target != null) {
				target = update.target;
			}
			if (!Float.isNaN(update.zoom)) {
				zoom = clampZoom(update.zoom);
			}
		}
		pendingUpdate = null;
		cameraChanged();
	}

	private void fitBounds(LatLngBounds bounds, int padding, int width, int height) {
		double west = Projection.worldX(bounds.southwest.longitude);
		double spanX = Projection.worldX(bounds.northeast.longitude) - west;
		if (spanX < 0) {
			spanX += 1;
		}
		double north = Projection.worldY(bounds.northeast.latitude);
		double spanY = Projection.worldY(bounds.southwest.latitude) - north;
		double freeWidth = Math.max(1, width - paddingLeft - paddingRight - 2 * padding);
		double freeHeight = Math.max(1, height - paddingTop - paddingBottom - 2 * padding);
		double worldAtZoom0 = WORLD_DP * density;
		double scale = Math.min(spanX > 0 ? freeWidth / (spanX * worldAtZoom0) : Double.MAX_VALUE,
				spanY > 0 ? freeHeight / (spanY * worldAtZoom0) : Double.MAX_VALUE);
		zoom = clampZoom((float) (Math.log(scale) / Math.log(2)));
		target = new LatLng(Projection.latitude(north + spanY / 2), Projection.longitude(west + spanX / 2));
	}

	/**
	 * Redraws and, once the main thread is free, tells the camera idle listener.
	 */
	private void cameraChanged() {
		redraw.run();
		handler.removeCallbacks(cameraIdle);
		handler.post(cameraIdle);
	}

	private float clampZoom(float value) {
		return Math.max(Math.max(MIN_ZOOM, minZoom), Math.min(MAX_ZOOM, value));
	}

	private int getWidth() {
		return view != null ? view.getWidth() : 0;
	}

	private int getHeight() {
		return view != null ? view.getHeight() : 0;
	}

	/**
	 * @return the markers in drawing order: by z-index, then in the order added
	 */
	private List<Marker> markersByZIndex() {
		List<Marker> sorted = new ArrayList<>(markers);
		Collections.sort(sorted, new Comparator<Marker>() {
			@Override
			public int compare(Marker a, Marker b) {
				return Float.compare(a.getZIndex(), b.getZIndex());
			}
		});
		return sorted;
	}

	private boolean isMyLocationButtonShown() {
		return myLocationEnabled && uiSettings.isMyLocationButtonEnabled();
	}

	private RectF getMyLocationButton() {
		float right = getWidth() - paddingRight - BUTTON_MARGIN_DP * density;
		float top = paddingTop + BUTTON_MARGIN_DP * density;
		return new RectF(right - BUTTON_DP * density, top, right, top + BUTTON_DP * density);
	}

	/**
	 * A white box with the marker's title above the marker.
	 */
	private void drawInfoWindow(Canvas canvas, Marker marker, Projection projection) {
		RectF icon = marker.getScreenBounds(projection);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(14 * density);
		float textWidth = paint.measureText(marker.getTitle());
		float margin = 8 * density;
		RectF box = new RectF(icon.centerX() - textWidth / 2 - margin, icon.top - 4 * density - 2 * margin - paint.getTextSize(),
				icon.centerX() + textWidth / 2 + margin, icon.top - 4 * density);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(box, 4 * density, 4 * density, paint);
		paint.setColor(Color.BLACK);
		canvas.drawText(marker.getTitle(), box.left + margin, box.bottom - margin - paint.descent(), paint);
	}
}
