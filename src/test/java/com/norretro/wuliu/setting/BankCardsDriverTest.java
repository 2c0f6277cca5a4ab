/*
 * Robolectric tests of the driver's bank cards: BankCardsActivity's list, the add/edit screen it
 * starts for a result, the city and bank pickers, and deletion by the edit-mode button or by a
 * swipe. Cards are seeded directly with the backend's InsertBankCard and read back with
 * SearchMyBankList, so each check compares the visible rows with what the backend holds. Child
 * screens are driven by hand: follow captures each result request and the child it started, and
 * answer delivers each child's result back, innermost screen first.
 */
package com.norretro.wuliu.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.AppTest;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.netbean.AddressBean;
import com.norretro.wuliu.netbean.BankList;
import com.norretro.wuliu.utils.BankCardUtil;
import com.norretro.wuliu.utils.BankSlectActivity;
import com.norretro.wuliu.utils.CitySelectActivity;
import com.norretro.wuliu.utils.NetUtils;

/** The driver's bank cards: the list, adding through the pickers, editing, deleting by button and by slide. */
public class BankCardsDriverTest extends AppTest {
	/**
	 * The driver's phone, sent as stPhone in every direct backend call so the seeded cards belong
	 * to the logged-in user.
	 */
	private static final String DRIVER = "13900000004";

	/**
	 * Every seeded card gets the same bank name and city; only the number and the owner vary.
	 */
	private static void addCard(String code, String owner) {
		Map<String, String> f = new HashMap<String, String>();
		f.put("stPhone", DRIVER);
		f.put("cardcode", code);
		f.put("owner", owner);
		f.put("bankname", "中国工商银行");
		f.put("bankcity", "上海市 浦东新区");
		backend.call("InsertBankCard", f);
	}

	/** the backend's cards of the driver, as "owner code" */
	private static List<String> cards() {
		Map<String, String> f = new HashMap<String, String>();
		f.put("stPhone", DRIVER);
		List<String> out = new ArrayList<String>();
		// Rows come back in the order the backend returns them, which the tests expect to be
		// insertion order.
		for (BankList.BankCard c : ((BankList) backend.call("SearchMyBankList", f)).getBankList())
			out.add(c.getOwner() + " " + c.getCardCode());
		return out;
	}

