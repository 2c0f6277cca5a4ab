/*
 * Static image and file helpers: QR code rendering with ZXing, recursive size and deletion of a
 * folder's contents, the crop intent and the Uri read back from a picker or camera result, video
 * thumbnails, and cropping a bitmap to a circle.
 */
package com.norretro.wuliu.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ImageUtils {

	public static int dip2px(Context context, float dpValue) {
		// Delegates to Utils.dip2px, which rounds to the nearest pixel.
		return Utils.dip2px(context, dpValue);
	}

	/**
	 * 生成二维码, 边长 250dp; 失败返回 null
	 */
	public static Bitmap createQRImage(String content, Context context) {
		// At density 2 the side is 500px, so the pixel buffer holds 250000 ints.
		int size = dip2px(context, 250);
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// A quiet zone of one module around the code.
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					// Row-major indexing at y*size+x; set modules are black and the rest white.
					pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 删除目录下的所有文件和子目录(目录本身保留)
	 */
	public static boolean deleteDir(File dir) {
		if (dir == null)
			return false;
		boolean ok = true;
		File[] files = dir.listFiles();
		if (files != null) {
			// Subfolders are emptied first, because File.delete can't remove a non-empty
			// directory.
			for (File f : files) {
				if (f.isDirectory()) {
					ok &= deleteDir(f);
				}
				// The non-short-circuit &= keeps deleting after a failure, and the result is false
				// if any single delete failed.
				ok &= f.delete();
			}
		}
		return ok;
	}

	/**
	 * 目录大小, 单位 M
	 */
	public static double getDirSize(File dir) {
		// Converts bytes to megabytes: 3145728 bytes gives 3.0.
		return getSize(dir) / 1024.0 / 1024.0;
	}

	private static long getSize(File file) {
		// A missing path counts as 0 bytes; a directory sums its files recursively.
		if (file == null || !file.exists())
			return 0;
		if (file.isFile())
			return file.length();
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getSize(f);
			}
		}
		return size;
	}

	/**
	 * 系统裁剪, 结果 Bitmap 在返回 Intent 的 "data" 里
	 */
	public static Intent getImageClipIntent(Uri uri, int width, int height) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// The crop box is fixed at 1:1 whatever width and height are; those only set the output
		// size.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * 选图/拍照返回的 Uri: 先取 data.getData(); 只带缩略图(extra "data")时存进相册再取其 Uri; 都没有返回 null
	 */
	public static Uri getUri(Context context, Intent data) {
		if (data == null)
			return null;
		// A Uri carried in the result is used first.
		if (data.getData() != null)
			return data.getData();
		Object bitmap = data.getExtras() == null ? null : data.getExtras().get("data");
		if (bitmap instanceof Bitmap) {
			// insertImage writes the thumbnail into the media store and returns its content Uri as
			// a string, or null on failure.
			String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), (Bitmap) bitmap, null, null);
			if (url != null)
				return Uri.parse(url);
		}
		return null;
	}

	public static Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
		if (bitmap == null)
			return null;
		// OPTIONS_RECYCLE_INPUT recycles the full-size frame once it has been scaled and cropped
		// to width by height.
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * 圆形头像: 以短边为直径裁成圆
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF rect = new RectF(0, 0, size, size);
		// A corner radius of half the side draws a full circle; SRC_IN then keeps the bitmap only
		// where that circle was painted.
		canvas.drawRoundRect(rect, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centres the square on the source: a 300x200 bitmap gives size 200, left 50 and top 0.
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}
}
