/*
 * Robolectric tests of SettingsActivity, the shipper's settings tab in MainActivity, and the
 * screens they open: image settings, feedback, about, company binding and profile update. Small
 * helpers read and type text, click and return the activity that was started, and set the active
 * network type through the ConnectivityManager shadow. Tests change shared state such as files in
 * the app directory, shared preferences, Constant's flags and server, and the backend instance;
 * the debug test restores Constant in a finally block.
 */
package com.norretro.wuliu.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.view.View;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.*;
import com.norretro.wuliu.account.InfoUpdateActivity;
import com.norretro.wuliu.utils.*;

import java.io.*;

import org.junit.Test;
import org.robolectric.shadows.*;

/** Settings (SettingsActivity and the shipper's tab) and the account screens behind them. */
public class SettingsTest extends AppTest {
	/**
	 * The logged-in account's phone and the key for its backend user record.
	 */
	static final String PHONE = "13900000001";

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/**
	 * Returns the next started activity; Class.cast throws when a different screen opened.
	 */
	static <T extends Activity> T click(Activity a, int id, Class<T> expected) {
		a.findViewById(id).performClick();
		settle();
		return expected.cast(next());
	}

	/**
	 * Makes a connected network of the given type (Wi-Fi or mobile, subtype 0) the active one.
	 */
	static void network(Context c, int type) {
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void settingsShowVersionToggleImagesAndClearTheCache() throws Exception {
		// A 3 MiB file in the app directory, made by setLength without writing any data, so the
		// cache size reads "3M".
		File junk = new File(NetUtils.getAppDir(org.robolectric.RuntimeEnvironment.getApplication()), "junk.bin");
		try (RandomAccessFile f = new RandomAccessFile(junk, "rw")) {
			f.setLength(3 * 1024 * 1024);
		}
		SettingsActivity a = start(SettingsActivity.class);
		// Test builds show the T-prefixed version, and the debug row stays hidden.
		assertEquals("测试版本  vT1.0  ", text(a, R.id.version));
		assertEquals(View.GONE, a.findViewById(R.id.debug_layout).getVisibility());
		assertEquals("3M", text(a, R.id.cache_size));
		a.findViewById(R.id.clear_cache).performClick();
		// Clearing the cache deletes the file and resets the label to "0M".
		assertEquals("0M", text(a, R.id.cache_size));
		assertFalse(junk.exists());
		a.findViewById(R.id.show_image).performClick();
		// show_image stores false under list_show_image; true is passed only as the default to
		// read.
		assertFalse(SPUtils.getBoolean(a, "list_show_image", true));
	}

	@Test
	public void imageSettingsKeepASizePerNetworkAndAutoSave() {
		ImageSettingsActivity a = click(start(SettingsActivity.class), R.id.image_settings, ImageSettingsActivity.class);
		a.findViewById(R.id.size_wifi).performClick();
		// Item 1 of the Wi-Fi size dialog is the 500 KB quality, shown in the row's third child.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals("画质良(500KB左右)", ((TextView) ((android.view.ViewGroup) a.findViewById(R.id.size_wifi)).getChildAt(2)).getText().toString());
		network(a, ConnectivityManager.TYPE_WIFI);
		// On Wi-Fi the maximum image size is the chosen 500 × 1024 bytes.
		assertEquals(500 * 1024, ImageSettingsActivity.getMaxImageSize(a));
		network(a, ConnectivityManager.TYPE_MOBILE);
		assertEquals("2G keeps its default", 150 * 1024, ImageSettingsActivity.getMaxImageSize(a));
		a.findViewById(R.id.auto_save).performClick();
		// auto_save turns off the auto_save_image preference.
		assertFalse(SPUtils.getBoolean(a, "auto_save_image", true));
	}

	@Test
	public void serviceCallFeedbackAndAbout() throws Exception {
		loginAs(PHONE, "1", "张三");
		SettingsActivity a = start(SettingsActivity.class);
		a.findViewById(R.id.phone).performClick();
		// The service number is dialled only after the confirmation dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent call = nextIntent();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// With the permission, the intent is ACTION_CALL for the service number.
		assertEquals("tel:02155501234", call.getDataString());
		// without the runtime grant the dialer opens with the number
		shadowOf(a.getApplication()).denyPermissions(android.Manifest.permission.CALL_PHONE);
		a.findViewById(R.id.phone).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(Intent.ACTION_DIAL, nextIntent().getAction());

		FeedbackActivity f = click(a, R.id.feedback, FeedbackActivity.class);
		f.findViewById(R.id.title_right).performClick();
		// An empty feedback is refused with a prompt, without reaching the server.
		assertEquals("请输入您的反馈", ShadowToast.getTextOfLatestToast());
		type(f, R.id.content, " ");
		f.findViewById(R.id.title_right).performClick();
		settle();
		// A single space is not caught by the empty check, and the send ends in 提交失败.
		assertEquals("提交失败", ShadowToast.getTextOfLatestToast());
		type(f, R.id.content, "签收太慢");
		f.findViewById(R.id.title_right).performClick();
		settle();
		// The backend records the feedback as "phone: text", and the screen closes.
		assertEquals("[" + PHONE + ": 签收太慢]", backend.feedback().toString());
		assertTrue(f.isFinishing());

		// The about screen shows the release-style version "版本 v1.0".
		assertEquals("版本 v1.0", text(click(a, R.id.aboutUs, AboutusActivity.class), R.id.version));
	}

	@Test
	public void debugModeWhenEnabledSwitchesToTheReleaseServer() {
		// Turning on DEBUG_MODE shows the debug row; the finally block resets DEBUG_MODE and DEBUG
		// and calls refreshURL so later tests get the test server back.
		Constant.DEBUG_MODE = true;
		try {
			SettingsActivity a = start(SettingsActivity.class);
			assertEquals(View.VISIBLE, a.findViewById(R.id.debug_layout).getVisibility());
			// The debug_mode row switches to the release version label and server, and stores
			// false under debug_mode.
			a.findViewById(R.id.debug_mode).performClick();
			assertEquals("正式版本  v1.0  ", text(a, R.id.version));
			assertEquals("http://api.freight.example:13502/", Constant.SERVER);
			assertFalse(SPUtils.getBoolean(a, "debug_mode", true));
		} finally {
			Constant.DEBUG_MODE = false;
			Constant.DEBUG = true;
			Constant.refreshURL();
		}
	}

	@Test
	public void settingsAndTheShipperTabReachCompanyAndProfile() throws Exception {
		loginAs(PHONE, "1", "张三");
		// Account settings leads both to the company screen and to the profile screen.
		AccountSettingsActivity acc = click(start(SettingsActivity.class), R.id.account_settings, AccountSettingsActivity.class);
		assertNotNull(click(acc, R.id.company, CompanyActivity.class));
		assertNotNull(click(acc, R.id.persion_info, InfoUpdateActivity.class));

		// A 2 MiB file, so the tab's cache size reads "2M".
		File junk = new File(NetUtils.getAppDir(org.robolectric.RuntimeEnvironment.getApplication()), "junk.bin");
		try (RandomAccessFile f = new RandomAccessFile(junk, "rw")) {
			f.setLength(2 * 1024 * 1024);
		}
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.settings).performClick();
		settle();
		// The settings tab is the view of the fragment in setting_fragment, and it shows once its
		// button is clicked.
		View tab = main.getSupportFragmentManager().findFragmentById(R.id.setting_fragment).getView();
		assertTrue(tab.isShown());
		assertEquals("测试版本  vT1.0  ", ((TextView) tab.findViewById(R.id.version)).getText().toString());
		tab.findViewById(R.id.image_settings).performClick();
		assertTrue(next() instanceof ImageSettingsActivity);
		tab.findViewById(R.id.account_settings).performClick();
		// Account settings opened from the tab reaches the company screen just as it does from
		// SettingsActivity.
		assertNotNull(click(next(), R.id.company, CompanyActivity.class));

		// The tab's other rows work as in SettingsActivity.
		assertTrue(((android.widget.ToggleButton) tab.findViewById(R.id.show_image)).isChecked());
		tab.findViewById(R.id.show_image).performClick();
		assertFalse(SPUtils.getBoolean(main, "list_show_image", true));
		assertEquals("2M", ((TextView) tab.findViewById(R.id.cache_size)).getText().toString());
		tab.findViewById(R.id.phone).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("tel:02155501234", nextIntent().getDataString());
		tab.findViewById(R.id.feedback).performClick();
		assertTrue(next() instanceof FeedbackActivity);
		tab.findViewById(R.id.aboutUs).performClick();
		assertTrue(next() instanceof AboutusActivity);
		tab.findViewById(R.id.clear_cache).performClick();
		assertEquals("0M", ((TextView) tab.findViewById(R.id.cache_size)).getText().toString());
	}

