package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocation: one position fix. A fix LocationClient could
 * not get has Double.MIN_VALUE as latitude and longitude.
 */
public class BDLocation {
	private final double latitude;
	private final double longitude;

	public BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
