/*
 * Drives the login and registration screens as a driver (role "3") against the in-test backend.
 * Each test checks the toast, the next screen, the saved user and the stored phone.
 */
package com.norretro.wuliu.account;

import static com.norretro.wuliu.account.AccountTest.click;
import static com.norretro.wuliu.account.AccountTest.phoneAndCode;
import static com.norretro.wuliu.account.AccountTest.toast;
import static com.norretro.wuliu.account.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.AppTest;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.driver.CurrentBillActivity;
import com.norretro.wuliu.utils.SPUtils;

/** Log in and register, driver flavor. */
public class AccountDriverTest extends AppTest {

	@Test
	public void rightCodeOpensCurrentBills() {
		String guid = backend.addUser("13700000002", "3", "司机乙");
		LoginActivity a = start(LoginActivity.class);
		type(a, R.id.login_name, "13700000002");
		click(a, R.id.get_code);
		type(a, R.id.login_pw, backend.lastCode("13700000002"));
		click(a, R.id.login);
		assertEquals("登录成功", toast());
		// A driver's login lands on CurrentBillActivity, not on MainActivity as a shipper's does.
		assertEquals(CurrentBillActivity.class.getName(), nextIntent().getComponent().getClassName());
		assertEquals(guid, MyApp.user.getUserGUID());
	}

	@Test
	public void driverRegistersFromLogin() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.register);
		// From login, the register button opens the driver form in this flavor, so the next
		// activity is cast to RegisterDriverActivity.
		RegisterDriverActivity r = (RegisterDriverActivity) next();
		phoneAndCode(r, "13700000003");
		click(r, R.id.title_right);
		assertEquals("注册成功", toast());
		// Registering finishes the form instead of opening a new screen, so the role and the
		// remembered phone are read back from the backend and SPUtils.
		assertTrue(r.isFinishing());
		assertEquals("3", backend.user("13700000003").role);
		assertEquals("13700000003", SPUtils.get(RuntimeEnvironment.getApplication(), "login_phone"));
	}
}
