package com.norretro.wuliu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.norretro.wuliu.account.LoginActivity;
import com.norretro.wuliu.driver.CurrentBillActivity;
import com.norretro.wuliu.utils.CitySelectActivity;
import com.norretro.wuliu.utils.SPUtils;

/** Start (SplashActivity from the launcher intent), driver flavor. */
public class StartDriverTest extends AppTest {

	@Test
	public void firstStartCachesCityListAndOpensLogin() {
		CitySelectActivity.addressBean = null;
		StartTest.launch();
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(LoginActivity.class.getName(), StartTest.nextScreen());
		assertTrue(new File(app.getFilesDir(), "all_address").length() > 0);
		assertEquals("1", SPUtils.get(app, "address_version"));
		assertEquals("上海市", CitySelectActivity.addressBean.getAllCountyList().get(0).getCityName());
	}

	@Test
	public void savedAccountGoesStraightToCurrentBills() throws Exception {
		loginAs("13700000001", "3", "司机甲");
		MyApp.user = null;
		StartTest.launch();
		assertEquals(CurrentBillActivity.class.getName(), StartTest.nextScreen());
		assertEquals(backend.user("13700000001").guid, MyApp.user.getUserGUID());
	}
}
