/*
 * Exercises the account screens through Robolectric. Helpers type into views, click and settle the
 * looper, read the latest toast and answer the city picker. Each test walks a screen, then reads
 * back the in-test backend, MyApp.user and SPUtils. Codes come from backend.lastCode only after
 * get-code is pressed, so phoneAndCode must run once the screen shows its phone field. The logout
 * tests share assertLoggedOut, which relaunches through StartTest.
 */
package com.norretro.wuliu.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.AppTest;
import com.norretro.wuliu.MainActivity;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.StartTest;
import com.norretro.wuliu.netbean.AddressBean;
import com.norretro.wuliu.setting.SettingsActivity;
import com.norretro.wuliu.utils.CitySelectActivity;
import com.norretro.wuliu.utils.SPUtils;

import freight.backend.Backend;

/** Log in, register, log out and profile update, shipper flavor. */
public class AccountTest extends AppTest {

	/**
	 * Sets the text directly; text watchers run inside setText, so a button's enabled state can be
	 * asserted at once without settling.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Settles after the click so posted work and any toast are done before the caller asserts.
	 */
	static void click(View v) {
		v.performClick();
		settle();
	}

	static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Types the phone, asks the code and types the code the backend "sent". */
	static void phoneAndCode(Activity a, String phone) {
		type(a, R.id.phone_no, phone);
		click(a, R.id.get_code);
		type(a, R.id.login_pw, backend.lastCode(phone));
	}

