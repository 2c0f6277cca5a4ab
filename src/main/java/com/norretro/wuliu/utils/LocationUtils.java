/*
 * Gets one location fix from the Baidu location SDK and, if asked, reverse-geocodes it, reporting
 * to the public listener. startService creates a new LocationClient and GeoCoder on each call.
 * MyLocationListener stops the client on the first fix and stores the point in the static
 * ptCenter. It then either reports the point directly or starts a reverse geocode, whose result
 * onGetReverseGeoCodeResult stores in the static reverseGeoCodeResult and reports together with
 * ptCenter.
 */
package com.norretro.wuliu.utils;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

public class LocationUtils implements OnGetGeoCoderResultListener {
	public LocationClient mLocationClient = null;
	private BDLocationListener myListener = new MyLocationListener();
	private GeoCoder mSearch = null;
	private boolean needGeocode;
	public static LatLng ptCenter;
	
	private Context context;

	public LocationUtils(Context context) {
		this.context=context.getApplicationContext();
	}

	int i = 0;
	public static ReverseGeoCodeResult reverseGeoCodeResult;

	public void restart(boolean needGeocode) {
		// Stops a running client before startService replaces it with a new one.
		if (mLocationClient!=null&&mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
		startService(needGeocode);
	}
	
	public void startService(boolean needGeocode) {
		this.needGeocode=needGeocode;
		// 声明LocationClient类
		mLocationClient = new LocationClient(context);
		SDKInitializer.initialize(context);
		// the geocoder of an earlier start is released before a new one replaces it
		if (mSearch != null)
			mSearch.destroy();
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		mLocationClient.registerLocationListener(myListener);
		mLocationClient.start();
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		reverseGeoCodeResult = result;
		if (listener != null) {
			listener.onLocation(result, ptCenter);
		}
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Stopping on the first callback makes each start a single fix.
			mLocationClient.stop();
			
			if (location==null) {
				if (listener != null) {
					// A null location is reported as two nulls.
					listener.onLocation(null, null);
				}
				return;
			}
			
			
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			// A latitude equal to Double.MIN_VALUE is replaced with a fixed coordinate pair.
			if (lat == Double.MIN_VALUE) {
				lat = 31.27;
				lon = 121.50;
			}
			ptCenter = new LatLng(lat, lon);
			if (needGeocode) {
				// The reverse geocode starts only when a listener is set; the listener then gets
				// the address and the point in one call.
				if (listener != null) {
					mSearch.reverseGeoCode(new ReverseGeoCodeOption()
							.location(ptCenter));
				}
			} else {
				if (listener != null) {
					listener.onLocation(null, ptCenter);
				}
			}
		}

	}

	/**
	 * Must be set before the fix arrives; while it is null, a fix is only stored in ptCenter and
	 * nobody is called.
	 */
	public LocationListener listener;

	public interface LocationListener {
		public void onLocation(ReverseGeoCodeResult result, LatLng ptCenter);
	}
}
