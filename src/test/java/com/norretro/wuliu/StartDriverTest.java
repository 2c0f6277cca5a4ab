/*
 * Checks that a saved driver account makes SplashActivity skip login, open CurrentBillActivity and
 * restore the user.
 */
package com.norretro.wuliu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.norretro.wuliu.driver.CurrentBillActivity;

/** Start (SplashActivity from the launcher intent), driver flavor. */
public class StartDriverTest extends AppTest {

	@Test
	public void savedAccountGoesStraightToCurrentBills() throws Exception {
		loginAs("13700000001", "3", "司机甲");
		// Clearing the in-memory user forces start-up to restore it from what loginAs saved.
		MyApp.user = null;
		StartTest.launch();
		assertEquals(CurrentBillActivity.class.getName(), StartTest.nextScreen());
		assertEquals(backend.user("13700000001").guid, MyApp.user.getUserGUID());
	}
}
