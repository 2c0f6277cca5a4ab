/*
 * Tests the driver's waybill list screen under Robolectric against the backend. bookTwelve books
 * twelve numbered waybills for the logged-in driver and signs the two highest. open starts the
 * screen and waits for its delayed first load, and shown reads the bill numbers between the list's
 * headers and footers. The first test checks that each status tab fetches its own page of at most
 * ten rows, that dragging up loads the rest and then asks for nothing more, and that a tapped row
 * opens the detail screen. The second checks that a recreated activity still holds one content
 * child and a loaded list.
 */
package com.norretro.wuliu.order;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.AppTest;
import com.norretro.wuliu.netbean.DriverBill;

/** The driver's "my waybills": the status tabs, paging and opening a bill (the edit mode has no driver branch). */
public class MyTranDriverTest extends AppTest {
	/**
	 * The phone used both to log in and as Shipper_Phone of every booked bill, so all bookTwelve
	 * bills belong to this account.
	 */
	private static final String DRIVER = "13900000003";

	/** MT01..MT12 (or another prefix) booked with this driver as carrier; the two newest signed */
	private static void bookTwelve(String prefix) {
		// Numbers are zero-padded to two digits: prefix MT gives MT01..MT12, and the newest-first
		// list then starts with MT12.
		for (int i = 1; i <= 12; i++) {
			Map<String, String> f = new HashMap<String, String>();
			f.put("wayBillNo", prefix + String.format("%02d", i));
			f.put("StartPlace", "上海");
			f.put("EndPlace", "南京");
			f.put("Shipper_Phone", DRIVER);
			backend.call("InsertWayBill", f);
		}
		for (String no : new String[] { prefix + "11", prefix + "12" }) {
			Map<String, String> f = new HashMap<String, String>();
			f.put("wayBillNo", no);
			// Status 015 plus the backend's sign code for that number makes SignforWayBill accept
			// the step, which moves MT11 and MT12 into the signed tab.
			f.put("wayBillStatus", "015");
			f.put("reachcode", backend.signCode(no));
			backend.call("SignforWayBill", f);
		}
	}

	private static MyTranListActivity open() {
		MyTranListActivity a = start(MyTranListActivity.class);
		settle(Duration.ofMillis(200)); // the screen loads its list a moment after it opens
		return a;
	}

	private static List<String> shown(ListView list) {
		List<String> nos = new ArrayList<String>();
		// Counting from the header count up to the footer boundary skips the list's own header and
		// footer views; every item in that range must be a DriverBill.Bill, or the cast fails.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++)
			nos.add(((DriverBill.Bill) list.getItemAtPosition(i)).getWayBillNo());
		return nos;
	}

	/** a slow finger drag up the list, held still before it lifts */
	private static void dragUp(ListView v) {
		// The drag runs from 10 px above the bottom to 10 px below the top, so every event lands
		// inside the list.
		float x = v.getWidth() / 2, y0 = v.getHeight() - 10, y1 = 10;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		// Ten moves 100 ms apart step evenly from y0 to y1. The final move repeats y1 at 1400 ms,
		// holding the finger still until the ACTION_UP at 1500 ms.
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1400, MotionEvent.ACTION_MOVE, x, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x, y1, 0));
		settle();
	}

	/** scrolls to the row of this waybill, taps it and returns it */
	private static View tap(ListView list, String no) {
		// Positions come from the adapter, not the visible children, so a bill scrolled out of
		// view is still found. setSelection then brings it on screen, because getChildAt indexes
		// from the first visible position.
		for (int pos = 0; pos < list.getCount(); pos++) {
			Object item = list.getItemAtPosition(pos);
			if (item instanceof DriverBill.Bill && no.equals(((DriverBill.Bill) item).getWayBillNo())) {
				list.setSelection(pos);
				settle();
				View row = list.getChildAt(pos - list.getFirstVisiblePosition());
				list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				settle();
				return row;
			}
		}
		throw new AssertionError(no + " is not in the list");
	}

	@Test
	public void tabsAskTheirStatusPageAndOpen() throws Exception {
		loginAs(DRIVER, "3", "王师傅");
		bookTwelve("MT");
		MyTranListActivity a = open();
		ListView list = a.findViewById(R.id.tran_list);
		assertEquals(10, shown(list).size());
		assertEquals("MT12", shown(list).get(0));

		a.findViewById(R.id.type_signed).performClick();
		settle();
		assertEquals(List.of("MT12", "MT11"), shown(list));
		a.findViewById(R.id.type_unsigned).performClick();
		settle();
		assertEquals(10, shown(list).size());
		assertEquals("MT10", shown(list).get(0));

		a.findViewById(R.id.type_all).performClick();
		settle();
		// At most eight drags are tried, and the loop stops as soon as the twelfth row is listed.
		for (int i = 0; i < 8 && shown(list).size() < 12; i++)
			dragUp(list);
		assertEquals(12, shown(list).size());
		// With newest first, MT01 is the last of the twelve, at index 11.
		assertEquals("MT01", shown(list).get(11));
		bookTwelve("MU"); // the last page came: more scrolling asks for no further page
		// Twelve MU bills now exist for this driver. A count still at 12 after three more drags
		// shows that no request followed the short last page.
		for (int i = 0; i < 3; i++)
			dragUp(list);
		assertEquals(12, shown(list).size());

		tap(list, "MT01");
		Intent in = nextIntent();
		assertEquals(OrderDetailActivityV2.class.getName(), in.getComponent().getClassName());
		// The tap must start OrderDetailActivityV2 with the number under the tran_no extra.
		assertEquals("MT01", in.getStringExtra("tran_no"));
	}

	@Test
	public void aRecreatedScreenKeepsOneListAndLoadsIt() throws Exception {
		loginAs(DRIVER, "3", "王师傅");
		bookTwelve("MT");
		// setup() runs the activity up to resumed, so the controller can recreate it afterwards.
		ActivityController<MyTranListActivity> c = Robolectric.buildActivity(MyTranListActivity.class).setup();
		settle(Duration.ofMillis(200));
		c.recreate();
		settle(Duration.ofMillis(200));
		// Exactly one child under R.id.content means recreation left a single copy of the screen's
		// content.
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.content)).getChildCount());
		assertEquals(10, shown((ListView) c.get().findViewById(R.id.tran_list)).size());
	}
}
