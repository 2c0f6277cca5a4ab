/*
 * Walks the booking flow under Robolectric: from the home order button through TranInputActivity
 * to BookingActivity. It fills the destination through the real two-level city picker, then sets
 * the time dialog, party dialogs, push choices and sign limit, and adds a gallery photo and a
 * video. After submitting, it reads the stored waybill from the backend. Helpers answer for-result
 * starts, provide a one-row media provider and press dialog buttons. regions must run before any
 * city pick because the picker reads a static region list. Other tests cover validation order,
 * duplicate numbers, party dialog reuse, role gating and scanned numbers.
 */
package com.norretro.wuliu.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.AppTest;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MainActivity;
import com.norretro.wuliu.MainFragmentTest;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.netbean.AddressBean;
import com.norretro.wuliu.utils.CitySelectActivity;
import com.norretro.wuliu.utils.NetUtils;
import com.norretro.wuliu.views.ImageListView;

import freight.backend.Backend;

/** Booking from home: number input, BookingActivity's fields and dialogs, submit. */
public class BookingTest extends AppTest {
	/**
	 * ME is the logged-in user, and OWNER is the other party, looked up by phone.
	 */
	static final String ME = "13800000002", OWNER = "13900000003";

	/** the region list SplashActivity leaves for the city picker */
	static void regions() {
		// Fetches every county once through NetUtils and stores the list in the picker's static
		// field, where the picker reads it.
		CitySelectActivity.addressBean = NetUtils.doHttpRequest(Constant.SearchAllCountyList,
				new HashMap<String, String>(), true, AddressBean.class);
	}

	/** Answers the activity's latest startActivityForResult. */
	static void answer(Activity a, Intent data) {
		// Replies to the latest for-result start by its request code with RESULT_OK, then settles.
		shadowOf(a).callOnActivityResult(shadowOf(a).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, data);
		settle();
	}

	static int row(ListView l, String text) {
		// Builds each row view to match its text, and fails with an AssertionError naming the text
		// when no row has it.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((TextView) l.getAdapter().getView(i, null, l)).getText().toString().equals(text))
				return i;
		throw new AssertionError(text + " not listed");
	}

	/** Picks a city and then its county in the city picker the activity just opened. */
	static void pickCity(Activity from, String city, String county) {
		// Runs both picker levels for real: the city list starts a county list for result. The
		// county result must go back to the city list before the city list's result goes to the
		// caller.
		ShadowActivity.IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(CitySelectActivity.class.getName(), req.intent.getComponent().getClassName());
		CitySelectActivity cities = start(CitySelectActivity.class, req.intent);
		ListView l = (ListView) cities.findViewById(R.id.listView);
		shadowOf(l).performItemClick(row(l, city));
		ShadowActivity.IntentForResult req2 = shadowOf(cities).getNextStartedActivityForResult();
		CitySelectActivity counties = start(CitySelectActivity.class, req2.intent);
		l = (ListView) counties.findViewById(R.id.listView);
		shadowOf(l).performItemClick(row(l, county));
		// title_right confirms the county choice and sets the county picker's result.
		counties.findViewById(R.id.title_right).performClick();
		shadowOf(cities).callOnActivityResult(req2.requestCode, shadowOf(counties).getResultCode(), shadowOf(counties).getResultIntent());
		shadowOf(from).callOnActivityResult(req.requestCode, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		settle();
	}

	/** The system gallery as far as a picked photo goes: one image row (_id, _data), read across processes. */
	public static class Gallery extends ContentProvider {
		/**
		 * Path of the photo file; it must be set before the picked Uri is read.
		 */
		static String photo;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { 1L, photo });
			return c;
		}

		/**
		 * The other operations are inert: nothing is stored or changed.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Adds a gallery photo and a recorded video to the image list, through its add button. */
	public static void addPhotoAndVideo(Activity a, ImageListView images) throws Exception {
		// Registers Gallery under the "media" authority so that MediaStore image Uris are served
		// by it.
		Robolectric.setupContentProvider(Gallery.class, "media");
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		File photo = new File(a.getFilesDir(), "photo.jpg"), video = new File(a.getFilesDir(), "clip.mp4");
		// A real 4×4 JPEG is written so that it decodes; the video file only needs to exist, and
		// its 7000 ms duration is registered with the player shadow.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
		Files.write(video.toPath(), "video bytes".getBytes());
		Gallery.photo = photo.getPath();
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(7000, 0));

