package com.norretro.wuliu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import android.content.Context;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norretro.wuliu.netbean.LoginUser;
import com.norretro.wuliu.utils.NetUtils;
import com.norretro.wuliu.utils.SPUtils;

import freight.backend.BackendServer;

/**
 * Base of the app's tests: the backend stand-in runs in-process, the app has the permissions its
 * manifest asks, and helpers wait for background work and follow the screens the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static BackendServer backend;

	@Before
	public void startBackend() {
		// The backend is reset and the MyApp login is cleared before every test, so no test sees
		// an earlier test's users.
		backend = BackendServer.get();
		backend.reset();
		MyApp.user = null;
		MyApp.phone = null;
		grant();
	}

	/** A registered user of the given role, logged in as LoginActivity leaves one; returns the phone. */
	public static String loginAs(String phone, String role, String name) throws Exception {
		// The value addUser returns is sent as the verification code.
		String guid = backend.addUser(phone, role, name);
		Map<String, String> p = new HashMap<String, String>();
		p.put("stPhone", phone);
		p.put("stVerCode", guid);
		MyApp.user = NetUtils.doHttpRequest(Constant.LoggIn, p, true, LoginUser.class);
		MyApp.phone = phone;
		Context c = RuntimeEnvironment.getApplication();
		// Saved under the keys the app reads at start, so SplashActivity finds a saved account
		// even after MyApp.user is cleared.
		SPUtils.save(c, "login_phone", phone);
		SPUtils.save(c, "account_info", new ObjectMapper().writeValueAsString(MyApp.user));
		return phone;
	}

	public static void grant() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
	}

	/** Runs the main looper until the background tasks are done and no message is due. */
	public static void settle() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		// Needs three quiet passes in a row, 30 ms apart, so work posted just as the pool drains
		// is still caught. Gives up after 20 s without failing.
		while (quiet < 3 && System.currentTimeMillis() < end) {
			main.idle();
			// The pool's own counts miss a task a thread has taken but not begun, so starting()
			// covers that gap.
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !main.isIdle() || starting();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				// On interrupt it returns at once, and work may be left unfinished.
				return;
			}
		}
	}

	/** A task handed to a pool thread that has not begun it yet (the pool counts it nowhere), or one at work. */
	static boolean starting() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Idle pool threads wait for work and are not RUNNABLE, so a RUNNABLE one is busy.
			if (t.getName().startsWith("AsyncTask #") && t.getState() == Thread.State.RUNNABLE) {
				return true;
			}
		}
		return false;
	}

	/** Lets the clock run on (delayed messages, countdowns), then settles. */
	public static void settle(Duration time) {
		settle();
		// Advances only the main looper's clock. The settles around it catch work started before
		// and after.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		settle();
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return a;
	}

	public static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** The intent of the next screen the app started, or null. */
	public static Intent nextIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the next screen the app asked for, as the system would; null when there is none. */
	@SuppressWarnings("unchecked")
	public static Activity next() {
		Intent in = nextIntent();
		// An intent without a component is treated like an empty queue.
		if (in == null || in.getComponent() == null) {
			return null;
		}
		try {
			return start((Class<Activity>) Class.forName(in.getComponent().getClassName()), in);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