	@Test
	public void companyIsBoundByItsIotCodeAndUnbound() throws Exception {
		loginAs(PHONE, "1", "张三");
		CompanyActivity a = start(CompanyActivity.class);
		// With no company bound, the button reads 绑定.
		assertEquals("绑定", text(a, R.id.unbind));
		a.findViewById(R.id.unbind).performClick();
		// An empty code is refused with a prompt and never sent.
		assertEquals("请输入企业物联网标志", ShadowToast.getTextOfLatestToast());
		type(a, R.id.gln_value, "6900000000000");
		a.findViewById(R.id.unbind).performClick();
		settle();
		// A code the backend does not know ends in 绑定失败.
		assertEquals("很抱歉，绑定失败", ShadowToast.getTextOfLatestToast());

		type(a, R.id.gln_value, "6901234500017");
		a.findViewById(R.id.unbind).performClick();
		settle();
		assertEquals("上海迅达物流有限公司", text(a, R.id.company_value));
		assertEquals("解除绑定", text(a, R.id.unbind));
		// A known code binds: the company name is shown, the button changes to 解除绑定, and the
		// user's cpCode is stored.
		assertEquals("6901234500017", backend.user(PHONE).cpCode);

		// With the backend stopped, unbinding fails with 解除绑定失败.
		backend.stop();
		a.findViewById(R.id.unbind).performClick();
		settle();
		assertEquals("很抱歉，解除绑定失败", ShadowToast.getTextOfLatestToast());
		// A new backend replaces the shared field, and the user is added back already bound so the
		// next unbind can succeed.
		backend = freight.backend.BackendServer.get();
		backend.addUser(PHONE, "1", "张三");
		backend.user(PHONE).cpCode = "6901234500017";
		a.findViewById(R.id.unbind).performClick();
		settle();
		assertNull(backend.user(PHONE).cpCode);
		assertEquals("绑定", text(a, R.id.unbind));
		// A successful unbind clears cpCode and the company name, and the button goes back to 绑定.
		assertEquals("", text(a, R.id.company_value));
	}

