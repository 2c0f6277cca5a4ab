package com.norretro.wuliu.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.AppTest;
import com.norretro.wuliu.order.OrderDetailTest;
import com.norretro.wuliu.order.TranDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** LocationUtils as the transit screen uses it: the device position, or the Shanghai fallback. */
public class LocationUtilsTest extends AppTest {

	static String located() {
		OrderDetailTest.book("WB4001");
		Intent in = new Intent(RuntimeEnvironment.getApplication(), TranDetailActivity.class)
				.putExtra("nos", "WB4001").putExtra("type", "TRAN");
		return ((TextView) start(TranDetailActivity.class, in).findViewById(R.id.tran_location)).getText().toString();
	}

	@Test
	public void theDevicePositionGivesItsCityAndDistrict() {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(39.93);
		l.setLongitude(116.42);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		assertEquals("北京市 东城区", located());
		assertEquals(39.93, LocationUtils.ptCenter.latitude, 1e-9);
	}

	@Test
	public void noPositionFallsBackToShanghai() {
		assertEquals("上海市 虹口区", located());
		assertEquals(31.27, LocationUtils.ptCenter.latitude, 1e-9);
		assertEquals(121.50, LocationUtils.ptCenter.longitude, 1e-9);
	}
}