	/** the rows the list shows, as their card line */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		// Only children currently laid out are visited, and those without a bank_card view, such
		// as header or footer rows, are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.bank_card);
			if (t != null)
				out.add(t.getText().toString());
		}
		return out;
	}

	private static void click(ListView list, int row) {
		// Turns a data row into an adapter position past the headers, then into a child index.
		// With one header, row 0 is position 1, and with position 0 as the first visible one, that
		// is child 1.
		int pos = list.getHeaderViewsCount() + row;
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
	}

	/** starts the screen the activity asked a result of and returns it with its request */
	private static Activity follow(Activity from, IntentForResult[] request) {
		// The request is passed out through the one-element array because the method already
		// returns the child, and answer later needs the request code.
		request[0] = shadowOf(from).getNextStartedActivityForResult();
		return next();
	}

	/** hands the finished child's result back to the activity that asked for it (by request code: both city screens' intents look alike) */
	private static void answer(Activity to, IntentForResult request, Activity child) {
		shadowOf(to).callOnActivityResult(request.requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		settle();
	}

	private static void submitExpecting(Activity a, String toast) {
		// Each submit is settled, and the latest toast shows which check stopped it or whether the
		// save succeeded.
		a.findViewById(R.id.submit).performClick();
		settle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addCardThroughThePickers() throws Exception {
		loginAs(DRIVER, "3", "赵师傅");
		// Loads the city picker's static address data from SearchAllCountyList ahead of time,
		// since the picker reads that field.
		CitySelectActivity.addressBean = NetUtils.doHttpRequest(Constant.SearchAllCountyList, null, true, AddressBean.class);
		BankCardsActivity cards = start(BankCardsActivity.class);
		ListView list = cards.findViewById(R.id.cards_list);
		// A new driver starts with no card rows.
		assertEquals(List.of(), rows(list));
		IntentForResult[] r = new IntentForResult[1];
		click(list, 0); // the footer "+ 添加银行卡"
		Activity add = follow(cards, r);
		// Kept apart because every later follow overwrites r[0], and the list screen's result is
		// delivered last.
		IntentForResult addRequest = r[0];

		// The missing fields are prompted in this order: owner, opening city, bank, card number.
		submitExpecting(add, "请输入持卡人");
		((TextView) add.findViewById(R.id.name)).setText("赵六");
		submitExpecting(add, "请输入开户城市");

		add.findViewById(R.id.city_layout).performClick();
		Activity cities = follow(add, r);
		// Saved because the county screen's request replaces it in r[0].
		IntentForResult cityRequest = r[0];
		ListView cityList = cities.findViewById(R.id.listView);
		// The first city and the first county are picked, and their texts make up the expected
		// city line.
		String city = ((TextView) cityList.getChildAt(0)).getText().toString();
		cityList.performItemClick(cityList.getChildAt(0), 0, 0);
		Activity counties = follow(cities, r);
		ListView countyList = counties.findViewById(R.id.listView);
		String county = ((TextView) countyList.getChildAt(0)).getText().toString();
		countyList.performItemClick(countyList.getChildAt(0), 0, 0);
		// title_right on the county screen confirms the choice and sets its result.
		counties.findViewById(R.id.title_right).performClick();
		// Results go back innermost first: counties to cities, then cities to the add screen.
		answer(cities, r[0], counties);
		answer(add, cityRequest, cities);
		// The chosen city and county are shown joined by a single space.
		assertEquals(city + " " + county, ((TextView) add.findViewById(R.id.city)).getText().toString());
		submitExpecting(add, "请输入开户行");

		add.findViewById(R.id.bank_layout).performClick();
		Activity banks = follow(add, r);
		ListView bankList = banks.findViewById(R.id.listView);
		// Row 1 of the bank picker is picked, and its bank_name text is the expected value.
		String bank = ((TextView) bankList.getChildAt(1).findViewById(R.id.bank_name)).getText().toString();
		bankList.performItemClick(bankList.getChildAt(1), 1, 1);
		answer(add, r[0], banks);
		assertEquals(bank, ((TextView) add.findViewById(R.id.bank)).getText().toString());
		submitExpecting(add, "请输入银行卡号");

		((TextView) add.findViewById(R.id.bank_no)).setText("6222020200998877");
		submitExpecting(add, "操作成功");
		answer(cards, addRequest, add);
		// The row shows the owner, 尾号 with the last four digits (8877 of 6222020200998877), then
		// the card type.
		assertEquals(List.of("赵六 尾号 8877  储蓄卡"), rows(list));
		// The first data row sits right after the headers and shows the picked bank's name.
		assertEquals(bank, ((TextView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.bank_name)).getText()
				.toString());
	}

	@Test
	public void theBankPickerShowsEachBankByNameAndIconAndReturnsThePickedOne() {
		// Opens the picker on its own, with no login and no caller.
		Activity a = start(BankSlectActivity.class);
		ListView list = a.findViewById(R.id.listView);
		for (int i = 0; i < list.getCount(); i++) {
			String bank = (String) list.getItemAtPosition(i);
			// Every entry ends in 银行 or is 农村信用社, and BankCardUtil has an icon for each one.
			assertTrue(bank, bank.endsWith("银行") || bank.equals("农村信用社"));
			assertNotNull(bank, BankCardUtil.getBankIcon(a, bank));
		}
		// Position 7 is expected to be 招商银行, returned in the "bank" extra of the result intent.
		list.performItemClick(null, 7, 7);
		assertEquals("招商银行", shadowOf(a).getResultIntent().getStringExtra("bank"));
	}

	@Test
	public void editAndDeleteByButtonAndBySlide() throws Exception {
		loginAs(DRIVER, "3", "赵师傅");
		addCard("6222000000001111", "赵六");
		addCard("6222000000002222", "赵七");
		addCard("6222000000003333", "赵八");
		BankCardsActivity cards = start(BankCardsActivity.class);
		ListView list = cards.findViewById(R.id.cards_list);
		assertEquals(List.of("赵六 尾号 1111  储蓄卡", "赵七 尾号 2222  储蓄卡", "赵八 尾号 3333  储蓄卡"), rows(list));

		// a tapped card opens filled in; saved, the list shows the change
		IntentForResult[] r = new IntentForResult[1];
		// Tapping the first card opens the edit screen with its fields filled in.
		click(list, 0);
		Activity edit = follow(cards, r);
		TextView owner = edit.findViewById(R.id.name);
		assertEquals("赵六", owner.getText().toString());
		owner.setText("赵六六");
		submitExpecting(edit, "操作成功");
		answer(cards, r[0], edit);
		assertEquals("赵六六 尾号 1111  储蓄卡", rows(list).get(0));
		// The backend now holds the new owner under the unchanged card number.
		assertEquals("赵六六 6222000000001111", cards().get(0));

		// out of edit mode a slide opens nothing
		View third = list.getChildAt(list.getHeaderViewsCount() + 2);
		slideLeft(list, third);
		assertEquals(0, third.getScrollX());

		// title_right switches the list into edit mode and relabels itself 取消.
		TextView right = cards.findViewById(R.id.title_right);
		right.performClick();
		assertEquals("取消", right.getText().toString());
		// The first card is deleted with its edit-mode delete button.
		list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.delete_btn).performClick();
		settle();
		assertEquals(List.of("赵七 6222000000002222", "赵八 6222000000003333"), cards());

		// slid aside, the row shows its delete action; a tap on it deletes the card
		View row = list.getChildAt(list.getHeaderViewsCount() + 1);
		// After the deletion the second data child is the card ending 3333.
		assertEquals("赵八 尾号 3333  储蓄卡", ((TextView) row.findViewById(R.id.bank_card)).getText().toString());
		slideLeft(list, row);
		assertNotEquals(0, row.getScrollX());
		// A short tap, 10 px from the right edge and halfway down the row, lands on the action the
		// slide uncovered.
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
		settle();
		// Both the backend and the list are left with only the middle card.
		assertEquals(List.of("赵七 6222000000002222"), cards());
		assertEquals(List.of("赵七 尾号 2222  储蓄卡"), rows(list));
	}

	@Test
	public void editBeforeTheListArrives() throws Exception {
		loginAs(DRIVER, "3", "赵师傅");
		addCard("6222000000001111", "赵六");
		// the list's request waits behind a task that holds the app's serial executor
		CountDownLatch held = new CountDownLatch(1);
		// The task blocks on the latch; execute runs it on AsyncTask's serial executor, so tasks
		// queued after it wait too.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				try {
					held.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		BankCardsActivity cards = Robolectric.buildActivity(BankCardsActivity.class).setup().get();
		// Edit mode is switched on while the list request is still held behind the latch.
		cards.findViewById(R.id.title_right).performClick();
		// Releasing the latch lets the list arrive after edit mode is already on.
		held.countDown();
		settle();
		ListView list = cards.findViewById(R.id.cards_list);
		// Rows that arrive later still show their delete buttons.
		assertEquals(View.VISIBLE, list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.delete_btn).getVisibility());
	}

	/** a slow finger drag from the row's right end to its left, held still before it lifts */
	private static void slideLeft(ListView list, View row) {
		// The drag runs from 10 px inside the right edge to 10 px from the left, along the row's
		// vertical middle.
		float y = row.getTop() + row.getHeight() / 2f, x0 = list.getWidth() - 10, x1 = 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		// Ten moves 50 ms apart, each a tenth of the way: for a list 480 px wide that is 46 px a
		// step, from 470 down to 10.
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
		// The finger is held still at the left end until 800 ms, then lifted at 850 ms.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, x1, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 850, MotionEvent.ACTION_UP, x1, y, 0));
		settle();
	}
}
