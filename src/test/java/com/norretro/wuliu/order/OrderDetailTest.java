/*
 * Tests the waybill detail screen, its map and its step list against the backend. book inserts one
 * waybill with fixed parties, places and start coordinates. step adds a transit or sign step with
 * place, coordinates, memo and media, and open starts an activity with the number under the given
 * extra. text joins TextView contents with spaces, so one assertion can check a whole screen
 * region. Tests cover parties, fees and goods rows, step icons, copying and calling, the steps tab
 * and a read-only step, map markers and the info window, the pull-to-refresh step list, and
 * closing on an unknown number or a stopped backend.
 */
package com.norretro.wuliu.order;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.baidu.mapapi.map.*;
import com.beldavik.wuliu.R;
import com.norretro.wuliu.*;
import com.norretro.wuliu.netbean.SearchWayBillDetial.GoodsList;
import com.norretro.wuliu.setting.SettingsActivity;
import com.norretro.wuliu.utils.NetUtils;
import com.qhm123.android.simpletouchimageview.TouchImageActivity;

import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import freight.backend.Backend;

/** Waybill detail (OrderDetailActivityV2), its map (OverlayDemo) and step list (OrderDetailActivity). */
public class OrderDetailTest extends AppTest {
	static final String NO = "WB2001";

	/**
	 * Arguments are read as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException
	 * on the last key, and a repeated key keeps its last value.
	 */
	static Map<String, String> form(String... kv) {
		Map<String, String> f = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			f.put(kv[i], kv[i + 1]);
		return f;
	}

	/** books a waybill in the backend stand-in as BookingActivity sends it */
	public static Backend.Waybill book(String no) {
		// X_code and Y_code carry the start latitude 31.2317 and longitude 121.4846. The map test
		// expects the first marker at that latitude.
		backend.call("InsertWayBill", form("wayBillNo", no, "StartPlace", "上海市 黄浦区", "EndPlace", "北京市 朝阳区",
				"X_code", "31.2317", "Y_code", "121.4846", "Consignor_Contacts", "张三", "Consignor_Phone", "13900000001",
				"Consignor_Cpcode", "6901234500017", "consigneeName", "李四", "consigneeCell", "13900000002",
				"consigneeCompany", "北京顺捷", "consigneeAddr", "建国路88号", "makerCell", "13900000001"));
		return backend.waybill(no);
	}

	/** a transit (012..014) or sign (015..017) step, as TranDetailActivity sends it */
	public static void step(String no, String status, String place, String lat, String lon, String pics, String video) {
		// Because codes compare as strings, "014" goes to TransitWayBill and "015" onward to
		// SignforWayBill. pics and video are passed as given, null for a step without media.
		backend.call(status.compareTo("015") < 0 ? "TransitWayBill" : "SignforWayBill", form("wayBillNo", no, "wayBillStatus", status,
				"reachcode", backend.signCode(no), "PlaceCity", place, "X_code", lat, "Y_code", lon, "Memo", "备注" + status,
				"PicURL", pics, "videoURL", video));
	}

	static void until(BooleanSupplier done) {
		// Polls at most 100 times with 100 ms settles each, about ten seconds of looper time, and
		// returns without failing if the condition never holds; the caller's next assertion then
		// reports it.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			settle(java.time.Duration.ofMillis(100));
	}

	static int icon(View v, int id) {
		// Drawables are compared by the resource id the shadow records they were created from. The
		// view must be an ImageView.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** the texts of these views, joined by spaces */
	static String text(View v, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids)
			b.append(b.length() > 0 ? " " : "").append(((TextView) v.findViewById(id)).getText());
		return b.toString();
	}

	static String text(Activity a, int... ids) {
		// Searching from the decor view finds ids anywhere in the activity's window.
		return text(a.getWindow().getDecorView(), ids);
	}

