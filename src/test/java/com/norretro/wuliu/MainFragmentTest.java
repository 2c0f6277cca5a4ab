/*
 * Tests the shipper home screen in MainActivity: switching among its three fragments by tab,
 * waybill search with paging, opening a detail screen, the search history suggestions, and routing
 * of scanned text. Each test logs in a role "1" user and books waybills directly in the backend
 * before starting the activity, then drives the views by clicks and settle calls. The helpers here
 * book bills, answer the scanner request and read the suggestion rows.
 */
package com.norretro.wuliu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.beldavik.wuliu.R;
import com.google.zxing.client.android.CaptureActivity;
import com.norretro.wuliu.netbean.DefaultBean;
import com.norretro.wuliu.netbean.DriverBill;
import com.norretro.wuliu.netbean.WayBillList;
import com.norretro.wuliu.order.OrderDetailActivityV2;
import com.norretro.wuliu.order.TranNoListActivity;
import com.norretro.wuliu.views.AdvancedAutoCompleteTextView;
import com.norretro.wuliu.views.AutoCompleteAdapter;

/** The shipper's home: its tabs, the search with its history, and the scan from home. */
public class MainFragmentTest extends AppTest {
	/**
	 * Serves as the logged-in phone and as maker and consignor of every bill these tests book.
	 */
	static final String ME = "13800000001";

