/*
 * Tests the driver's home screen against the in-test backend. Waybills are booked through
 * backend.call and the list is moved with synthetic touch drags. Each test then reads rows,
 * visibilities, texts and the next started intent. Paging comes from dragging to the list's end
 * and refresh from dragging down at the top, each followed by settling. Scanning is tested with a
 * real CaptureActivity fed a generated QR frame, and also by answering the scanner's result
 * directly.
 */
package com.norretro.wuliu.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.beldavik.wuliu.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norretro.wuliu.AppTest;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.netbean.DefaultBean;
import com.norretro.wuliu.netbean.DriverBill;
import com.norretro.wuliu.order.OrderDetailActivityV2;
import com.norretro.wuliu.order.TranNoListActivity;
import com.norretro.wuliu.utils.NetUtils;

/** The driver's home: current bills (loading, paging, refresh, opening, empty view, unread mark), the "me" tab, scanning. */
public class CurrentBillDriverTest extends AppTest {
	private static final String DRIVER = "13900000001";

	/** a waybill a shipper booked with this driver as carrier */
	private static void book(String no, String driver) {
		// Inserts through the backend's InsertWayBill call with the driver's phone in
		// Shipper_Phone, which is what puts the bill in that driver's list; a return string of "1"
		// marks success.
		Map<String, String> f = new HashMap<String, String>();
		f.put("wayBillNo", no);
		f.put("StartPlace", "上海");
		f.put("EndPlace", "杭州");
		f.put("Shipper_Phone", driver);
		f.put("consigneeName", "收货人" + no);
		f.put("Consignor_Contacts", "货主" + no);
		assertEquals("1", ((DefaultBean) backend.call("InsertWayBill", f)).getReturnString());
	}

