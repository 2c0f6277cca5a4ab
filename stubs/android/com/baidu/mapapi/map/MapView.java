package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's MapView: a plain View holding a BaiduMap. It draws no tiles,
 * only a plain background, each marker (its icon, or a dot) in z-index order and the shown info
 * window, projected in Web Mercator around the map's centre (or its last marker) at its zoom
 * level. A tap on the info window calls its listener; a tap near a marker clicks it.
 */
public class MapView extends View {
	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect infoWindowRect = new Rect();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	/** Nothing to resume: the stand-in has no rendering thread or tile loader. */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}

	private LatLng center() {
		if (map.target != null)
			return map.target;
		List<Marker> markers = map.getOverlays();
		return markers.isEmpty() ? null : markers.get(markers.size() - 1).getPosition();
	}

	private static double mercatorY(double latitude) {
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
	}

	private PointF toScreen(LatLng center, LatLng p) {
		// 256 dp per 360 degrees at zoom 0, doubling with each level
		double scale = getResources().getDisplayMetrics().density * 256 * Math.pow(2, map.zoom)
				/ 360;
		float x = (float) (getWidth() / 2 + (p.longitude - center.longitude) * scale);
		float y = (float) (getHeight() / 2 - (mercatorY(p.latitude) - mercatorY(center.latitude))
				* scale);
		return new PointF(x, y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFEAE6DE);
		infoWindowRect.setEmpty();
		LatLng center = center();
		if (center == null)
			return;
		float density = getResources().getDisplayMetrics().density;
		List<Marker> markers = new ArrayList<Marker>(map.getOverlays());
		Collections.sort(markers, new Comparator<Marker>() {
			@Override
			public int compare(Marker a, Marker b) {
				return a.zIndex - b.zIndex;
			}
		});
		for (Marker m : markers) {
			PointF p = toScreen(center, m.getPosition());
			Drawable icon = null;
			if (m.icon != null && m.icon.resId != 0) {
				try {
					icon = getResources().getDrawable(m.icon.resId, null);
				} catch (Exception e) {
				}
			}
			if (icon != null && icon.getIntrinsicWidth() > 0) {
				// the icon is a pin: its bottom centre is the position
				int w = icon.getIntrinsicWidth();
				int h = icon.getIntrinsicHeight();
				icon.setBounds((int) p.x - w / 2, (int) p.y - h, (int) p.x + w / 2, (int) p.y);
				icon.draw(canvas);
			} else {
				paint.setColor(0xFFE53935);
				canvas.drawCircle(p.x, p.y, 6 * density, paint);
			}
		}
		InfoWindow window = map.getShownInfoWindow();
		if (window != null && window.getView() != null) {
			View v = window.getView();
			v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
			PointF p = toScreen(center, window.getPosition());
			int left = (int) p.x - v.getWidth() / 2;
			int top = (int) p.y + window.yOffset - v.getHeight();
			infoWindowRect.set(left, top, left + v.getWidth(), top + v.getHeight());
			canvas.save();
			canvas.translate(left, top);
			v.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP)
			return true;
		performClick();
		float x = event.getX();
		float y = event.getY();
		InfoWindow window = map.getShownInfoWindow();
		if (window != null && infoWindowRect.contains((int) x, (int) y)) {
			if (window.listener != null)
				window.listener.onInfoWindowClick();
			return true;
		}
		LatLng center = center();
		if (center == null)
			return true;
		// the nearest marker within 24 dp of the tap
		float radius = 24 * getResources().getDisplayMetrics().density;
		Marker nearest = null;
		float best = radius * radius;
		for (Marker m : map.getOverlays()) {
			PointF p = toScreen(center, m.getPosition());
			float d = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
			if (d <= best) {
				best = d;
				nearest = m;
			}
		}
		if (nearest != null)
			map.performMarkerClick(nearest);
		return true;
	}
}
