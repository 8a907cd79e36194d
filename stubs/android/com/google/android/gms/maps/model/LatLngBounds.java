/*
 * Stand-in for com.google.android.gms.maps.model.LatLngBounds (and its Builder) of the Google Maps Android API.
 * Written from the app's and android-maps-utils' calls.
 */
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A latitude/longitude rectangle given by its south-west and north-east corners. A rectangle whose west
 * longitude is greater than its east longitude crosses the 180th meridian.
 */
public final class LatLngBounds implements Parcelable {

	public static final Creator<LatLngBounds> CREATOR = new Creator<LatLngBounds>() {
		@Override
		public LatLngBounds createFromParcel(Parcel in) {
			return new LatLngBounds(LatLng.CREATOR.createFromParcel(in), LatLng.CREATOR.createFromParcel(in));
		}

		@Override
		public LatLngBounds[] newArray(int size) {
			return new LatLngBounds[size];
		}
	};

	public final LatLng southwest;
	public final LatLng northeast;

	/**
	 * @throws IllegalArgumentException when the north-east corner lies south of the south-west one
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (northeast.latitude < southwest.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
					+ southwest.latitude + " > " + northeast.latitude + ")");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder() {
		return new Builder();
	}

	public boolean contains(LatLng point) {
		if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
			return false;
		}
		if (southwest.longitude <= northeast.longitude) {
			return point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
		}
		return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof LatLngBounds)) return false;
		LatLngBounds other = (LatLngBounds) o;
		return southwest.equals(other.southwest) && northeast.equals(other.northeast);
	}

	@Override
	public int hashCode() {
		return 31 * southwest.hashCode() + northeast.hashCode();
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		southwest.writeToParcel(dest, flags);
		northeast.writeToParcel(dest, flags);
	}

	/**
	 * Collects points and builds the smallest rectangle that holds them all (longitudes are not
	 * wrapped across the 180th meridian).
	 */
	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.POSITIVE_INFINITY;
		private double east = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		/**
		 * @throws IllegalStateException when no point was included
		 */
		public LatLngBounds build() {
			if (south > north) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
