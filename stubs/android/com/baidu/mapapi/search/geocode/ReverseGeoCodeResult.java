package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for the Baidu search SDK's ReverseGeoCodeResult: the region a position lies in. On an
 * error (error != NO_ERROR) getAddressDetail() is null.
 */
public class ReverseGeoCodeResult extends SearchResult {
	private final AddressComponent addressDetail;

	ReverseGeoCodeResult(ERRORNO error, AddressComponent addressDetail) {
		this.error = error;
		this.addressDetail = addressDetail;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}

	/**
	 * Has only province, city and district; the SDK's class also has street and streetNumber.
	 */
	public static class AddressComponent {
		public String province;
		public String city;
		public String district;
	}
}
