/*
 * Opens the camera in onResume and releases it in onPause or onDestroy. Whichever of onResume and
 * surfaceCreated runs second attaches the preview surface, since either can come first.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Stand-in for the zxing Android app's CaptureActivity: shows the camera preview, decodes each
 * preview frame (NV21, its luminance plane) with zxing core and, on the first code read, returns
 * RESULT_OK with the text under the extra "resutl" (spelt as every caller reads it). The camera
 * is held only while the screen is in front.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback,
		SurfaceHolder.Callback {
	private final MultiFormatReader reader = new MultiFormatReader();
	private Camera camera;
	private int width;
	private int height;
	private SurfaceHolder holder;
	private TextView hint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		hint = new TextView(this);
		hint.setText("将二维码/条码放入框内");
		hint.setTextColor(Color.WHITE);
		hint.setPadding(0, 0, 0, 48);
		root.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
		setContentView(root);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.e("CaptureActivity", "camera not available", e);
		}
		if (camera == null) {
			hint.setText("无法打开相机");
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		width = size.width;
		height = size.height;
		camera.setPreviewCallback(this);
		if (holder != null)
			setPreviewDisplay();
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		releaseCamera();
		super.onDestroy();
	}

	private void releaseCamera() {
		if (camera == null)
			return;
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	private void setPreviewDisplay() {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e("CaptureActivity", "no preview display", e);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera c) {
		if (camera == null || isFinishing() || data == null || data.length < width * height)
			return;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return;
		} finally {
			reader.reset();
		}
		releaseCamera();
		Intent intent = new Intent();
		intent.putExtra("resutl", result.getText());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		holder = h;
		if (camera != null)
			setPreviewDisplay();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int w, int ht) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		holder = null;
	}
}
