/*
 * Tests the push message flow. Messages queued in the backend are fetched when MainActivity starts
 * and raise the new-message mark; MSGActivity then lists, opens, marks read and deletes them.
 * messages() builds a fresh MSGActivity each time so it loads again from the backend, row reads
 * text from a visible child, and menu picks an item from the title bar popup. Rows start at
 * position 1 because the list keeps one header row at 0.
 */
package com.norretro.wuliu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.*;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.norretro.advanceWidget.deleteslide.DelSlideListView;
import com.norretro.wuliu.order.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

/** Messages: fetched at home, listed, read, opened and deleted in MSGActivity. */
public class MessagesTest extends AppTest {
	static final String PHONE = "13900000001";

	/**
	 * Returns the controller rather than the activity so a test can pause, stop or destroy it
	 * later.
	 */
	static ActivityController<MSGActivity> messages() {
		ActivityController<MSGActivity> c = Robolectric.buildActivity(MSGActivity.class).setup();
		settle();
		return c;
	}

	static String row(DelSlideListView list, int position) {
		// Reads a laid-out child, not an adapter item, so the position counts the header and only
		// rows on screen.
		return ((TextView) list.getChildAt(position).findViewById(R.id.msg_value)).getText().toString();
	}

	static void menu(MSGActivity m, int item) {
		m.findViewById(R.id.title_right).performClick();
		// Acts on the latest popup, so the title_right click must open it first.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		settle();
	}

	@Test
	public void messagesFetchedAtHomeSetTheMarkOpenTheirWaybillAndClearTheMarkWhenAllRead() throws Exception {
		loginAs(PHONE, "1", "张三");
		OrderDetailTest.book("WB3001");
		backend.addPushMsg(PHONE, "WB3001", "运单WB3001已下单");
		backend.addPushMsg(PHONE, "", "系统通知");
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		View mark = home.get().findViewById(R.id.new_push_msg);
		// The mark is visible as soon as home has fetched the two unread messages.
		assertEquals(View.VISIBLE, mark.getVisibility());

		home.get().findViewById(R.id.message).performClick();
		assertEquals(MSGActivity.class.getName(), nextIntent().getComponent().getClassName());
		ActivityController<MSGActivity> c = messages();
		DelSlideListView list = (DelSlideListView) c.get().findViewById(R.id.msg_list);
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());
		assertEquals("运单WB3001已下单", row(list, 1));
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.new_push_msg).getVisibility());
		// The message without a waybill shows no arrow, while the waybill message above it carries
		// the unread dot.
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.arraw_right).getVisibility());

		shadowOf(list).performItemClick(1);
		settle();
		// next() really starts the requested detail screen, so the test can check which waybill it
		// opened.
		OrderDetailActivityV2 detail = (OrderDetailActivityV2) next();
		assertEquals("WB3001", ((TextView) detail.findViewById(R.id.order_no)).getText().toString());
		c.pause().stop().destroy();
		// Pausing and resuming home makes it check for unread messages again.
		home.pause().resume();
		assertEquals("one message is still unread", View.VISIBLE, mark.getVisibility());

		c = messages();
		list = (DelSlideListView) c.get().findViewById(R.id.msg_list);
		// The message opened earlier now shows as read in the freshly loaded list.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.new_push_msg).getVisibility());
		menu(c.get(), R.id.set_readed);
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.new_push_msg).getVisibility());
		c.pause();
		home.pause().resume();
		assertEquals(View.GONE, mark.getVisibility());
	}

	@Test
	public void aMessageIsDeletedByItsButtonOrASlideAndAllAreDeleted() throws Exception {
		loginAs(PHONE, "1", "张三");
		for (int i = 1; i <= 3; i++)
			backend.addPushMsg(PHONE, "", "通知" + i);
		start(MainActivity.class);
		MSGActivity m = messages().get();
		DelSlideListView list = (DelSlideListView) m.findViewById(R.id.msg_list);

		// Deleting the first of three by its button leaves 通知2 on top.
		list.getChildAt(1).findViewById(R.id.delete_action).performClick();
		settle();
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());
		assertEquals("通知2", row(list, 1));

		// slide the first row left, then tap the delete button it uncovers
		View first = list.getChildAt(1);
		// Touches at the first row's mid-height, then moves from 60% to 12% of the width in four
		// 40 ms steps, a leftward slide of 48% of the width.
		float y = first.getTop() + first.getHeight() / 2f, w = list.getWidth();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.6f, y, 0));
		for (int i = 1; i <= 4; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, MotionEvent.ACTION_MOVE, w * (0.6f - i * 0.12f), y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w * 0.12f, y, 0));
		// Taps the middle of the uncovered delete button, half its length in from the right edge.
		float x = w - m.getResources().getDimension(R.dimen.delete_action_len) / 2;
		list.dispatchTouchEvent(MotionEvent.obtain(t + 500, t + 500, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t + 500, t + 550, MotionEvent.ACTION_UP, x, y, 0));
		settle();
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
		assertEquals("通知3", row(list, 1));

		menu(m, R.id.delete_all);
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount());
		// A new MSGActivity also loads none, so the deletion reached the backend; the minus 1
		// drops the header.
		assertEquals(0, messages().get().<DelSlideListView>findViewById(R.id.msg_list).getAdapter().getCount() - 1);
	}
}
