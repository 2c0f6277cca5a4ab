package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's OverlayOptions: what BaiduMap.addOverlay takes. The only
 * overlays here are markers (MarkerOptions).
 */
public abstract class OverlayOptions {

	abstract Marker createMarker();
}
