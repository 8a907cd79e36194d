package com.tk.ibb.izmirtrafik.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.maps.android.clustering.ClusterItem;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

/**
 * One pharmacy with its current state.
 */
public class Pharmacy implements ClusterItem {
	private String name;
	/**
	 * "Opened", "Closing" or "Closed"; never null.
	 */
	private String status;
	private String address;
	private String phone;
	/**
	 * Path of the photo on the API host, starting with "/".
	 */
	private String imageUrl;
	private double lat;
	private double lng;
	private OpeningHours openingHour;
	private Poi poi;

	/**
	 * Opening hours and POI stay null when their key is missing, and the sheet then hides their
	 * section. The payload key is "openingHours", while the field is openingHour.
	 */
	public Pharmacy(JsonObject json) {
		this.name = JsonUtils.optStringNotNull(json, "name");
		this.status = JsonUtils.optStringNotNull(json, "status");
		this.address = JsonUtils.optStringNotNull(json, "address");
		this.phone = JsonUtils.optStringNotNull(json, "phone");
		this.imageUrl = JsonUtils.optStringNotNull(json, "imageUrl");
		this.lat = JsonUtils.optDoubleNotNull(json, "lat");
		this.lng = JsonUtils.optDoubleNotNull(json, "lng");
		JsonObject jOpeningHours = JsonUtils.getJsonObject(json, "openingHours");
		this.openingHour = jOpeningHours != null ? new OpeningHours(jOpeningHours) : null;
		JsonObject jPoi = JsonUtils.getJsonObject(json, "poi");
		this.poi = jPoi != null ? new Poi(jPoi) : null;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public String getAddress() {
		return address;
	}

	public String getPhone() {
		return phone;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public OpeningHours getOpeningHour() {
		return openingHour;
	}

	public Poi getPoi() {
		return poi;
	}

	@Override
	public LatLng getPosition() {
		return new LatLng(lat, lng);
	}

	@Override
	public String getTitle() {
		return name;
	}

	@Override
	public String getSnippet() {
		return address;
	}
}
