package com.baidu.mapapi.map;

import android.view.View;

/**
 * Stand-in for the Baidu map SDK's BitmapDescriptor: an image for a marker or an info window,
 * kept as the drawable resource id or the View it was made from.
 */
public class BitmapDescriptor {
	int resId;
	View view;

	BitmapDescriptor(int resId, View view) {
		this.resId = resId;
		this.view = view;
	}

	public void recycle() {
		resId = 0;
		view = null;
	}
}
