package com.norretro.wuliu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

/** Push: MyApp's device tag and PushReceiver on an opened notification. */
public class PushTest extends AppTest {

	@Test
	public void appTagsThisDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000042");
		// MyApp tags on a background thread 1 s after it starts
		for (int i = 0; i < 100 && !JPushInterface.getTags().contains("AD_860000000000042"); i++) {
			Thread.sleep(50);
		}
		assertEquals(Collections.singleton("AD_860000000000042"), JPushInterface.getTags());
	}

	@Test
	public void openedNotificationStartsSplash() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").addCategory(app.getPackageName()));
		settle();
		Intent in = nextIntent();
		assertEquals(SplashActivity.class.getName(), in.getComponent().getClassName());
		assertEquals(app.getPackageName(), in.getComponent().getPackageName());
	}
}
