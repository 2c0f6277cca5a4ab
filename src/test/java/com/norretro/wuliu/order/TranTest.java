/*
 * Robolectric tests of the transit and sign flows on TranDetailActivity, run against the backend
 * that AppTest provides. open reaches the detail screen through the home shortcut and the
 * number-input screen, and direct starts it with its "type" and "nos" extras. locate sets the GPS
 * fix that the screen reports as the current place. Each test submits and then checks the toast,
 * whether the screen finishes, and the last step the backend holds for the waybill. Every click
 * that reaches the backend is followed by settle() before its outcome is asserted.
 */
package com.norretro.wuliu.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.AppTest;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MainActivity;
import com.norretro.wuliu.MainFragmentTest;
import com.norretro.wuliu.views.ImageListView;

import freight.backend.Backend;

/** Transit and sign from home: the number input, then TranDetailActivity. */
public class TranTest extends AppTest {
	/**
	 * The logged-in user's phone, also given to MainFragmentTest.bill as the waybill's party and
	 * expected back as the step's maker.
	 */
	static final String ME = "13800000005";

	/** the device's position, as its GPS last reported it */
	static void locate(double lat, double lon) {
		// Builds a GPS fix stamped with the current time.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Stored as the last known GPS location of the LocationManager shadow, taken from the
		// application context.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** From home: the shortcut, the number typed in the input screen, and the detail screen it opens. */
	static TranDetailActivity open(int shortcut, String title, String no) {
		MainActivity home = start(MainActivity.class);
		home.findViewById(shortcut).performClick();
		// next() gives the activity the click started, and the cast fails if the shortcut opened
		// some other screen.
		TranInputActivity input = (TranInputActivity) next();
		// The input screen's title tells which flow the shortcut chose.
		assertEquals(title, BookingTest.text(input, R.id.title_value));
		((TextView) input.findViewById(R.id.tran_no)).setText(no);
		input.findViewById(R.id.ok).performClick();
		TranDetailActivity t = (TranDetailActivity) next();
		// Lets the detail screen finish loading the waybill, so callers can read its fields
		// straight away.
		settle();
		return t;
	}

	/**
	 * Skips home and the input screen: "type" is Constant.TYPE_TRAN or TYPE_SIGN, and "nos" is the
	 * waybill number.
	 */
	static TranDetailActivity direct(String type, String no) {
		return start(TranDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), TranDetailActivity.class)
				.putExtra("type", type).putExtra("nos", no));
	}

	@Test
	public void transitFromHomeAddsTheStepWhereTheDeviceIs() throws Exception {
		loginAs(ME, "3", "钱七");
		MainFragmentTest.bill("WB800", ME);
		// This fix is expected to show below as 北京市 朝阳区 in tran_location, while pre_tran_location
		// keeps the waybill's earlier place.
		locate(39.92, 116.44);
		TranDetailActivity t = open(R.id.tansit, "中转", "WB800");
		assertEquals("WB800", BookingTest.text(t, R.id.tran_no));
		assertEquals("上海市 虹口区", BookingTest.text(t, R.id.pre_tran_location));
		assertEquals("北京市 朝阳区", BookingTest.text(t, R.id.tran_location));
		assertEquals("正常", BookingTest.text(t, R.id.tran_state));

		t.findViewById(R.id.tran_state).performClick();
		settle();
		// Item 1 of the state picker switches the state from 正常 to 异常.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
		assertEquals("异常", BookingTest.text(t, R.id.tran_state));
		((TextView) t.findViewById(R.id.remark)).setText("外箱破损");
		// Attaching both media makes the step carry a pics file and a video file.
		BookingTest.addPhotoAndVideo(t, (ImageListView) t.findViewById(R.id.image_list));
		t.findViewById(R.id.submit).performClick();
		settle();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertTrue(t.isFinishing());

		// The submitted transit is the waybill's last step, with status "013", the fix's place,
		// the remark as memo and the user as maker.
		Backend.Step s = backend.waybill("WB800").last();
		assertEquals("013", s.status);
		assertEquals("北京市 朝阳区", s.place);
		assertEquals("外箱破损", s.memo);
		assertEquals(ME, s.maker);
		assertNotNull(backend.file(s.pics));
		assertNotNull(backend.file(s.video));
	}

	@Test
	public void signNeedsTheWaybillsCodeAndEndsItsOperations() throws Exception {
		loginAs(ME, "4", "孙八");
		MainFragmentTest.bill("WB900", ME);
		TranDetailActivity t = open(R.id.sign, "签收", "WB900");
		// In sign mode the label reads 签收: and the sign-code field is shown.
		assertEquals("签收:", BookingTest.text(t, R.id.label_state));
		assertEquals(View.VISIBLE, t.findViewById(R.id.qianshouma_layout).getVisibility());
		View submit = t.findViewById(R.id.submit);
		submit.performClick();
		// An empty code is refused with a prompt toast, and nothing waits on the backend.
		assertEquals("请输入签收码", ShadowToast.getTextOfLatestToast());

		String code = backend.signCode("WB900");
		// photo and video upload at each submit, once each
		BookingTest.addPhotoAndVideo(t, (ImageListView) t.findViewById(R.id.image_list));
		TextView field = (TextView) t.findViewById(R.id.qianshouma);
		// Builds a wrong code of the same length by dropping the first character and appending
		// '9', or '0' when that character is '9', so "4821" becomes "8219". The result always
		// differs from the code: if they matched, every character would be equal, and the appended
		// digit is chosen to differ from such a character.
		field.setText(code.substring(1) + (code.charAt(0) == '9' ? '0' : '9'));
		submit.performClick();
		settle();
		assertEquals("操作失败", ShadowToast.getTextOfLatestToast());
		// A wrong code fails on the server and leaves the screen open for another try.
		assertFalse(t.isFinishing());
		field.setText(code);
		submit.performClick();
		settle();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertTrue(t.isFinishing());
		// A successful sign adds a last step with status "015" and stores its photo.
		assertEquals("015", backend.waybill("WB900").last().status);
		assertNotNull(backend.file(backend.waybill("WB900").last().pics));

		// a signed waybill can be neither transited nor signed again
		Activity again = direct(Constant.TYPE_TRAN, "WB900");
		// The refusal shows as a toast as soon as the screen opens, and the screen finishes
		// itself.
		assertEquals("中转无法继续操作", ShadowToast.getTextOfLatestToast());
		assertTrue(again.isFinishing());
		// a waybill limited to its destination is signed there only (the device is in Shanghai)
		MainFragmentTest.bill("WB901", ME, "locaLimit", "1");
		assertTrue(direct(Constant.TYPE_SIGN, "WB901").isFinishing());
		// The refused sign adds no step: only the waybill's first step remains.
		assertEquals(1, backend.waybill("WB901").steps.size());
	}

	@Test
	public void theSignLimitHoldsWhenTheFixComesBeforeTheHistoryAndTransitIsNotLimited() throws Exception {
		loginAs(ME, "4", "孙八");
		MainFragmentTest.bill("WB902", ME, "locaLimit", "1");
		ActivityController<TranDetailActivity> c;
		synchronized (backend) { // the backend answers the history only after the fix (Shanghai) has come
			c = Robolectric.buildActivity(TranDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
					TranDetailActivity.class).putExtra("type", Constant.TYPE_SIGN).putExtra("nos", "WB902")).setup();
			// The main looper runs the activity's queued startup while the backend is still
			// locked, so the fix is handled before the history can be answered.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the lock is released, the history request completes.
		settle();
		assertTrue(c.get().isFinishing());
		// The same limited waybill still opens for transit.
		assertFalse(direct(Constant.TYPE_TRAN, "WB902").isFinishing());
	}
}
