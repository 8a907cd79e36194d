/*
 * Builds one parking lot from a JSON object of the traffic API. Flat values come straight from
 * their keys, each optional nested section is handed to its own model only when that object is
 * present, and the entrances array becomes a list of Entrance. The fields are filled once in the
 * constructor and are only read afterwards. As a ClusterItem it gives map clustering its position
 * from lat and lng, its title from the name and its snippet from the address.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.maps.android.clustering.ClusterItem;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One parking lot with its live occupancy and its details.
 */
public class ParkingLot implements ClusterItem {
	/**
	 * Coordinates in degrees; getPosition wraps them into a LatLng for the map.
	 */
	private String name;
	private double lat;
	private double lng;
	/**
	 * Any non-empty value means the lot sends live data.
	 */
	private String status;
	/**
	 * "OnStreet" or "OffStreet".
	 */
	private String type;
	/**
	 * Read with optBooleanNotNull, so each flag is a plain boolean rather than a nullable value.
	 */
	private boolean paid;
	private boolean nonstop;
	private String address;
	/**
	 * Path of the photo on the API host, starting with "/".
	 */
	private String imageUrl;
	private String tariff;
	private String provider;
	/**
	 * Any of the optional sections below may be null, so readers must check each getter before
	 * use, for example getOccupancy() before reading live counts.
	 */
	private ParkingLotOccupancy occupancy;
	private ParkingLotPayment payment;
	private ParkingLotAccessories accessories;
	private ParkingLotAccessibility accessibility;
	private Poi poi;
	private List<Entrance> entrances;
	private OpeningHours openingHour;
	private ParkingLotStatistics statistics;

	/**
	 * The nested objects stay null when their key is missing, and the sheet then hides their
	 * section. The payload key is "openingHours", while the field is openingHour. Every element of
	 * "entrances" must be a JSON object.
	 */
	public ParkingLot(JsonObject json) {
		this.name = JsonUtils.optStringNotNull(json, "name");
		this.lat = JsonUtils.optDoubleNotNull(json, "lat");
		this.lng = JsonUtils.optDoubleNotNull(json, "lng");
		this.status = JsonUtils.optStringNotNull(json, "status");
		this.type = JsonUtils.optStringNotNull(json, "type");
		this.paid = JsonUtils.optBooleanNotNull(json, "paid");
		this.nonstop = JsonUtils.optBooleanNotNull(json, "nonstop");
		this.address = JsonUtils.optStringNotNull(json, "address");
		this.imageUrl = JsonUtils.optStringNotNull(json, "imageUrl");
		this.tariff = JsonUtils.optStringNotNull(json, "tariff");
		this.provider = JsonUtils.optStringNotNull(json, "provider");

		// getJsonObject gives null for an absent object, which takes the null branch instead of
		// calling the section constructor. The same pattern repeats for each section.
		JsonObject jOccupancy = JsonUtils.getJsonObject(json, "occupancy");
		this.occupancy = jOccupancy != null ? new ParkingLotOccupancy(jOccupancy) : null;
		JsonObject jPayment = JsonUtils.getJsonObject(json, "payment");
		this.payment = jPayment != null ? new ParkingLotPayment(jPayment) : null;
		JsonObject jAccessories = JsonUtils.getJsonObject(json, "accessories");
		this.accessories = jAccessories != null ? new ParkingLotAccessories(jAccessories) : null;
		JsonObject jAccessibility = JsonUtils.getJsonObject(json, "accessibility");
		this.accessibility = jAccessibility != null ? new ParkingLotAccessibility(jAccessibility) : null;
		JsonObject jPoi = JsonUtils.getJsonObject(json, "poi");
		this.poi = jPoi != null ? new Poi(jPoi) : null;
		JsonObject jOpeningHours = JsonUtils.getJsonObject(json, "openingHours");
		this.openingHour = jOpeningHours != null ? new OpeningHours(jOpeningHours) : null;
		JsonObject jStatistics = JsonUtils.getJsonObject(json, "statistics");
		this.statistics = jStatistics != null ? new ParkingLotStatistics(jStatistics) : null;

		// The list is created before the array is read, so getEntrances never returns null; with
		// no entrances it is empty.
		ArrayList<Entrance> entrances = new ArrayList<>();
		JsonArray jEntrances = JsonUtils.optJsonArrayNotNull(json, "entrances");
		for (int i = 0; i < jEntrances.size(); i++) {
			entrances.add(new Entrance(jEntrances.get(i).getAsJsonObject()));
		}
		this.entrances = entrances;
	}

	public String getName() {
		return name;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getStatus() {
		return status;
	}

	public String getType() {
		return type;
	}

	public boolean isPaid() {
		return paid;
	}

	public boolean isNonstop() {
		return nonstop;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Only a path, so the caller must prefix the API host to load the photo.
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	public String getTariff() {
		return tariff;
	}

	public String getProvider() {
		return provider;
	}

	public ParkingLotOccupancy getOccupancy() {
		return occupancy;
	}

	public ParkingLotPayment getPayment() {
		return payment;
	}

	public ParkingLotAccessories getAccessories() {
		return accessories;
	}

	public ParkingLotAccessibility getAccessibility() {
		return accessibility;
	}

	public Poi getPoi() {
		return poi;
	}

	public List<Entrance> getEntrances() {
		return entrances;
	}

	public OpeningHours getOpeningHour() {
		return openingHour;
	}

	public ParkingLotStatistics getStatistics() {
		return statistics;
	}

	/**
	 * Builds a new LatLng on each call from the fields set in the constructor.
	 */
	@Override
	public LatLng getPosition() {
		return new LatLng(lat, lng);
	}

	@Override
	public String getTitle() {
		return name;
	}

	/**
	 * The address is the snippet, so clustered markers can show it under the name.
	 */
	@Override
	public String getSnippet() {
		return address;
	}
}
