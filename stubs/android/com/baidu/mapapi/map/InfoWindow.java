package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's InfoWindow: a View shown above a map position, yOffset pixels
 * down from it (negative is up). A tap on it calls its listener.
 */
public class InfoWindow {
	private final View view;
	private final LatLng position;
	final int yOffset;
	final OnInfoWindowClickListener listener;

	public InfoWindow(BitmapDescriptor bd, LatLng position, int yOffset,
			OnInfoWindowClickListener listener) {
		this.view = bd.view;
		this.position = position;
		this.yOffset = yOffset;
		this.listener = listener;
	}

	public View getView() {
		return view;
	}

	public LatLng getPosition() {
		return position;
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick();
	}
}
