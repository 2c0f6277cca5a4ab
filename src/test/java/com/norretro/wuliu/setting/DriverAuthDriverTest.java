/*
 * Robolectric test of DriverAuthActivity, opened for a result from the "me" tab of the driver's
 * home. It checks that the form refuses to submit field by field, that the province popup sets the
 * plate prefix, and that the ID photo and the cropped avatar can be picked from a gallery. Gallery
 * is registered under the MediaStore authority, so the image URI handed to the activity resolves
 * to a real file in the cache directory. After submitting, the test checks the backend's user
 * record and passes the activity's result back to home, where the status text changes.
 */
package com.norretro.wuliu.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.AppTest;
import com.norretro.wuliu.driver.CurrentBillActivity;

import freight.backend.Backend;

/** Driver authentication from the "me" tab: the form's checks, the plate prefix, the photos, the request. */
public class DriverAuthDriverTest extends AppTest {
	/**
	 * The driver's phone, used to log in, expected prefilled on the form, and used to look up the
	 * backend user.
	 */
	private static final String DRIVER = "13900000002";

	/** the device's media store as a gallery app leaves it: one image, at path */
	public static class Gallery extends ContentProvider {
		/**
		 * Set after the provider is registered, and read on each query.
		 */
		String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
			// ID 7 matches the last segment of the image URI the test builds.
			c.addRow(new Object[] { 7, path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** the view in the tree with exactly this text */
	private static View withText(View v, String text) {
		// Depth-first search in child order; the first view whose whole text equals the given text
		// wins, and null means no match.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** picks from the photo sheet "用户相册" and answers the gallery with this image */
	private static void pickFromGallery(DriverAuthActivity a, Uri image) {
		// The latest popup is the photo sheet that the caller's click has just opened.
		withText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "用户相册")
				.performClick();
		IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
		// The gallery's answer carries the image URI as its data.
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(image));
		settle();
	}

	private void submitExpecting(DriverAuthActivity a, String toast) {
		a.findViewById(R.id.do_auth).performClick();
		settle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void authenticationSendsTheFormAndPhotos() throws Exception {
		loginAs(DRIVER, "3", "李师傅");
		CurrentBillActivity home = start(CurrentBillActivity.class);
		// my_info switches home to the "me" tab before the auth row can be clicked.
		home.findViewById(R.id.my_info).performClick();
		settle();
		home.findViewById(R.id.auth_layout).performClick();
		// The request is kept so the auth screen's result can be delivered to home at the end.
		IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
		DriverAuthActivity a = (DriverAuthActivity) next();
		assertEquals(DRIVER, ((TextView) a.findViewById(R.id.phone)).getText().toString());

		submitExpecting(a, "请输入姓名");
		((EditText) a.findViewById(R.id.name)).setText("李四");
		submitExpecting(a, "请输入车牌号");
		((EditText) a.findViewById(R.id.car_no)).setText("A12345");
		submitExpecting(a, "请输入车长");
		((EditText) a.findViewById(R.id.car_length)).setText("9.6");
		// The photo is asked for last; the plate prefix is not among the fields checked up to this
		// point.
		submitExpecting(a, "请拍摄证件照");

		// the province picker fills the plate's prefix
		a.findViewById(R.id.province).performClick();
		PopupWindow provinces = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		withText(provinces.getContentView(), "京").performClick();
		assertEquals("京", ((TextView) a.findViewById(R.id.province)).getText().toString());
		// Choosing a province also closes the popup.
		assertFalse(provinces.isShowing());

		// the ID photo from the gallery (the media store's row of it)
		byte[] photo = "driving licence and vehicle licence".getBytes("UTF-8");
		File file = new File(a.getCacheDir(), "id.jpg");
		Files.write(file.toPath(), photo);
		// Registers the fake media store and points its one row at the written file.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY).path = file.getAbsolutePath();
		Uri photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		a.findViewById(R.id.get_img).performClick();
		pickFromGallery(a, photoUri);

		// the avatar, picked and then cropped
		a.findViewById(R.id.select_avater).performClick();
		pickFromGallery(a, photoUri);
		// After the gallery pick, the avatar goes on to a crop request.
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop answers with a 140×140 bitmap in "data".
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(140, 140, Bitmap.Config.ARGB_8888)));

		submitExpecting(a, "申请成功");
		Backend.User u = backend.user(DRIVER);
		// The request is stored with status "2", the name, the plate with its picked prefix (京
		// plus A12345) and the car length.
		assertEquals("2", u.verifiedStatus);
		assertEquals("李四", u.verifiedName);
		assertEquals("京A12345", u.carNo);
		assertEquals("9.6", u.carLen);
		// The ID photo is uploaded unchanged; the avatar is only checked for presence.
		assertArrayEquals(photo, backend.file(u.verifiedPic));
		assertNotNull(backend.file(u.avatarUrl));

		// back on the "me" tab, the request is waiting for review
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		shadowOf(home).receiveResult(open.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		settle();
		assertEquals("待审核", ((TextView) home.findViewById(R.id.auth_status)).getText().toString());
	}
}