	static <T extends Activity> T open(Class<T> cls, String key, String no) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra(key, no));
	}

	@Test
	public void detailShowsPartiesFeesOrderTimeAndGoods() {
		Backend.Waybill w = book(NO);
		// Fees, goods and the counterpart are set on the returned waybill after booking and before
		// the screen opens, and the assertions expect them on screen.
		w.freight = "120";
		w.amount = "100";
		w.goods.add(goods("钢管", "http://api.freight.example:17456/files/g.jpg"));
		w.goods.add(goods("水泥", null));
		// the shipper's counterpart is the carrier
		w.shipperName = "王师傅";
		w.shipperCell = "13900000003";
		backend.addUser(w.shipperCell, "3", "王师傅");
		backend.user(w.shipperCell).cpCode = "6901234500024";
		OrderDetailActivityV2 a = open(OrderDetailActivityV2.class, "tran_no", NO);
		// Fees appear with their labels, and the order time must equal the backend's own
		// w.orderTime.
		assertEquals(NO + " 北京顺捷 李四 13900000002 建国路88号 北京顺捷货运有限公司 王师傅 13900000003 运费：120 实付：100 " + w.orderTime,
				text(a, R.id.order_no, R.id.receive_unit, R.id.receive_name, R.id.recevie_phone, R.id.receive_location,
						R.id.tran_unit, R.id.tran_name, R.id.tran_phone, R.id.cost, R.id.realcost, R.id.order_time));
		ViewGroup goods = (ViewGroup) a.findViewById(R.id.goods_list);
		assertEquals(2, goods.getChildCount());
		assertEquals("钢管 数量：3", text(goods.getChildAt(0), R.id.good_name, R.id.good_no));
		// Only the first goods row has a picture URL, so only it shows an icon while settings
		// allow images.
		assertEquals(View.VISIBLE, goods.getChildAt(0).findViewById(R.id.good_icon).getVisibility());
		assertEquals(View.GONE, goods.getChildAt(1).findViewById(R.id.good_icon).getVisibility());

		// settings: images off -> the goods rows show no picture
		start(SettingsActivity.class).findViewById(R.id.show_image).performClick();
		goods = (ViewGroup) open(OrderDetailActivityV2.class, "tran_no", NO).findViewById(R.id.goods_list);
		assertEquals(View.GONE, goods.getChildAt(0).findViewById(R.id.good_icon).getVisibility());
	}

	static GoodsList goods(String name, String pic) {
		GoodsList g = new GoodsList();
		g.setGoodsname(name);
		g.setGoodsspec("");
		// Every goods row gets quantity 3, which appears in the row's count text.
		g.setQty("3");
		g.setAmount("60");
		g.setPictureURL(pic);
		return g;
	}

	@Test
	public void stepIconsFollowTheWaybillStepStatus() {
		String[] states = { "提交运单", "客户确认", "在途跟踪", "签收确认" };
		// Bill s gets min(s, 2) transit steps at 012, plus a sign step at 015 when s is 3. For
		// example, s = 2 has two transit steps, shows the third state label, and finishes icons 2
		// and 3 but not 4.
		for (int s = 0; s < 4; s++) {
			book(NO + s);
			for (int i = 0; i < Math.min(s, 2); i++)
				step(NO + s, "012", "江苏省 南京市", "32.0", "118.7", null, null);
			if (s == 3)
				step(NO + s, "015", "北京市 朝阳区", "39.9", "116.4", null, null);
			OrderDetailActivityV2 a = open(OrderDetailActivityV2.class, "tran_no", NO + s);
			assertEquals(states[s], text(a, R.id.order_state));
			int[] ids = { R.id.icon_step2, R.id.icon_step3, R.id.icon_step4 };
			for (int i = 0; i < 3; i++)
				assertEquals("status " + s + " step " + (i + 2), i < s,
						icon(a.getWindow().getDecorView(), ids[i]) == R.drawable.yundan_state_finish);
		}
	}

	@Test
	public void detailCopiesTheNumberCallsAPartyAndOpensMapAndStepList() {
		book(NO);
		OrderDetailActivityV2 a = open(OrderDetailActivityV2.class, "tran_no", NO);
		a.findViewById(R.id.copy_orderno).performClick();
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy button puts the bare number on the clipboard and confirms with a toast.
		assertEquals(NO, cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("运单编号已经复制您的剪切板上", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.recevie_phone).performClick();
		Intent call = nextIntent();
		// With the call permission granted, a tap on the consignee phone starts ACTION_CALL with a
		// tel: URI.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000002", call.getDataString());
		// without the runtime grant the dialer opens with the number
		shadowOf(a.getApplication()).denyPermissions(android.Manifest.permission.CALL_PHONE);
		a.findViewById(R.id.recevie_phone).performClick();
		assertEquals(Intent.ACTION_DIAL, nextIntent().getAction());

		a.findViewById(R.id.receive_item).performClick();
		// receive_item opens the map screen, and see_wuliu opens the step list, which shows the
		// same number.
		assertTrue(next() instanceof OverlayDemo);
		a.findViewById(R.id.see_wuliu).performClick();
		assertEquals(NO, text(next(), R.id.tran_no));
	}

	@Test
	public void stepsTabLoadsOnceNewestFirstAndAStepOpensReadOnlyWithPicturesAndVideo() {
		book(NO);
		// Both files are uploaded through NetUtils.uploadFile first, so the step carries the URLs
		// the backend returned.
		String pic = NetUtils.uploadFile(Constant.UploadPicture, png(), null);
		String video = NetUtils.uploadFile(Constant.UploadPictureV2, new byte[] { 0, 0, 0, 24 }, "2");
		// Steps are added 013 then 012, so newest first puts the 012 step at 0, the 013 step at 1
		// and the booking at 2.
		step(NO, "013", "江苏省 南京市 玄武区", "32.0487", "118.7979", pic, video);
		step(NO, "012", "北京市 朝阳区", "39.9215", "116.4434", null, null);
		OrderDetailActivityV2 a = open(OrderDetailActivityV2.class, "tran_no", NO);
		ListView list = (ListView) a.findViewById(R.id.wuliu_detail);
		((RadioButton) a.findViewById(R.id.wuliu)).setChecked(true);
		settle();
		WuliuStepAdapter adapter = (WuliuStepAdapter) list.getAdapter();
		assertEquals("中转完成", adapter.getItem(0).getEventName());
		assertEquals("下单完成", adapter.getItem(2).getEventName());
		((RadioButton) a.findViewById(R.id.yundan)).setChecked(true);
		((RadioButton) a.findViewById(R.id.wuliu)).setChecked(true);
		settle();
		// Switching tabs away and back must keep the same adapter, showing the steps were fetched
		// only once.
		assertSame(adapter, list.getAdapter());

		shadowOf(list).performItemClick(1);
		TranDetailActivity t = (TranDetailActivity) next();
		assertEquals("中转异常 江苏省 南京市 备注013", text(t, R.id.product_state, R.id.tran_location, R.id.remark));
		// A step opened from the list is read-only, so its submit button is gone.
		assertEquals(View.GONE, t.findViewById(R.id.submit).getVisibility());
		ViewGroup grid = (ViewGroup) t.findViewById(R.id.grid_view);
		// The picture loads asynchronously, so the test waits until the first grid child is an
		// ImageView before counting.
		until(() -> grid.getChildAt(0) instanceof ImageView);
		assertEquals(1, grid.getChildCount());
		grid.getChildAt(0).performClick();
		Intent viewer = nextIntent();
		assertEquals(TouchImageActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(pic, viewer.getStringArrayListExtra("url").get(0));
		// A step with a video shows the video flag, and tapping video starts ACTION_VIEW with type
		// video/mp4.
		assertEquals(View.VISIBLE, t.findViewById(R.id.video_flag).getVisibility());
		t.findViewById(R.id.video).performClick();
		Intent play = nextIntent();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/mp4", play.getType());
	}

	static byte[] png() {
		// An 8 x 8 bitmap compressed to PNG gives real image bytes for the upload.
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void anUnknownNumberClosesTheDetailWithItsToast() {
		OrderDetailActivityV2 a = open(OrderDetailActivityV2.class, "tran_no", "NOSUCH");
		// An unknown number makes the screen toast a load failure and finish while it is being
		// created.
		assertTrue(a.isFinishing());
		assertEquals("很抱歉，加载运单详情失败!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mapPutsOneMarkerPerStepAndATapShowsItsPlace() {
		book(NO);
		step(NO, "012", "江苏省 南京市", "32.0487", "118.7979", null, null);
		OverlayDemo a = open(OverlayDemo.class, "no", NO);
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
		List<Marker> markers = map.getOverlays();
		// One marker for the booking and one for the single step: the first sits at the booked
		// latitude, the second at the step's longitude. R.id.now shows the time of the last step.
		assertEquals(2, markers.size());
		assertEquals(31.2317, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(118.7979, markers.get(1).getPosition().longitude, 1e-9);
		assertEquals(backend.waybill(NO).last().time, text(a, R.id.now));
		// a tap on the last step's marker, where the map is centred
		MapView view = (MapView) a.findViewById(R.id.bmapView);
		long t = SystemClock.uptimeMillis();
		// Only an ACTION_UP is sent, at the view's centre.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		assertEquals("江苏省 南京市", ((Button) map.getShownInfoWindow().getView()).getText().toString());

		// a number with no steps shows an empty map; no answer closes the map
		a = open(OverlayDemo.class, "no", "WB0000");
		assertEquals(0, ((MapView) a.findViewById(R.id.bmapView)).getMap().getOverlays().size());
		// After the backend stops, the request gets no answer, and the map screen toasts the load
		// failure and finishes.
		backend.stop();
		a = open(OverlayDemo.class, "no", NO);
		assertEquals("很抱歉，加载运单详情失败!", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void stepListShowsTheStepBeforeLastNewestFirstRefreshesAndOpensAStep() {
		book(NO);
		step(NO, "013", "江苏省 南京市", "32.0", "118.7", null, null);
		step(NO, "012", "浙江省 杭州市", "30.2", "120.1", null, null);
		OrderDetailActivity a = open(OrderDetailActivity.class, "tran_no", NO);
		// The header shows the state and place of the step before the last one; with 013 then 012
		// added, that is the 013 step.
		assertEquals("中转异常 江苏省 南京市", text(a, R.id.product_state, R.id.pre_tran_location));
		ListView list = (ListView) a.findViewById(R.id.step_list);
		// Child 0 is not a step row here, so children 1 and 2 are the newest (012) and the 013
		// step, each with its own icon resource.
		View newest = list.getChildAt(1), exception = list.getChildAt(2);
		assertEquals("中转完成", text(newest, R.id.state));
		assertEquals(R.drawable.order_success_icon, icon(newest, R.id.icon));
		assertEquals(R.drawable.tools_meun_forbidden_goods_normal, icon(exception, R.id.icon));

		// pull down from the top: the list loads again and shows the new step
		step(NO, "014", "北京市 朝阳区", "39.9", "116.4", null, null);
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		// DOWN near the top, twelve moves 50 px apart down to y = 600, then UP there.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		for (int y = 50; y <= 600; y += 50)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
		settle();
		// After the reload the step before last is the 012 one, and row 1 holds the new 014 step,
		// drawn with the same icon as the 013 step.
		assertEquals("中转完成", text(a, R.id.product_state));
		assertEquals("中转退回", text(list.getChildAt(1), R.id.state));
		assertEquals(R.drawable.tools_meun_forbidden_goods_normal, icon(list.getChildAt(1), R.id.icon));

		// Position 2 is the 012 step, and the opened screen shows that step's state.
		shadowOf(list).performItemClick(2);
		assertEquals("中转完成", text(next(), R.id.product_state));
	}
}
