package com.norretro.wuliu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Push: MyApp's device tag and PushReceiver on an opened notification. */
public class PushTest extends AppTest {

	@Test
	public void appTagsThisDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Set before MyApp's delayed tagging reads the device id.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000042");
		// MyApp tags on a background thread 1 s after it starts
		for (int i = 0; i < 100 && !tagged("tags [AD_860000000000042]"); i++) {
			Thread.sleep(50);
		}
		assertTrue(tagged("tags [AD_860000000000042]"));
	}

	/** the push service was given these tags (JPush logs them in the debug mode MyApp sets) */
	static boolean tagged(String msg) {
		return ShadowLog.getLogsForTag("JPush").stream().anyMatch(l -> l.msg.equals(msg));
	}

	@Test
	public void openedNotificationStartsSplash() {
		Application app = RuntimeEnvironment.getApplication();
		// The category is the app's package name, and the screen opened must also belong to this
		// package.
		app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").addCategory(app.getPackageName()));
		settle();
		Intent in = nextIntent();
		assertEquals(SplashActivity.class.getName(), in.getComponent().getClassName());
		assertEquals(app.getPackageName(), in.getComponent().getPackageName());
	}
}
