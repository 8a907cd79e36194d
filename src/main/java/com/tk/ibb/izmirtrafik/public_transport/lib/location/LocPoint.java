/*
 * Holds a latitude and longitude pair that can be written to and rebuilt from the API data stream.
 * save writes latitude then longitude, and the reading constructor, reached through CREATOR, reads
 * them back in that order, so the two must change together.
 */
package com.tk.ibb.izmirtrafik.public_transport.lib.location;

import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiDataIO;

/**
 * A point given by its latitude and longitude in degrees. A coordinate may be NaN (unknown); the
 * point is then not valid.
 */
public class LocPoint extends ApiBase.ApiParcelable {

	/**
	 * Both coordinates are NaN, so isValid is false, yet equals still matches another all-NaN
	 * point.
	 */
	public static final LocPoint INVALID = new LocPoint(Double.NaN, Double.NaN);

	public static final ApiBase.ApiCreator<LocPoint> CREATOR = new ApiBase.ApiCreator<LocPoint>() {
		@Override
		public LocPoint create(ApiDataIO.ApiDataInput d) {
			return new LocPoint(d);
		}
		@Override
		public LocPoint[] newArray(int size) {
			return new LocPoint[size];
		}
	};

	private final double latitude;
	private final double longitude;

	public LocPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public LocPoint(ApiDataIO.ApiDataInput d) {
		this.latitude = d.readDouble();
		this.longitude = d.readDouble();
	}

	@Override
	public void save(ApiDataIO.ApiDataOutput d, int flags) {
		d.write(this.latitude);
		d.write(this.longitude);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * @return false when a coordinate is NaN
	 */
	public boolean isValid() {
		// Either coordinate being NaN makes the point invalid; infinite values still count as
		// valid.
		return !Double.isNaN(latitude) && !Double.isNaN(longitude);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LocPoint)) {
			return false;
		}
		final LocPoint other = (LocPoint) o;
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
		// the hashes built below.
		return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
	}
}