	/** a finger drag on the view from (x0,y0) to (x1,y1), slow enough not to fling */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		// Ten moves 100 ms apart walk the finger in a straight line; move 5, at t+500, is at the
		// midpoint. The last move repeats the end point 400 ms later, so the release velocity is
		// near zero.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10,
					y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1400, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x1, y1, 0));
		settle();
	}

	private static int rows(ListView list) {
		// Header and footer views are subtracted so that only bill rows are counted.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void billsLoadPageRefreshAndOpen() throws Exception {
		loginAs(DRIVER, "3", "张师傅");
		for (int i = 1; i <= 12; i++)
			book(String.format("CB%02d", i), DRIVER);
		// A bill for another phone must not appear, so twelve of the thirteen bills are the
		// driver's.
		book("OTHER1", "13900000009");
		CurrentBillActivity a = start(CurrentBillActivity.class);
		PullToRefreshListView ptr = a.findViewById(R.id.bills_list);
		ListView list = ptr.getRefreshableView();
		// The first page holds 10 rows, newest first, so CB12 is on top.
		assertEquals(10, rows(list));
		assertEquals("CB12", rowNo(list, 0));
		assertEquals(View.GONE, a.findViewById(R.id.emptyview).getVisibility());

		// scrolled to the end, the next page comes; the backend said the last page, so no more
		for (int i = 0; i < 8 && rows(list) < 12; i++)
			drag(list, 100, list.getHeight() - 10, 100, 10);
		assertEquals(12, rows(list));
		// Bills added after the last page are not fetched by further drags to the end.
		for (int i = 13; i <= 25; i++)
			book("CB" + i, DRIVER);
		for (int i = 0; i < 4; i++)
			drag(list, 100, list.getHeight() - 10, 100, 10);
		assertEquals(12, rows(list));

		// pulled down from the top, the list is fetched again from its first page
		list.setSelection(0);
		settle();
		drag(ptr, 100, 10, 100, ptr.getHeight() - 10);
		settle(Duration.ofMillis(500));
		// The refresh reloads page one: again 10 rows, now topped by the newest bill, CB25.
		assertEquals(10, rows(list));
		assertEquals("CB25", rowNo(list, 0));

		list.setSelection(0);
		settle();
		// The first bill row's child index is the header count minus the first visible position;
		// with 1 header at position 0 that is child 1.
		View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		Intent in = nextIntent();
		assertEquals(OrderDetailActivityV2.class.getName(), in.getComponent().getClassName());
		assertEquals("CB25", in.getStringExtra("tran_no"));
		// the driver's counterpart is the consignor
		Activity d = start(OrderDetailActivityV2.class, in);
		assertEquals("托运方:", ((TextView) d.findViewById(R.id.chengyun_label1)).getText().toString());
		assertEquals("货主CB25", ((TextView) d.findViewById(R.id.tran_name)).getText().toString());
	}

	/**
	 * Positions are offset by the header count before the bill's number is read.
	 */
	private static String rowNo(ListView list, int i) {
		return ((DriverBill.Bill) list.getItemAtPosition(list.getHeaderViewsCount() + i))
				.getWayBillNo();
	}

	@Test
	public void emptyViewAndUnreadMark() throws Exception {
		loginAs(DRIVER, "3", "张师傅");
		CurrentBillActivity a = start(CurrentBillActivity.class);
		// With no bills, the empty view shows and no unread mark appears yet.
		assertEquals(View.VISIBLE, a.findViewById(R.id.emptyview).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.new_message).getVisibility());

		backend.addPushMsg(DRIVER, "CB01", "您有一张待承运的运单CB01");
		// The screen is started again after the push message is added, and that new start is the
		// one checked for the mark.
		a = start(CurrentBillActivity.class);
		assertEquals(View.VISIBLE, a.findViewById(R.id.new_message).getVisibility());
	}

	@Test
	public void meTabShowsCountsStatusAndAvatar() throws Exception {
		loginAs(DRIVER, "3", "张师傅");
		book("CB01", DRIVER);
		book("CB02", DRIVER);
		Map<String, String> card = new HashMap<String, String>();
		card.put("stPhone", DRIVER);
		card.put("cardcode", "6222020200112233");
		card.put("bankname", "中国工商银行");
		backend.call("InsertBankCard", card);
		// A 60×40 PNG is uploaded as the avatar before the screen starts, so the me tab has one to
		// load.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		assertNotNull(NetUtils.uploadFile(Constant.UploadPictureV2, png.toByteArray(), NetUtils.FILE_TYPE_AVATAR));

		CurrentBillActivity a = start(CurrentBillActivity.class);
		TextView status = a.findViewById(R.id.auth_status), name = a.findViewById(R.id.me_name),
				info = a.findViewById(R.id.verify_info);
		int grey = a.getResources().getColor(R.color.hint_text_color);
		// Each row holds the verification code, the status text, and the name shown, which is the
		// real name only for "1".
		String[][] cases = { { "0", "未通过", "未认证" }, { "1", "通过", "张师傅" }, { "2", "待审核", "未认证" },
				{ "3", "审核未通过", "未认证" } };
		for (String[] c : cases) {
			// Only code "3" gets a rejection reason, which shows in verify_info next to a red
			// status.
			backend.setDriverVerified(DRIVER, c[0], c[0].equals("3") ? "证件照不清晰" : null);
			a.findViewById(R.id.my_info).performClick();
			settle();
			assertEquals(View.VISIBLE, a.findViewById(R.id.my_layout).getVisibility());
			assertEquals("2", ((TextView) a.findViewById(R.id.bills_num)).getText().toString());
			assertEquals("1", ((TextView) a.findViewById(R.id.card_num)).getText().toString());
			assertEquals(c[1], status.getText().toString());
			assertEquals(c[2], name.getText().toString());
			assertEquals(c[0].equals("3") ? Color.RED : grey, status.getCurrentTextColor());
			assertEquals(c[0].equals("3") ? View.VISIBLE : View.GONE, info.getVisibility());
		}
		assertEquals("证件照不清晰", info.getText().toString());

		ImageView me = a.findViewById(R.id.me);
		// The avatar arrives off the main thread, so this polls up to 100 times at 50 ms (5 s),
		// idling the looper so the posted result is applied.
		for (int i = 0; i < 100 && me.getDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(40, ((BitmapDrawable) me.getDrawable()).getBitmap().getWidth());
	}

	/** taps the scan button, checks it opened the scanner and returns the scanner's intent */
	private static Intent openScanner(CurrentBillActivity a) {
		a.findViewById(R.id.scan).performClick();
		assertEquals(CaptureActivity.class.getName(), nextIntent().getComponent().getClassName());
		// The for-result intent is returned so that a reply can be matched to this request.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	private static void scan(CurrentBillActivity a, String text) {
		shadowOf(a).receiveResult(openScanner(a), Activity.RESULT_OK, new Intent().putExtra("resutl", text));
		settle();
	}

	@Test
	public void scanOfLoginQrCodeLogsWebSessionIn() throws Exception {
		loginAs(DRIVER, "3", "张师傅");
		CurrentBillActivity a = start(CurrentBillActivity.class);
		Intent scanner = openScanner(a);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scanner).setup().get();
		// The camera is a private field of CaptureActivity, so reflection reads it to learn the
		// preview size.
		Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		String code = backend.newLoginCode();
		// The QR code is drawn at the preview size, so each matrix cell maps to one frame pixel.
		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.width, size.height);
		// An NV21 frame is width×height luma bytes followed by half as many chroma bytes; 640×480
		// gives 460800. Chroma is filled with 128, the neutral value.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				nv21[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(nv21);
		assertTrue(capture.isFinishing());

		// The capture's own result code and intent are handed back to the home screen, as the
		// system would do.
		shadowOf(a).receiveResult(scanner, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		settle();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertEquals(DRIVER, backend.loginCodeUser(code));
	}

	@Test
	public void scanRoutesByTheCodesForm() throws Exception {
		loginAs(DRIVER, "3", "张师傅");
		CurrentBillActivity a = start(CurrentBillActivity.class);
		// A login code made 4 minutes earlier is refused with the timeout toast.
		scan(a, backend.newLoginCode(4 * 60 * 1000));
		assertEquals("找不到数据或者时间超过3分钟超时", ShadowToast.getTextOfLatestToast());
		backend.addUser(DRIVER, "3", "张师傅"); // registered anew: the GUID the app holds is stale
		scan(a, backend.newLoginCode());
		assertEquals("参数有问题，找不到该用户", ShadowToast.getTextOfLatestToast());

		// Both GB0001 and a ;-separated pair open TranNoListActivity, with the raw text in "nos".
		for (String code : new String[] { "GB0001", "CB01;CB02" }) {
			scan(a, code);
			Intent in = nextIntent();
			assertEquals(TranNoListActivity.class.getName(), in.getComponent().getClassName());
			assertEquals(code, in.getStringExtra("nos"));
		}
		// A single plain number opens the waybill detail instead, under "tran_no".
		scan(a, "CB01");
		Intent in = nextIntent();
		assertEquals(OrderDetailActivityV2.class.getName(), in.getComponent().getClassName());
		assertEquals("CB01", in.getStringExtra("tran_no"));
	}
}
