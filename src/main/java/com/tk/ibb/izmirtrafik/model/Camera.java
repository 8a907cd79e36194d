/*
 * Holds one traffic camera read from JSON and offers it to the map clustering library. getPosition
 * builds a new LatLng from the stored coordinates on each call, and the name doubles as the title.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.maps.android.clustering.ClusterItem;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

/**
 * A traffic camera with the address of its MJPEG stream.
 */
public class Camera implements ClusterItem {
	private String name;
	private String streamUrl;
	private double lat;
	private double lng;

	public Camera(JsonObject json) {
		this.name = JsonUtils.optStringNotNull(json, "name");
		this.streamUrl = JsonUtils.optStringNotNull(json, "streamUrl");
		this.lat = JsonUtils.optDoubleNotNull(json, "lat");
		this.lng = JsonUtils.optDoubleNotNull(json, "lng");
	}

	public String getName() {
		return name;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	@Override
	public LatLng getPosition() {
		return new LatLng(lat, lng);
	}

	@Override
	public String getTitle() {
		return name;
	}

	/**
	 * Returns no snippet, so clustering gets only the title for this camera.
	 */
	@Override
	public String getSnippet() {
		return null;
	}
}