	/** Answers the city picker the screen opened with this city and county. */
	static void pickCity(Activity a, String city, String county) {
		// Takes the pending for-result start and replies to it directly, without running
		// CitySelectActivity; the county travels under the extra key "country".
		ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CitySelectActivity.class.getName(), f.intent.getComponent().getClassName());
		AddressBean.City c = new AddressBean.City();
		c.CityName = city;
		AddressBean.County co = new AddressBean.County();
		co.CountyName = county;
		shadowOf(a).receiveResult(f.intent, Activity.RESULT_OK, new Intent().putExtra("city", c).putExtra("country", co));
		settle();
	}

	@Test
	public void rightCodeSavesAccountAndOpensMain() {
		String guid = backend.addUser("13900000002", "1", "李四");
		LoginActivity a = start(LoginActivity.class);
		type(a, R.id.login_name, "13900000002");
		click(a, R.id.get_code);
		type(a, R.id.login_pw, backend.lastCode("13900000002"));
		click(a, R.id.login);
		assertEquals("登录成功", toast());
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(guid, MyApp.user.getUserGUID());
		assertEquals("13900000002", SPUtils.get(app, "login_phone"));
		// account_info is a stored string; finding the GUID in it is enough to show the user was
		// persisted.
		assertTrue(SPUtils.get(app, "account_info").contains(guid));
	}

	@Test
	public void loginChecksFieldsPhoneAndCode() {
		backend.addUser("13900000003", "1", "李四");
		LoginActivity a = start(LoginActivity.class);
		TextView code = a.findViewById(R.id.get_code);
		// The checks surface in order: an empty phone first, then an empty code.
		click(a, R.id.login);
		assertEquals("请输入手机号码", toast());
		// Ten digits keep get-code disabled; the eleventh digit enables it.
		type(a, R.id.login_name, "1380000000");
		assertFalse(code.isEnabled());
		type(a, R.id.login_name, "13800000009");
		assertTrue(code.isEnabled());
		click(a, R.id.login);
		assertEquals("请输入验证码", toast());
		// An unregistered number gets a dialog, not a toast, and the button stays usable because
		// no countdown starts.
		click(code);
		assertEquals("号码未注册", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(code.isEnabled());
		type(a, R.id.login_pw, "123456");
		click(a, R.id.login);
		assertEquals("手机号码不存在，请重试", toast());

		type(a, R.id.login_name, "13900000003");
		click(code);
		assertEquals("验证码已发送", toast());
		// Once a code is sent, the button is disabled and shows a countdown that starts at "30s".
		assertFalse(code.isEnabled());
		assertEquals("30s", code.getText().toString());
		// Appending a digit makes the code wrong, so login fails with a toast and opens no next
		// screen.
		type(a, R.id.login_pw, backend.lastCode("13900000003") + "1");
		click(a, R.id.login);
		assertEquals("登录失败，请重试", toast());
		assertEquals(null, nextIntent());
		// Advancing the clock 31 seconds passes the 30-second countdown, which restores the button
		// and its label.
		settle(Duration.ofSeconds(31));
		assertTrue(code.isEnabled());
		assertEquals("获取验证码", code.getText().toString());
	}

	@Test
	public void shipperRegistersWithCompanyAndCityAndLandsOnMain() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.register);
		RegisterActivity r = (RegisterActivity) next();
		// Before any choice, the form shows the shipper type and a default city and district.
		assertEquals("客户/货主", text(r, R.id.account_type));
		assertEquals("上海市 虹口区", text(r, R.id.location));
		type(r, R.id.account_name, "王五");
		click(r, R.id.location);
		pickCity(r, "杭州市", "西湖区");
		// The company is looked up from the code typed into net_id; get_company fills in its name.
		click(r, R.id.company_layout);
		type(r, R.id.net_id, "6901234500017");
		click(r, R.id.get_company);
		assertEquals("上海迅达物流有限公司", text(r, R.id.netcompany_name));
		// title_right is pressed twice: once after the profile fields, and again after phone and
		// code to submit.
		click(r, R.id.title_right);
		phoneAndCode(r, "13900000004");
		click(r, R.id.title_right);
		assertEquals("注册成功", toast());

		MainActivity m = (MainActivity) next();
		assertFalse(m.isFinishing());
		Backend.User u = backend.user("13900000004");
		assertEquals(u.guid, MyApp.user.getUserGUID());
		assertEquals("1", MyApp.user.getRole());
		assertEquals("6901234500017", u.cpCode);
		assertEquals("杭州市", u.city);
		assertEquals("西湖区", u.county);
	}

	@Test
	public void carrierNeedsCarFieldsAndTakenPhoneIsRefused() {
		backend.addUser("13900000005", "1", "已注册");
		RegisterActivity r = start(RegisterActivity.class);
		click(r, R.id.account_type);
		// Index 2 in the type dialog is the carrier type, which reveals the car fields and is
		// stored as role "3".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("承运方", text(r, R.id.account_type));
		assertEquals(View.VISIBLE, r.findViewById(R.id.car_no_layout).getVisibility());
		type(r, R.id.account_name, "孙七");
		// Without a car number, submission stops with a toast; weight and length are then given as
		// well.
		click(r, R.id.title_right);
		assertEquals("请输入车牌号", toast());
		type(r, R.id.car_no, "沪A12345");
		type(r, R.id.car_weight, "10");
		type(r, R.id.car_length, "9.6");
		click(r, R.id.title_right);
		phoneAndCode(r, "13900000005");
		click(r, R.id.title_right);
		assertEquals("手机号码已经被注册", toast());
		assertEquals(null, nextIntent());

		// Waits out the code countdown so that a code can be requested for a second phone.
		settle(Duration.ofSeconds(31));
		phoneAndCode(r, "13900000006");
		click(r, R.id.title_right);
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
		Backend.User u = backend.user("13900000006");
		assertEquals("3", u.role);
		assertEquals("沪A12345", u.carNo);
		assertEquals("10", u.carLoad);
		assertEquals("9.6", u.carLen);
	}

	/** Login opens in a new task, and the next start of the app stops there. */
	static void assertLoggedOut() {
		Intent in = nextIntent();
		assertEquals(LoginActivity.class.getName(), in.getComponent().getClassName());
		assertTrue((in.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertNull(MyApp.user);
		StartTest.launch();
		assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void logoutFromSettings() throws Exception {
		loginAs("13900000007", "1", "周八");
		SettingsActivity s = start(SettingsActivity.class);
		click(s, R.id.logout);
		assertLoggedOut();
	}

	@Test
	public void logoutFromShipperSettingsTab() throws Exception {
		loginAs("13900000008", "1", "吴九");
		MainActivity m = start(MainActivity.class);
		click(m, R.id.settings);
		// In MainActivity, settings is a fragment tab; it must be shown before its logout button
		// is clicked.
		View tab = m.getSupportFragmentManager().findFragmentById(R.id.setting_fragment).getView();
		assertTrue(tab.isShown());
		click(tab.findViewById(R.id.logout));
		assertLoggedOut();
	}

	@Test
	public void logoutFromInfoUpdate() throws Exception {
		loginAs("13900000009", "2", "郑十");
		InfoUpdateActivity a = start(InfoUpdateActivity.class);
		click(a, R.id.logout);
		assertLoggedOut();
	}

	@Test
	public void profileUpdateSurvivesRestart() throws Exception {
		loginAs("13900000010", "2", "赵六");
		String guid = MyApp.user.getUserGUID();
		InfoUpdateActivity a = start(InfoUpdateActivity.class);
		assertEquals("托运方", text(a, R.id.account_type));
		type(a, R.id.account_name, "赵六六");
		click(a, R.id.location);
		pickCity(a, "杭州市", "滨江区");
		click(a, R.id.title_right);
		assertEquals("信息更新成功", toast());
		assertEquals("赵六六", backend.user("13900000010").name);

		// Clearing the in-memory user makes the relaunch restore it, so the values below must come
		// from what the update saved.
		MyApp.user = null;
		StartTest.launch();
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
		assertEquals(guid, MyApp.user.getUserGUID());
		assertEquals("2", MyApp.user.getRole());
		assertEquals("赵六六", MyApp.user.getUserName());
		assertEquals("滨江区", MyApp.user.getCountyCode());
	}
}
