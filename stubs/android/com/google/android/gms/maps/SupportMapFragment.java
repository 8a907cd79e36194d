/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of the Google Maps Android API (the real one draws
 * through the Google Play services app, a renderer that this build lacks): an android.support fragment whose view
 * shows the plain stand-in GoogleMap.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that shows a map. Its initial camera may be given in the layout with the attributes
 * cameraTargetLat, cameraTargetLng and cameraZoom (floats); otherwise it looks at 0, 0 at zoom 0.
 */
public class SupportMapFragment extends Fragment {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
	private double initialLatitude;
	private double initialLongitude;
	private float initialZoom;
	private GoogleMap map;

	private final Runnable deliverMap = new Runnable() {
		@Override
		public void run() {
			while (map != null && getView() != null && !pendingCallbacks.isEmpty()) {
				pendingCallbacks.remove(0).onMapReady(map);
			}
		}
	};

	@Override
	public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs, @Nullable Bundle savedInstanceState) {
		super.onInflate(context, attrs, savedInstanceState);
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			String name = attrs.getAttributeName(i);
			if ("cameraTargetLat".equals(name)) {
				initialLatitude = attrs.getAttributeFloatValue(i, 0f);
			} else if ("cameraTargetLng".equals(name)) {
				initialLongitude = attrs.getAttributeFloatValue(i, 0f);
			} else if ("cameraZoom".equals(name)) {
				initialZoom = attrs.getAttributeFloatValue(i, 0f);
			}
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (map == null) {
			map = new GoogleMap(inflater.getContext(), new LatLng(initialLatitude, initialLongitude), initialZoom);
		}
		MapDrawView view = new MapDrawView(inflater.getContext(), map);
		map.setView(view);
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		handler.post(deliverMap);
	}

	@Override
	public void onDestroyView() {
		handler.removeCallbacks(deliverMap);
		if (map != null) {
			map.setView(null);
		}
		super.onDestroyView();
	}

	/**
	 * The callback gets the map on the main thread once the fragment's view exists.
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		pendingCallbacks.add(callback);
		if (getView() != null) {
			handler.post(deliverMap);
		}
	}
}