	@Test
	public void aCarrierUpdatesItsProfileWithItsCar() throws Exception {
		loginAs(PHONE, "3", "王师傅");
		InfoUpdateActivity a = start(InfoUpdateActivity.class);
		// Logged in with "3", the profile shows 承运方, with the car fields and without the location
		// row.
		assertEquals("承运方", text(a, R.id.account_type));
		assertEquals(View.VISIBLE, a.findViewById(R.id.car_no_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.location_layout).getVisibility());
		type(a, R.id.account_name, "王大师傅");
		a.findViewById(R.id.title_right).performClick();
		// Without a plate, saving stops at a prompt.
		assertEquals("请输入车牌号", ShadowToast.getTextOfLatestToast());
		type(a, R.id.car_no, "沪A12345");
		type(a, R.id.car_weight, "10");
		type(a, R.id.car_length, "9.6");
		a.findViewById(R.id.title_right).performClick();
		settle();
		assertEquals("信息更新成功", ShadowToast.getTextOfLatestToast());
		assertEquals("王大师傅", backend.user(PHONE).name);
		assertEquals("沪A12345", backend.user(PHONE).carNo);
		assertEquals("10", backend.user(PHONE).carLoad);
		// The save sends the name together with the car's plate, load and length.
		assertEquals("9.6", backend.user(PHONE).carLen);
	}

	@Test
	public void thePhoneFormsCodeIsChecked() throws Exception {
		loginAs(PHONE, "1", "张三");
		InfoUpdateActivity a = start(InfoUpdateActivity.class);
		// Opens the phone-change form, whose code is checked on save.
		a.findViewById(R.id.phone_no_txt).performClick();
		a.findViewById(R.id.get_code).performClick();
		settle();
		// Picks whichever of 000000 and 111111 is not the last code sent, so the code is always
		// wrong.
		type(a, R.id.login_pw, "000000".equals(backend.lastCode(PHONE)) ? "111111" : "000000");
		a.findViewById(R.id.title_right).performClick();
		// The first tap leaves the save button visible.
		assertEquals(View.VISIBLE, a.findViewById(R.id.title_right).getVisibility());
		a.findViewById(R.id.title_right).performClick();
		settle();
		// The wrong code makes the update fail.
		assertEquals("很抱歉，更新失败", ShadowToast.getTextOfLatestToast());
		type(a, R.id.login_pw, backend.lastCode(PHONE));
		a.findViewById(R.id.title_right).performClick();
		settle();
		// With the code actually sent, the update succeeds.
		assertEquals("信息更新成功", ShadowToast.getTextOfLatestToast());
	}
}
