/*
 * Shows a waybill's tracking steps as markers on a Baidu map. onCreate needs a non-empty "no"
 * extra, starts SearchWayBillDetialTask and sets up the map. When the reply arrives, onPostExecute
 * stores it in wayBillDetial, and initOverlay adds one marker per step in list order. Because of
 * that order, each index in markers matches the step at the same index, which is how a tapped
 * marker finds the place to show in its info window.
 */
package com.norretro.wuliu;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.beldavik.wuliu.R;
import com.norretro.wuliu.account.DefaultActivity;
import com.norretro.wuliu.netbean.WayBillProcess;
import com.norretro.wuliu.utils.HttpAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OverlayDemo extends DefaultActivity implements View.OnClickListener {
	/**
	 * Kept in the same order as the steps they were built from, so onMarkerClick can turn a marker
	 * back into its step by index.
	 */
	private List<Marker> markers = new ArrayList<Marker>();
	private InfoWindow mInfoWindow;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private WayBillProcess wayBillDetial;
	BitmapDescriptor bd = BitmapDescriptorFactory
			.fromResource(R.drawable.icon_gcoding);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String no = getIntent().getStringExtra("no");
		// Without a waybill number there is nothing to load, so the screen closes before any
		// layout is set.
		if (TextUtils.isEmpty(no)) {
			finish();
			return;
		}
		getPath(no);
		setContentView(R.layout.activity_overlay);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		findViewById(R.id.cancel).setOnClickListener(this);
		((TextView) findViewById(R.id.nos)).setText(no);
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(14.0f);
		mBaiduMap.setMapStatus(msu);
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			public boolean onMarkerClick(final Marker marker) {
				Button button = new Button(getApplicationContext());
				button.setBackgroundResource(R.drawable.popup);
				button.setTextColor(Color.BLACK);
				// indexOf gives -1 for a marker that is not in the list, and then the button is
				// shown without text.
				int index = markers.indexOf(marker);
				if (index != -1)
					button.setText(wayBillDetial.getWayBillProcess().get(index)
							.getHappenPlace());
				LatLng ll = marker.getPosition();
				InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
					public void onInfoWindowClick() {
						mBaiduMap.hideInfoWindow();
					}
				};
				// The button is rendered to a bitmap. The third argument is the window's vertical
				// offset from the marker position, and tapping the window hides it.
				mInfoWindow = new InfoWindow(
						BitmapDescriptorFactory.fromView(button), ll, -47,
						listener);
				mBaiduMap.showInfoWindow(mInfoWindow);
				return true;
			}
		});
	}

	private void getPath(String no) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("wayBillNo", no);
		new SearchWayBillDetialTask().execute(params);

	}

	class SearchWayBillDetialTask extends HttpAsyncTask<WayBillProcess> {

		public SearchWayBillDetialTask() {
			super(Constant.SearchWayBillProcess, true, WayBillProcess.class,
					OverlayDemo.this);
		}

		@Override
		protected void onPostExecute(WayBillProcess result) {
			wayBillDetial = result;
			super.onPostExecute(result);
			// A failed request closes the screen, as the step list does.
			if (result == null) {
				toast("很抱歉，加载运单详情失败!");
				finish();
				return;
			}
			initOverlay(result);
		}
	}

	public void initOverlay(WayBillProcess detail) {
		((TextView) findViewById(R.id.start)).setText(detail.getStartPlace());
		((TextView) findViewById(R.id.end)).setText(detail.getEndPlace());
		// After the loop, x and y hold the last step's coordinates. -1 remains only when the list
		// is empty, and the later check uses that to skip centering.
		double x = -1;
		double y = -1;
		int i = 0;
		for (WayBillProcess.BillProcess p : detail.getWayBillProcess()) {
			// A value that is not a number makes parseDouble throw, and nothing here catches it.
			// X_code fills LatLng's latitude slot and Y_code its longitude.
			x = Double.parseDouble(p.getX_code());
			y = Double.parseDouble(p.getY_code());
			LatLng llA = new LatLng(x, y);

			// zIndex rises with each step: three steps get 1, 2 and 3, so the latest step draws on
			// top.
			OverlayOptions ooA = new MarkerOptions().position(llA).icon(bd)
					.zIndex(++i).draggable(false);

			markers.add((Marker) (mBaiduMap.addOverlay(ooA)));
		}
		// i counts the markers added, so the "now" field gets the last step's happen time only
		// when there is at least one step.
		if (i > 0)
			((TextView) findViewById(R.id.now)).setText(detail.getWayBillProcess()
					.get(detail.getWayBillProcess().size() - 1).getHappenTime());
		// Centers the map on the last step, which is the top marker.
		if (x != -1) {
			LatLng llA = new LatLng(x, y);
			MapStatusUpdate up = MapStatusUpdateFactory.newLatLng(llA);
			mBaiduMap.animateMapStatus(up);
		}
	}

	public void clearOverlay(View view) {
		mBaiduMap.clear();
	}

	@Override
	protected void onPause() {
		if (mMapView != null)
			mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mMapView != null)
			mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (mMapView != null)
			mMapView.onDestroy();
		super.onDestroy();
		bd.recycle();
	}

	@Override
	public void onClick(View v) {
		// The cancel button is the only view given this listener, so any click closes the screen.
		finish();
	}

}
