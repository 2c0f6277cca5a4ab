/*
 * Tests how SplashActivity routes a first launch and a saved login, how it reacts to an
 * unreachable server and to a newer app version, and how the download-complete broadcast opens the
 * installer. launch starts the splash screen with the launcher intent and advances the clock two
 * seconds so its delayed jump runs. nextScreen then names the screen it asked for. Tests that
 * touch shared statics clear them first or restore them afterwards.
 */
package com.norretro.wuliu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.norretro.wuliu.account.LoginActivity;
import com.norretro.wuliu.utils.CitySelectActivity;
import com.norretro.wuliu.utils.SPUtils;

/** Start (SplashActivity from the launcher intent) and the update download, shipper flavor. */
public class StartTest extends AppTest {

	/** Starts the app as the launcher does and lets its delayed jump run. */
	public static SplashActivity launch() {
		Intent in = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		SplashActivity s = start(SplashActivity.class, in);
		// Two seconds of clock time lets the splash delay and the background work it starts
		// finish.
		settle(Duration.ofSeconds(2));
		return s;
	}

	public static String nextScreen() {
		Intent in = nextIntent();
		// Each call consumes one started intent; it is null when the app started no screen.
		return in == null ? null : in.getComponent().getClassName();
	}

	@Test
	public void firstStartCachesCityListAndOpensLogin() {
		// Cleared so start-up has to load the city list and write its cache.
		CitySelectActivity.addressBean = null;
		launch();
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(LoginActivity.class.getName(), nextScreen());
		// The list is cached in the files directory as all_address, with the version "1" saved
		// beside it.
		assertTrue(new File(app.getFilesDir(), "all_address").length() > 0);
		assertEquals("1", SPUtils.get(app, "address_version"));
		assertEquals("上海市", CitySelectActivity.addressBean.getAllCountyList().get(0).getCityName());

		// a cache that no longer reads is loaded again
		new File(app.getFilesDir(), "all_address").delete();
		// Cleared together with the file so nothing in memory can stand in for the lost cache.
		CitySelectActivity.addressBean = null;
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(LoginActivity.class.getName(), nextScreen());
		assertEquals("上海市", CitySelectActivity.addressBean.getAllCountyList().get(0).getCityName());
	}

	@Test
	public void savedAccountGoesStraightHome() throws Exception {
		loginAs("13900000001", "1", "张三");
		MyApp.user = null;
		launch();
		assertEquals(MainActivity.class.getName(), nextScreen());
		assertEquals(backend.user("13900000001").guid, MyApp.user.getUserGUID());
	}

	@Test
	public void backendDownShowsNoServerDialog() {
		// Points both version URLs at an address the test expects to be unreachable, so the
		// version check fails.
		Constant.GetVersion = "http://api.freight.example:9/GetVersion.aspx";
		Constant.GetVersionCode = "http://api.freight.example:9/GetVersionCode.aspx";
		try {
			SplashActivity s = launch();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("很抱歉，无法连接服务器。", shadowOf(d).getMessage().toString());
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
			// Confirming the dialog finishes the splash screen without opening any other screen.
			assertTrue(s.isFinishing());
			assertNull(nextIntent());
		} finally {
			// Runs in finally so a failed assertion cannot leave the broken URLs in place for
			// later tests.
			Constant.refreshURL();
		}
	}

	@Test
	public void newerVersionOffersUpdateAndUpgradeEnqueuesDownload() {
		String url = "http://api.freight.example:17456/files/wuliu.apk";
		// The backend offers version 2, which start-up treats as newer, so the update dialog
		// appears and no screen opens until it is answered.
		backend.setAppVersion(2, url);
		launch();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本，是否升级", shadowOf(d).getMessage().toString());
		assertNull(nextIntent());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(Duration.ofSeconds(2));
		Application app = RuntimeEnvironment.getApplication();
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The enqueued download's id is saved under updateapk, and that id looks up the request.
		long id = Long.parseLong(SPUtils.get(app, "updateapk"));
		assertEquals(url, shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
		// Once the download is queued, start-up still goes on to login.
		assertEquals(LoginActivity.class.getName(), nextScreen());
	}

	@Test
	public void downloadCompleteOpensInstallerOnlyForSavedId() {
		Application app = RuntimeEnvironment.getApplication();
		SPUtils.save(app, "updateapk", "7");
		// Id 8 does not match the saved 7, so no installer opens.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 8L));
		settle();
		assertNull(nextIntent());

		// Saved again so the matching broadcast finds 7 whatever the first broadcast did to the
		// value.
		SPUtils.save(app, "updateapk", "7");
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
		settle();
		Intent in = nextIntent();
		assertNotNull(in);
		assertEquals(Intent.ACTION_VIEW, in.getAction());
		assertEquals("application/vnd.android.package-archive", in.getType());
		// The installer gets a file URI whose path ends in /Download/wuliu.apk.
		assertTrue(in.getData().toString().startsWith("file://") && in.getData().getPath().endsWith("/Download/wuliu.apk"));
	}
}