		ViewGroup grid = (ViewGroup) images.findViewById(R.id.grid_view);
		// The grid's last child is the add button; after the photo, the grid holds the photo and
		// that button, hence 2.
		grid.getChildAt(grid.getChildCount() - 1).performClick();
		PopupWindow pop = shadowOf(a.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.btn_select_gallery).performClick();
		// The Uri ends in "1", matching the row Gallery returns.
		answer(a, new Intent().setData(uri));
		assertEquals(2, grid.getChildCount());
		grid.getChildAt(grid.getChildCount() - 1).performClick();
		pop.getContentView().findViewById(R.id.btn_select_video).performClick();
		answer(a, new Intent().putExtra("path", video.getPath()));
		// 7000 ms is shown as minutes and seconds, 0:07.
		assertEquals("0:07", ((TextView) images.findViewById(R.id.video_time)).getText().toString());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** the party row's "set" label */
	static String label(Activity a, int id) {
		// Reads the second child of the party row, which is its set or unset label.
		return ((TextView) ((ViewGroup) a.findViewById(id)).getChildAt(1)).getText().toString();
	}

	static void ok(AlertDialog d) {
		// Presses the positive button and settles so that the dialog's effect reaches the screen.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void bookFromHome() throws Exception {
		loginAs(ME, "2", "李四");
		// The consignor company code comes from the logged-in user, so it is set here and then
		// checked on the stored waybill.
		MyApp.user.setCpCode("6901234500017");
		backend.addUser(OWNER, "1", "王五");
		backend.user(OWNER).cpCode = "6901234500031";
		backend.user(OWNER).city = "杭州市";
		backend.user(OWNER).county = "西湖区";
		regions();
		MainActivity home = start(MainActivity.class);
		View order = home.findViewById(R.id.order);
		// Role "2" may book, so the order button is enabled.
		assertTrue(order.isEnabled());
		order.performClick();
		TranInputActivity input = (TranInputActivity) next();
		assertEquals("下单", text(input, R.id.title_value));
		((TextView) input.findViewById(R.id.tran_no)).setText("WB500");
		input.findViewById(R.id.ok).performClick();
		BookingActivity b = (BookingActivity) next();
		settle();

		// origin: no fix, so the fallback point, geocoded from the region table
		assertEquals("上海市 虹口区", text(b, R.id.origin_location));
		assertTrue(b.findViewById(R.id.booking).isEnabled());
		b.findViewById(R.id.dest_location).performClick();
		pickCity(b, "北京市", "朝阳区");
		assertEquals("北京市 朝阳区", text(b, R.id.dest_location));

		b.findViewById(R.id.arrive_intime).performClick();
		AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) date.findViewById(R.id.date)).updateDate(2030, 2, 2);
		((TimePicker) date.findViewById(R.id.time)).setHour(9);
		((TimePicker) date.findViewById(R.id.time)).setMinute(5);
		ok(date);
		assertEquals("2030-03-02 09:05", text(b, R.id.arrive_intime));

		// the consignor is the user (role 2); the customer comes from the backend by phone
		assertEquals("已设置", label(b, R.id.tuoyun));
		assertEquals("未设置", label(b, R.id.kehu));
		b.findViewById(R.id.kehu).performClick();
		AlertDialog party = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) party.findViewById(R.id.phone)).setText(OWNER);
		// Typing a known phone fills in the contact and city from the backend once the looper
		// settles.
		settle();
		assertEquals("王五", ((TextView) party.findViewById(R.id.contact)).getText().toString());
		assertEquals("杭州市 西湖区", ((TextView) party.findViewById(R.id.city)).getText().toString());
		ok(party);
		assertEquals("已设置", label(b, R.id.kehu));
		// the consignee from the number saved before
		b.findViewById(R.id.shouhuo).performClick();
		party = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) party.findViewById(R.id.phone)).setText(OWNER);
		settle();
		assertEquals("王五", ((TextView) party.findViewById(R.id.contact)).getText().toString());
		((TextView) party.findViewById(R.id.addr)).setText("文三路1号");
		ok(party);

		b.findViewById(R.id.push_switch).performClick();
		settle();
		AlertDialog push = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the push list is toggled before confirming; the resulting names appear in
		// pushers.
		shadowOf(push.getListView()).performItemClick(0);
		ok(push);
		assertEquals("承运方,收货方,托运方", text(b, R.id.pushers));

		// checked: signing is not limited to the destination
		CheckBox limit = (CheckBox) b.findViewById(R.id.locaLimit);
		assertEquals("不限定签收位置", limit.getText().toString());
		// A checked box is stored as locaLimit "0".
		limit.setChecked(true);
		addPhotoAndVideo(b, (ImageListView) b.findViewById(R.id.image_list));
		b.findViewById(R.id.booking).performClick();
		settle();
		assertEquals("提交运单成功", ShadowToast.getTextOfLatestToast());
		assertTrue(b.isFinishing());

		Backend.Waybill w = backend.waybill("WB500");
		assertEquals("上海市 虹口区", w.startPlace);
		assertEquals("北京市 朝阳区", w.endPlace);
		assertEquals("2030-03-02 09:05", w.assignDate);
		assertEquals(ME, w.consignorCell);
		assertEquals("6901234500017", w.consignorCpcode);
		assertEquals("王五", w.ownerName);
		assertEquals("6901234500031", w.ownerCpcode);
		assertEquals(OWNER, w.consigneeCell);
		assertEquals("文三路1号", w.consigneeAddr);
		// Push flags are stored per party as "0" or "1": here the owner has "0" and the consignee
		// "1".
		assertEquals("0", w.ownerPush);
		assertEquals("1", w.consigneePush);
		assertNotNull(backend.file(w.pics));
		assertNotNull(backend.file(w.video));
		// The new waybill holds one step, with status "011".
		assertEquals(1, w.steps.size());
		assertEquals("011", w.steps.get(0).status);
		assertEquals("0", w.locaLimit);
	}

	@Test
	public void submitNamesEachMissingFieldAndRefusesADuplicateNumber() throws Exception {
		// WB600 already exists for OWNER, so submitting that number later must be refused.
		MainFragmentTest.bill("WB600", OWNER);
		loginAs(ME, "1", "李四");
		regions();
		BookingActivity b = start(BookingActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BookingActivity.class).putExtra("nos", "WB600"));
		// As role "1" the user fills the customer party, so kehu starts set and tuoyun unset.
		assertEquals("已设置", label(b, R.id.kehu));
		assertEquals("未设置", label(b, R.id.tuoyun));
		View submit = b.findViewById(R.id.ok);
		((TextView) b.findViewById(R.id.tran_no)).setText("");
		submit.performClick();
		assertEquals("运单号不能为空", ShadowToast.getTextOfLatestToast());
		((TextView) b.findViewById(R.id.tran_no)).setText("WB600");
		submit.performClick();
		assertEquals("运单目的地不能为空", ShadowToast.getTextOfLatestToast());
		b.findViewById(R.id.dest_location).performClick();
		// A city and county with the same name must still be chosen at both levels.
		pickCity(b, "嘉峪关市", "嘉峪关市");
		submit.performClick();
		assertEquals("托运方企业物联网标志不能为空", ShadowToast.getTextOfLatestToast());
		b.findViewById(R.id.tuoyun).performClick();
		AlertDialog party = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) party.findViewById(R.id.cpcode)).setText("6901234500024");
		ok(party);
		submit.performClick();
		assertEquals("托运方电话不能为空", ShadowToast.getTextOfLatestToast());
		b.findViewById(R.id.tuoyun).performClick();
		((TextView) party.findViewById(R.id.phone)).setText("13700000007");
		ok(party);
		submit.performClick();
		settle();
		// The refusal toast appears only after settling; the activity stays open and the earlier
		// waybill keeps its maker.
		assertEquals("很抱歉，运单编号重复", ShadowToast.getTextOfLatestToast());
		assertTrue(!b.isFinishing());
		assertEquals(OWNER, backend.waybill("WB600").maker);
	}

	@Test
	public void aNumberWithNoSavedEntryLeavesTheEarlierPartyAsItWas() throws Exception {
		loginAs(ME, "1", "李四");
		BookingActivity b = start(BookingActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BookingActivity.class).putExtra("nos", "WB610"));
		b.findViewById(R.id.kehu).performClick();
		AlertDialog party = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the untouched customer dialog keeps its defaults, the logged-in user.
		ok(party);
		b.findViewById(R.id.shouhuo).performClick();
		((TextView) party.findViewById(R.id.phone)).setText("13700000008");
		((TextView) party.findViewById(R.id.contact)).setText("赵九");
		ok(party);
		b.findViewById(R.id.kehu).performClick();
		// Reopening the customer party shows its own values again, not the consignee's.
		assertEquals(ME, ((TextView) party.findViewById(R.id.phone)).getText().toString());
		assertEquals("李四", ((TextView) party.findViewById(R.id.contact)).getText().toString());
	}

	@Test
	public void bookingIsOfferedToRoles1And2Only() throws Exception {
		loginAs(ME, "3", "赵六");
		// Role "3" gets a disabled order button.
		assertTrue(!start(MainActivity.class).findViewById(R.id.order).isEnabled());
	}

	@Test
	public void scannedNumbersFillTheInputAndBookingFields() throws Exception {
		loginAs(ME, "2", "李四");
		TranInputActivity input = start(TranInputActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				TranInputActivity.class).putExtra("type", Constant.TYPE_BOOKING));
		input.findViewById(R.id.scan).performClick();
		// Scanned text fills the number on the input screen, and the number is carried over to
		// BookingActivity.
		MainFragmentTest.answerScan(input, "WB700");
		input.findViewById(R.id.ok).performClick();
		BookingActivity b = (BookingActivity) next();
		assertEquals("WB700", text(b, R.id.tran_no));
		b.findViewById(R.id.scan).performClick();
		// Scanning in BookingActivity replaces the number already there.
		MainFragmentTest.answerScan(b, "WB701");
		assertEquals("WB701", text(b, R.id.tran_no));
	}
}
