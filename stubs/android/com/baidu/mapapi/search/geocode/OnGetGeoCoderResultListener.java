package com.baidu.mapapi.search.geocode;

/**
 * Stand-in for the Baidu search SDK's OnGetGeoCoderResultListener: receives a GeoCoder's results
 * on the main thread.
 */
public interface OnGetGeoCoderResultListener {
	void onGetGeoCodeResult(GeoCodeResult result);

	void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
