package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's BaiduMap, the map of a MapView: keeps its markers, the shown
 * info window and the map status (centre, zoom) in memory, and redraws its MapView when they
 * change. getOverlays() and getShownInfoWindow() are the stand-in's own: MapView draws from them,
 * and a test sees there what the map shows.
 */
public class BaiduMap {
	private final MapView view;
	private final List<Marker> overlays = new ArrayList<Marker>();
	private InfoWindow infoWindow;
	private OnMarkerClickListener onMarkerClickListener;
	LatLng target;
	float zoom = 12;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public Marker addOverlay(OverlayOptions options) {
		Marker marker = options.createMarker();
		overlays.add(marker);
		view.invalidate();
		return marker;
	}

	public void clear() {
		overlays.clear();
		infoWindow = null;
		view.invalidate();
	}

	public void showInfoWindow(InfoWindow infoWindow) {
		this.infoWindow = infoWindow;
		view.invalidate();
	}

	public void hideInfoWindow() {
		infoWindow = null;
		view.invalidate();
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.target != null)
			target = update.target;
		if (update.zoom != null)
			zoom = update.zoom;
		view.invalidate();
	}

	/** No animation here: the change is applied at once. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public List<Marker> getOverlays() {
		return Collections.unmodifiableList(overlays);
	}

	public InfoWindow getShownInfoWindow() {
		return infoWindow;
	}

	/** What a tap on the marker does (MapView calls it); true if the listener handled it. */
	boolean performMarkerClick(Marker marker) {
		return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
	}
}
