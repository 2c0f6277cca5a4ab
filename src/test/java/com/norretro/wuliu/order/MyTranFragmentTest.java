/*
 * Tests the "my waybills" tab of MainActivity against the backend. Tests log in, book bills
 * through MainFragmentTest.bill, advance them with step, open the tab with mine, and read views
 * through v. v searches inside the fragment at R.id.tran_fragment, so ids shared with the home tab
 * resolve to this tab. shown returns the listed numbers sorted, so assertions do not depend on
 * list order. The click, tap and pick helpers settle after acting, so posted work and backend
 * replies are applied before the next assertion. Tests cover the status tabs, the filter panel,
 * the group and time pickers, search and paging, and the edit mode that builds a QR code or hands
 * chosen bills to TranDetailActivity.
 */
package com.norretro.wuliu.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.AppTest;
import com.norretro.wuliu.MainActivity;
import com.norretro.wuliu.MainFragmentTest;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.QRCoderActivity;
import com.norretro.wuliu.netbean.DriverBill;

/** My waybills, the tab of MainActivity. */
public class MyTranFragmentTest extends AppTest {
	/**
	 * The phone every test logs in with and books its bills for.
	 */
	static final String ME = "13800000006";

	/** a step added in the backend as TranDetailActivity adds one */
	static void step(String no, String status) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("wayBillNo", no);
		p.put("wayBillStatus", status);
		p.put("reachcode", backend.signCode(no));
		p.put("PlaceCity", "南京市 玄武区");
		// The codes are three digits with leading zeros, so string order matches numeric order.
		// For example, "013".compareTo("015") < 0 picks TransitWayBill, while 015 and above go to
		// SignforWayBill.
		backend.call(status.compareTo("015") >= 0 ? "SignforWayBill" : "TransitWayBill", p);
	}

	/** MainActivity with the "my waybills" tab chosen */
	static MainActivity mine() {
		MainActivity a = start(MainActivity.class);
		a.findViewById(R.id.tab_my).performClick();
		settle();
		return a;
	}

	/** the waybill numbers the list shows, sorted */
	static List<String> shown(MainActivity a) {
		ListView l = (ListView) v(a, R.id.tran_list);
		List<String> nos = new ArrayList<String>();
		for (int i = l.getHeaderViewsCount(); i < l.getCount() - l.getFooterViewsCount(); i++)
			nos.add(((DriverBill.Bill) l.getItemAtPosition(i)).getWayBillNo());
		// Sorting removes the list's newest-first order from the comparison.
		Collections.sort(nos);
		return nos;
	}

	/** a view of the "my waybills" tab (the home tab has views of the same ids) */
	static View v(MainActivity a, int id) {
		return a.getSupportFragmentManager().findFragmentById(R.id.tran_fragment).getView().findViewById(id);
	}

	static void click(MainActivity a, int id) {
		v(a, id).performClick();
		settle();
	}

	/** taps the list row at this position (headers counted), as laid out */
	static void tap(ListView l, int pos) {
		// Settling first lets the list lay out its rows. getChildAt takes an index relative to the
		// first visible position, so pos must already be on screen.
		settle();
		View row = l.getChildAt(pos - l.getFirstVisiblePosition());
		l.performItemClick(row, pos, l.getItemIdAtPosition(pos));
		settle();
	}

	/** picks this item of the choice dialog just shown */
	static void pick(int item) {
		// Settling before the click lets the dialog's list view fill its rows.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		settle();
		shadowOf(d.getListView()).performItemClick(item);
		settle();
	}

	@Test
	public void stateTabsFilterByStatusCode() throws Exception {
		loginAs(ME, "1", "周一");
		for (String no : new String[] { "WB1", "WB2", "WB3", "WB4" })
			MainFragmentTest.bill(no, ME);
		step("WB2", "012");
		step("WB3", "013");
		step("WB4", "015");
		MainActivity a = mine();
		// This login has no unsigned tab. WB1 stays at its booked state while WB2, WB3 and WB4
		// reach 012, 013 and 015, so each remaining status tab should list exactly one bill.
		assertEquals(View.GONE, v(a, R.id.type_unsigned).getVisibility());
		assertEquals(Arrays.asList("WB1", "WB2", "WB3", "WB4"), shown(a));
		click(a, R.id.type_ordered);
		assertEquals(Arrays.asList("WB1"), shown(a));
		click(a, R.id.type_traned);
		assertEquals(Arrays.asList("WB2"), shown(a));
		click(a, R.id.type_exception);
		assertEquals(Arrays.asList("WB3"), shown(a));
		click(a, R.id.type_signed);
		assertEquals(Arrays.asList("WB4"), shown(a));
		click(a, R.id.type_all);
		assertEquals(4, shown(a).size());
		// a group picked reloads the list, which stays in view
		MainFragmentTest.bill("WB5", ME);
		click(a, R.id.group);
		// WB5 was booked after the list loaded, so five bills after picking group item 1 proves
		// the pick fetched the list again.
		pick(1);
		assertEquals(View.VISIBLE, v(a, R.id.tran_list).getVisibility());
		assertEquals(5, shown(a).size());
	}

	@Test
	public void filterPanelStatesCitiesAndAttachments() throws Exception {
		loginAs(ME, "1", "周一");
		MainFragmentTest.bill("WB1", ME);
		MainFragmentTest.bill("WB2", ME);
		step("WB2", "012");
		BookingTest.regions();
		MainActivity a = mine();
		View panel = v(a, R.id.select_layout);
		click(a, R.id.select);
		assertEquals(View.VISIBLE, panel.getVisibility());
		ListView options = (ListView) v(a, R.id.select_list);
		// The panel lists seven states. Tapping row 0 clears its right-hand compound drawable, and
		// the search then leaves out WB1, which never left its booked state.
		assertEquals(7, options.getCount());
		tap(options, 0); // 下单完成 off
		assertNull(((TextView) options.getChildAt(0)).getCompoundDrawables()[2]);
		click(a, R.id.start_search);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(Arrays.asList("WB2"), shown(a));

		click(a, R.id.select);
		click(a, R.id.select_start);
		// The start-place list holds only the add row at first. A picked city is inserted above
		// it, giving two rows, and that row's delete button takes it out again.
		assertEquals(1, options.getCount());
		tap(options, 0); // 添加地点
		BookingTest.pickCity(a, "南京市", "鼓楼区");
		settle();
		assertEquals(2, options.getCount());
		assertEquals("南京市 鼓楼区", ((TextView) options.getChildAt(0).findViewById(R.id.select_hasmeo)).getText().toString());
		options.getChildAt(0).findViewById(R.id.delete).performClick();
		settle();
		assertEquals(1, options.getCount());
		// The end-place list is kept apart from the start list and again begins with only the add
		// row.
		click(a, R.id.select_end);
		tap(options, 0);
		BookingTest.pickCity(a, "广州市", "天河区");
		settle();
		assertEquals(2, options.getCount());

		click(a, R.id.select_attch);
		// The attachment list has two rows. Tapping the first one gives it a right-hand check
		// drawable.
		assertEquals(2, options.getCount());
		assertEquals("有图片信息", ((TextView) options.getChildAt(0)).getText().toString());
		tap(options, 0);
		assertNotNull(((TextView) options.getChildAt(0)).getCompoundDrawables()[2]);
	}

	@Test
	public void scrolledStateRowsToggleTheirOwnCodeAndNoStateEndsThePull() throws Exception {
		loginAs(ME, "1", "周一");
		MainFragmentTest.bill("WB1", ME);
		MainFragmentTest.bill("WB2", ME);
		step("WB2", "017");
		MainActivity a = mine();
		click(a, R.id.select);
		ListView options = (ListView) v(a, R.id.select_list);
		// Rows are walked from 6 down to 0, each scrolled into view with setSelection before tap,
		// since tap needs the row on screen. Unticking row 6 alone hides WB2, whose step is 017,
		// leaving only WB1.
		for (int i = 6; i >= 0; i--) { // 签收退回 first, scrolled into view
			options.setSelection(i);
			tap(options, i);
			if (i == 6) {
				click(a, R.id.start_search);
				assertEquals(Arrays.asList("WB1"), shown(a));
				click(a, R.id.select);
			}
		}
		// With every state unticked, the search is refused with a toast instead of a query.
		click(a, R.id.start_search);
		assertEquals("请选择状态", ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) v(a, R.id.tran_list);
		// A quick pull down from the top of the list. The pull header's progress bar must stay
		// hidden, since no state is chosen to load.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 300, 0));
		settle();
		assertEquals(View.GONE, list.findViewById(com.norretro.advanceWidget.R.id.head_progressBar).getVisibility());
	}

	@Test
	public void groupPickerFollowsTheRoleKnownWhenItOpensAndTimePicker() throws Exception {
		// just registered: MainActivity starts before MainFragment has fetched the user
		String guid = backend.addUser(ME, "2", "吴二");
		// The GUID and phone extras start MainActivity for the new user directly, and MyApp.user
		// already holds role 2 when the tab is opened.
		MainActivity a = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("GUID", guid).putExtra("phone", ME));
		assertEquals("2", MyApp.user.getRole());
		a.findViewById(R.id.tab_my).performClick();
		click(a, R.id.group);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// For role 2 the group dialog has three items, and item 2 sets the group label.
		assertEquals(3, d.getListView().getCount());
		pick(2);
		assertEquals("托运方", ((TextView) v(a, R.id.group)).getText().toString());
		TextView time = (TextView) v(a, R.id.time_limt);
		// The time filter starts at the one-month range, and item 1 of its dialog switches it to
		// all bills.
		assertEquals("近一个月运单", time.getText().toString());
		time.performClick();
		pick(1);
		assertEquals("全部运单", time.getText().toString());
	}

	@Test
	public void searchByNumberAndPaging() throws Exception {
		loginAs(ME, "1", "周一");
		// Twelve WB5xx bills plus XY1 make 13, more than one ten-row page. The first load shows
		// 10, and selecting the last row loads the other 3 within the 100 ms settle.
		for (int i = 0; i < 12; i++)
			MainFragmentTest.bill(String.format("WB5%02d", i), ME);
		MainFragmentTest.bill("XY1", ME);
		MainActivity a = mine();
		ListView list = (ListView) v(a, R.id.tran_list);
		assertEquals(10, shown(a).size());
		list.setSelection(list.getCount() - 1);
		settle(Duration.ofMillis(100));
		assertEquals(13, shown(a).size());

		// search_key reveals layout2, where the number typed into search_key1 is sent by
		// search_title; only the exact match WB511 remains.
		click(a, R.id.search_key);
		assertEquals(View.VISIBLE, v(a, R.id.layout2).getVisibility());
		((TextView) v(a, R.id.search_key1)).setText("WB511");
		click(a, R.id.search_title);
		assertEquals(Arrays.asList("WB511"), shown(a));
	}

	@Test
	public void editModeMakesAQrCodeAndOperatesTheChosenWaybills() throws Exception {
		loginAs(ME, "1", "周一");
		for (String no : new String[] { "WB1", "WB2", "WB3" })
			MainFragmentTest.bill(no, ME);
		step("WB3", "015");
		MainActivity a = mine();
		ListView list = (ListView) v(a, R.id.tran_list);
		TextView right = (TextView) v(a, R.id.title_right);
		// Before edit mode, tran_1 with nothing chosen only toasts. The first title_right click
		// enters edit mode, relabels the button and shows bottom1, and a second click with no rows
		// chosen toasts again.
		click(a, R.id.tran_1);
		assertEquals("请选择运单", ShadowToast.getTextOfLatestToast());
		right.performClick();
		assertEquals("生成二维码", right.getText().toString());
		assertEquals(View.VISIBLE, v(a, R.id.bottom1).getVisibility());
		right.performClick();
		assertEquals("请选择运单", ShadowToast.getTextOfLatestToast());
		int h = list.getHeaderViewsCount(); // newest first: WB3, WB2, WB1
		// In edit mode a tap marks a row instead of opening it. The first two rows are WB3 and
		// WB2, which the QR intent carries joined by a semicolon.
		tap(list, h);
		tap(list, h + 1);
		assertEquals(View.VISIBLE, list.getChildAt(h + 1 - list.getFirstVisiblePosition()).findViewById(R.id.select_mark).getVisibility());
		right.performClick();
		Intent qr = nextIntent();
		assertEquals(QRCoderActivity.class.getName(), qr.getComponent().getClassName());
		assertEquals("WB3;WB2", qr.getStringExtra("info"));
		assertNotNull(start(QRCoderActivity.class, qr).findViewById(R.id.qr_coders));

		// WB3, already at 015, is named in the refusal toast, yet the SIGN screen is still
		// started.
		click(a, R.id.sgin);
		assertEquals("运单：WB3无法进行操作!", ShadowToast.getTextOfLatestToast());
		assertEquals("SIGN", nextIntent().getStringExtra("type"));
		// Row h + 2 is WB1. The opened TranDetailActivity reports two chosen bills, and after
		// submit both WB1 and WB2 end at status 012 in the backend.
		tap(list, h + 2);
		click(a, R.id.tran_1);
		TranDetailActivity t = (TranDetailActivity) next();
		settle();
		assertEquals("已选择2张运单", BookingTest.text(t, R.id.list_selectNos));
		t.findViewById(R.id.submit).performClick();
		settle();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertEquals("012", backend.waybill("WB1").last().status);
		assertEquals("012", backend.waybill("WB2").last().status);
	}
}
