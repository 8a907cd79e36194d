package com.tk.ibb.izmirtrafik.public_transport.lib.location;

/**
 * A location fix: a point and its accuracy.
 */
public class LocPointEx {

	public static final LocPointEx INVALID = new LocPointEx(LocPoint.INVALID, Float.NaN);

	private final LocPoint locPoint;
	private final float accuracy;

	public LocPointEx(LocPoint locPoint, float accuracy) {
		this.locPoint = locPoint;
		this.accuracy = accuracy;
	}

	public LocPoint getLocPoint() {
		return locPoint;
	}

	/**
	 * @return the accuracy in metres
	 */
	public float getAccuracy() {
		return accuracy;
	}

	public boolean isValid() {
		return locPoint.isValid();
	}
}
