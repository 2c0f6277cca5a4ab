/*
 * Drives the transit screen of one booked waybill through its photo and video list, then checks
 * the grid, the preview and play intents and what reaches the BackendServer. Gallery stands in for
 * the device's picture store, so MediaStore Uris resolve to files the test writes itself. Each
 * picker or camera that the photo menu starts is only recorded by Robolectric; the test answers it
 * by hand through receiveResult, as the real app would. The grid holds the photos in order,
 * followed by one "add" cell, which is why photos() and add() work from the child count.
 */
package com.norretro.wuliu.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.net.*;
import android.provider.MediaStore;
import android.view.*;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.*;
import com.norretro.wuliu.order.*;
import com.norretro.wuliu.utils.NetUtils;
import com.qhm123.android.simpletouchimageview.TouchImageActivity;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import freight.backend.BackendServer;

/** ImageListView with CameraHelper in the transit screen: photos from gallery and camera, a video, uploads. */
public class ImageListTest extends AppTest {
	static final String NO = "WB6001";
	private TranDetailActivity tran;
	private ViewGroup grid;

	/** the device's gallery: one row (_data, _id) per picture */
	public static class Gallery extends ContentProvider {
		static final List<File> files = new ArrayList<>();

		public boolean onCreate() {
			files.clear();
			return true;
		}

		/**
		 * Projection, selection and order are ignored; only a Uri ending in an id that insert
		 * returned has a row.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			long id = ContentUris.parseId(uri);
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, "_id" });
			c.addRow(new Object[] { files.get((int) id - 1).getPath(), id });
			return c;
		}

		public Uri insert(Uri uri, ContentValues v) {
			// The file is only named here; fromGallery writes its contents after insert returns.
			files.add(new File(getContext().getCacheDir(), "g" + files.size() + ".jpg"));
			return ContentUris.withAppendedId(uri, files.size());
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 1;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 1;
		}
	}

	@Before
	public void openTransit() throws Exception {
		// MediaStore's Uris use the "media" authority, so inserts and queries on them reach
		// Gallery.
		Robolectric.setupContentProvider(Gallery.class, "media");
		// Thumbnail lookups through ShadowMediaStore then return this 4x4 bitmap.
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		loginAs("13900000001", "3", "王师傅");
		OrderDetailTest.book(NO);
		tran = start(TranDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), TranDetailActivity.class)
				.putExtra("nos", NO).putExtra("type", "TRAN"));
		grid = (ViewGroup) tran.findViewById(R.id.grid_view);
	}

	/** a JPEG as a camera writes it */
	static void write(File f) throws Exception {
		// Desktop ImageIO writes the file, since the tests run on the JVM; the result is an 8x8
		// black JPEG.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
	}

	/** opens the photo menu from a view (tap on "add", long press on a photo) and taps one of its buttons */
	private ShadowActivity.IntentForResult menu(View from, boolean longPress, int button) {
		if (longPress)
			from.performLongClick();
		else
			from.performClick();
		// The photo menu is a PopupWindow, and the latest one is the menu just opened.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		settle();
		return shadowOf(tran).getNextStartedActivityForResult();
	}

	private View add() {
		return grid.getChildAt(grid.getChildCount() - 1);
	}

	/** a picture picked in the gallery (or shot by a camera app that answers with its gallery Uri); returns its path */
	private String fromGallery(View from, boolean longPress, int button) throws Exception {
		ShadowActivity.IntentForResult req = menu(from, longPress, button);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		File f = Gallery.files.get(Gallery.files.size() - 1);
		write(f);
		// Matched to the request by its intent, this delivers the picked Uri as if the gallery or
		// camera app had returned.
		shadowOf(tran).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
		return f.getPath();
	}

	private String fromGallery(View from, boolean longPress) throws Exception {
		return fromGallery(from, longPress, R.id.btn_select_gallery);
	}

	/** the photo at a place in the grid (its id is its index, so not R.id.image) */
	private View image(int i) {
		// The photo is the first child of its cell.
		return ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
	}

	private int photos() {
		// One child is the "add" cell, never a photo.
		return grid.getChildCount() - 1;
	}

