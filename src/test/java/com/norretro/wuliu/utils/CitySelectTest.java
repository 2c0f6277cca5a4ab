package com.norretro.wuliu.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.*;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.*;
import com.norretro.wuliu.netbean.AddressBean;

import java.util.*;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

/** City picker: the county list SplashActivity downloads, a city, then one of its counties. */
public class CitySelectTest extends AppTest {
	private CitySelectActivity cities;
	/**
	 * Request code the city screen used to start the county screen; pick hands it back with the
	 * county screen's answer.
	 */
	private int countyRequest;

	@Before
	public void openCities() {
		start(SplashActivity.class); // downloads and caches the county list, as at every app start
		// Opened after SplashActivity, so the county list it shows is already cached.
		cities = Robolectric.buildActivity(CitySelectActivity.class).setup().get();
		settle();
	}

	/**
	 * Only the rows the ListView has laid out as children are read; rows it has not laid out are
	 * not counted.
	 */
	static List<String> rows(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i)).getText().toString());
		return rows;
	}

	/** searches, taps the only city found and opens its county screen */
	private CitySelectActivity counties(String search) {
		((TextView) cities.findViewById(R.id.edit_search)).setText(search);
		settle();
		// Exactly one match, so row 0 is the searched city.
		assertEquals(1, rows(cities).size());
		shadowOf((ListView) cities.findViewById(R.id.listView)).performItemClick(0);
		// skips the login screen SplashActivity may have started meanwhile
		ShadowActivity.IntentForResult req;
		// If no start of CitySelectActivity is left, the call gives null and req.intent throws a
		// NullPointerException.
		do
			req = shadowOf(cities).getNextStartedActivityForResult();
		while (!req.intent.getComponent().getClassName().equals(CitySelectActivity.class.getName()));
		countyRequest = req.requestCode;
		return start(CitySelectActivity.class, req.intent);
	}

	/** picks the county row and confirms; hands the county screen's answer back to the city screen */
	private Intent pick(CitySelectActivity counties, int row) {
		shadowOf((ListView) counties.findViewById(R.id.listView)).performItemClick(row);
		counties.findViewById(R.id.title_right).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(counties).getResultCode());
		// Robolectric does not deliver a result from one activity to another, so it is passed by
		// hand with the recorded request code.
		shadowOf(cities).callOnActivityResult(countyRequest, Activity.RESULT_OK, shadowOf(counties).getResultIntent());
		settle();
		assertTrue(cities.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());
		return shadowOf(cities).getResultIntent();
	}

	@Test
	public void aCityFoundByNameThenOneOfItsCountiesReturnsBoth() {
		CitySelectActivity counties = counties("南京");
		assertEquals("[玄武区, 鼓楼区]", rows(counties).toString());
		// Confirming with no county selected shows the toast and keeps the screen open.
		counties.findViewById(R.id.title_right).performClick();
		assertEquals("请选择地区", ShadowToast.getTextOfLatestToast());
		assertFalse(counties.isFinishing());
		Intent result = pick(counties, 1);
		assertEquals("南京市", ((AddressBean.City) result.getSerializableExtra("city")).getCityName());
		assertEquals("鼓楼区", ((AddressBean.County) result.getSerializableExtra("country")).getCountyName());
	}

	@Test
	public void aCityFoundByPinyinInitialsOffersItsOnlyCounty() {
		CitySelectActivity counties = counties("jyg");
		// A city with a single county lists the city's own name as that county.
		assertEquals("[嘉峪关市]", rows(counties).toString());
		Intent result = pick(counties, 0);
		assertEquals("嘉峪关市", ((AddressBean.County) result.getSerializableExtra("country")).getCountyName());
	}
}