	/** A waybill booked in the backend as BookingActivity books one (maker and consignor: phone). */
	public static void bill(String no, String phone, String... more) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("wayBillNo", no);
		p.put("StartPlace", "上海市 虹口区");
		p.put("EndPlace", "北京市 朝阳区");
		p.put("Consignor_Phone", phone);
		p.put("consigneeCell", "13900000009");
		p.put("makerCell", phone);
		// Extra fields come as key, value pairs that override the defaults; an odd trailing key is
		// dropped because the loop needs both i and i + 1.
		for (int i = 0; i + 1 < more.length; i += 2)
			p.put(more[i], more[i + 1]);
		// The backend reports a successful insert with the return string "1".
		assertEquals("1", ((DefaultBean) backend.call("InsertWayBill", p)).getReturnString());
	}

	/** Answers the scanner the activity just started with this text, as CaptureActivity does. */
	public static void answerScan(Activity a, String text) {
		// Takes the pending startActivityForResult request, so a scan click must come before each
		// call.
		Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), req.getComponent().getClassName());
		// The text goes under the extra key "resutl" exactly as spelled, and the settle that
		// follows lets the screen finish handling the result.
		shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("resutl", text));
		settle();
	}

	static boolean shown(Fragment f) {
		// Judges a tab by its fragment root's own visibility flag, not by whether any ancestor is
		// visible.
		return f.getView().getVisibility() == View.VISIBLE;
	}

	@Test
	public void homeTabsShowOneAtATimeAndMyWaybillsLoadWhenFirstShown() throws Exception {
		loginAs(ME, "1", "张三");
		bill("WB100", ME);
		MainActivity a = start(MainActivity.class);
		Fragment home = a.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
		Fragment mine = a.getSupportFragmentManager().findFragmentById(R.id.tran_fragment);
		Fragment settings = a.getSupportFragmentManager().findFragmentById(R.id.setting_fragment);
		assertTrue(shown(home) && !shown(mine) && !shown(settings));
		ListView list = (ListView) mine.getView().findViewById(R.id.tran_list);
		// Before the tab is first shown, the list holds only header and footer rows (count minus
		// footers equals headers), so no bill has loaded yet.
		assertEquals(list.getHeaderViewsCount(), list.getAdapter().getCount() - list.getFooterViewsCount());

		a.findViewById(R.id.tab_my).performClick();
		settle();
		assertTrue(!shown(home) && shown(mine) && !shown(settings));
		// The first data row sits right after the headers, so its position equals the header
		// count.
		assertEquals("WB100", ((DriverBill.Bill) list.getItemAtPosition(list.getHeaderViewsCount())).getWayBillNo());

		a.findViewById(R.id.settings).performClick();
		settle();
		assertTrue(!shown(home) && !shown(mine) && shown(settings));
		a.findViewById(R.id.index_page).performClick();
		settle();
		assertTrue(shown(home) && !shown(mine) && !shown(settings));
	}

	@Test
	public void searchPagesResultsOpensDetailAndKeepsHistory() throws Exception {
		loginAs(ME, "1", "张三");
		// Books WB200 to WB211, twelve bills, so a page of ten leaves two for page two.
		for (int i = 0; i < 12; i++)
			bill(String.format("WB2%02d", i), ME);
		MainActivity a = start(MainActivity.class);
		View layout2 = a.findViewById(R.id.layout2);
		assertEquals(View.GONE, layout2.getVisibility());
		a.findViewById(R.id.search_key).performClick();
		// The clock advance lets a delayed step run before the search layout turns visible.
		settle(Duration.ofMillis(200));
		assertEquals(View.VISIBLE, layout2.getVisibility());

		AdvancedAutoCompleteTextView key = (AdvancedAutoCompleteTextView) a.findViewById(R.id.search_key1);
		key.setText("WB2");
		a.findViewById(R.id.search_title).performClick();
		settle();
		ListView results = (ListView) a.findViewById(R.id.search_result);
		// "WB2" matches all twelve bills, but the first page holds ten.
		assertEquals(10, results.getAdapter().getCount());
		// scrolled to the end: the next page is appended
		results.setSelection(9);
		settle(Duration.ofMillis(100));
		assertEquals(12, results.getAdapter().getCount());
		// past the end: the empty page 3 keeps the rows
		results.setSelection(11);
		settle(Duration.ofMillis(100));
		assertEquals(12, results.getAdapter().getCount());

		WayBillList.WayBill first = (WayBillList.WayBill) results.getAdapter().getItem(0);
		shadowOf(results).performItemClick(0);
		settle();
		Intent detail = nextIntent();
		assertEquals(OrderDetailActivityV2.class.getName(), detail.getComponent().getClassName());
		// The detail screen receives the clicked row's waybill number as tran_no and also gets an
		// orderDetail extra.
		assertEquals(first.getWayBillNo(), detail.getStringExtra("tran_no"));
		assertTrue(detail.hasExtra("orderDetail"));

		// the key joins the suggestions; a suggestion's delete removes it; the last row clears all
		key.setText("WB211");
		a.findViewById(R.id.search_title).performClick();
		settle();
		// Both searched keys are now history. suggestions sorts every row but the last, so history
		// order does not matter while the clear-history row must stay last.
		assertEquals(List.of("WB2", "WB211", Constant.CLEAR_HISTORY), suggestions(key, ""));
		// Builds row 0 straight from the adapter, whose items are unsorted, so the test reads
		// which entry it holds before deleting it.
		View row = key.getAdapter().getView(0, null, new FrameLayout(a));
		String removed = ((TextView) row.findViewById(R.id.auto_complete_text)).getText().toString();
		row.findViewById(R.id.auto_complete_delete).performClick();
		List<String> left = suggestions(key, "");
		assertEquals(2, left.size());
		assertFalse(left.contains(removed));
		// Of the two rows left, row 1 is the clear-history row, so clicking it calls deleteAll and
		// the next filter returns nothing.
		key.getAdapter().getView(1, null, new FrameLayout(a)).performClick();
		assertTrue(suggestions(key, "").isEmpty());
	}

	/** the suggestion rows the drop-down shows for this text */
	static List<String> suggestions(AdvancedAutoCompleteTextView key, String text) {
		AutoCompleteAdapter ad = (AutoCompleteAdapter) key.getAdapter();
		// Filtering is asynchronous, so settle must run before the adapter's items reflect the
		// text.
		ad.getFilter().filter(text);
		settle();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++)
			rows.add(ad.getItem(i));
		// Sorting the subList view sorts those rows in place within rows, so [b, a, CLEAR] becomes
		// [a, b, CLEAR]. Math.max keeps the range valid for an empty result.
		Collections.sort(rows.subList(0, Math.max(0, rows.size() - 1)));
		return rows;
	}

	@Test
	public void scanFromHomeIsRoutedByItsText() throws Exception {
		loginAs(ME, "1", "张三");
		MainActivity a = start(MainActivity.class);
		View scan = a.findViewById(R.id.scan);

		// A fresh login code scanned from home is bound to the logged-in phone and brings up the
		// success toast.
		String code = backend.newLoginCode();
		scan.performClick();
		answerScan(a, code);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertEquals(ME, backend.loginCodeUser(code));
		scan.performClick();
		// A code issued four minutes back is rejected with the timeout toast.
		answerScan(a, backend.newLoginCode(4 * 60 * 1000));
		assertEquals("找不到数据或者时间超过3分钟超时", ShadowToast.getTextOfLatestToast());

		scan.performClick();
		// Text with a semicolon opens TranNoListActivity with the whole text as "nos"; started
		// with the WB pair, that screen lists two rows.
		answerScan(a, "GB1;GB2");
		Intent list = nextIntent();
		assertEquals(TranNoListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("GB1;GB2", list.getStringExtra("nos"));
		scan.performClick();
		answerScan(a, "WB1;WB2");
		list = nextIntent();
		assertEquals(TranNoListActivity.class.getName(), list.getComponent().getClassName());
		ListView nos = (ListView) start(TranNoListActivity.class, list).findViewById(R.id.list);
		assertEquals(2, nos.getAdapter().getCount());

		scan.performClick();
		// A single waybill number opens the detail screen for that number.
		answerScan(a, "WB300");
		Intent detail = nextIntent();
		assertEquals(OrderDetailActivityV2.class.getName(), detail.getComponent().getClassName());
		assertEquals("WB300", detail.getStringExtra("tran_no"));
	}
}