	@Test
	public void photosFromGalleryAndCameraAreReplacedDeletedPreviewedAndLimitedToNine() throws Exception {
		String first = fromGallery(add(), false);
		// Robolectric cannot decode a file for MediaStore.insertImage: the camera app answers with the shot's Uri
		String shot = fromGallery(add(), false, R.id.btn_select_camera);
		assertEquals(2, photos());
		// New photos are appended after the existing ones, and each view's tag is its file path.
		assertEquals(shot, image(1).getTag());
		assertEquals(first, image(0).getTag());

		// A long press on a photo replaces it in place, so the count stays at two.
		String second = fromGallery(image(0), true);
		assertEquals(2, photos());
		assertEquals(second, image(0).getTag());

		image(0).performClick();
		Intent preview = nextIntent();
		assertEquals(TouchImageActivity.class.getName(), preview.getComponent().getClassName());
		// The preview gets every local path plus the index of the tapped photo.
		assertEquals(second, preview.getStringArrayListExtra("local").get(preview.getIntExtra("index", -1)));

		// This removes the camera shot, leaving one photo.
		grid.getChildAt(1).findViewById(R.id.delete_image).performClick();
		assertEquals(1, photos());
		while (photos() < 9)
			fromGallery(add(), false);
		// With nine photos, tapping "add" shows a toast and opens no menu.
		add().performClick();
		assertEquals("最多上传9张照片", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRecordedVideoIsShownAndPlays() throws Exception {
		ShadowActivity.IntentForResult req = menu(add(), false, R.id.btn_select_video);
		CameraRecordActivity rec = start(CameraRecordActivity.class, req.intent);
		// The recorder asks a camera app to write to the EXTRA_OUTPUT file; the test creates that
		// file empty, as the camera's output.
		ShadowActivity.IntentForResult cam = shadowOf(rec).getNextStartedActivityForResult();
		File video = new File(((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		new FileOutputStream(video).close();
		shadowOf(rec).receiveResult(cam.intent, Activity.RESULT_OK, null);
		String path = shadowOf(rec).getResultIntent().getStringExtra("path");
		assertEquals(video.getPath(), path);
		// Without media info for this path the shadow player cannot prepare it; 7000 ms is what
		// shows as "0:07".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(7000, 0));
		// The recorder's answer is forwarded to the transit screen, which started it.
		shadowOf(tran).receiveResult(req.intent, shadowOf(rec).getResultCode(), shadowOf(rec).getResultIntent());
		assertEquals(View.VISIBLE, tran.findViewById(R.id.video_layout).getVisibility());
		assertEquals("0:07", ((android.widget.TextView) tran.findViewById(R.id.video_time)).getText().toString());
		tran.findViewById(R.id.video).performClick();
		Intent play = nextIntent();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(path, play.getData().getPath());
		assertEquals("file", play.getData().getScheme());
	}

	@Test
	public void aVideoWhoseDownloadFailedIsNotTakenForTheCachedOne() {
		// a video the server answers with an error
		String url = "http://" + BackendServer.HOST + ":" + backend.uploadPort() + "/files/none.mp4";
		// The second call must also return null: a failed download must not leave a file that
		// later counts as cached.
		assertNull(NetUtils.getVideoFromServer(tran, url));
		assertNull(NetUtils.getVideoFromServer(tran, url));
	}

	@Test
	public void aPhotoIsUploadedOnANetworkWithNoSizeSet() throws Exception {
		fromGallery(add(), false);
		// on Ethernet no size limit is set, so the photo is compressed as far as it goes
		shadowOf((ConnectivityManager) tran.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
		tran.findViewById(R.id.submit).performClick();
		settle();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		// The upload must have produced a stored file under the pics address of the waybill's last
		// record.
		assertNotNull(backend.file(backend.waybill(NO).last().pics));
	}

	@Test
	public void aFailedUploadOffersARetryAndThePhotoAndVideoReachTheBackend() throws Exception {
		BookingTest.addPhotoAndVideo(tran, (ImageListView) tran.findViewById(R.id.image_list));
		// Submitting now makes both uploads fail, and the dialog names the photo and the video.
		backend.stop(); // the server is out of reach
		tran.findViewById(R.id.submit).performClick();
		settle();
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("第1张,视频上传失败，是否继续？", shadowOf(d).getMessage().toString());

		backend = BackendServer.get(); // back again, as it was
		// The restarted server gets the waybill again, so that the retry through the neutral
		// button finds it.
		OrderDetailTest.book(NO);
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		String url = backend.waybill(NO).last().pics;
		assertEquals("012", backend.waybill(NO).last().status);
		// The address is the assertion message, so a failure shows which file is missing.
		assertNotNull(url, backend.file(url));
		assertNotNull(backend.file(backend.waybill(NO).last().video));
	}
}
