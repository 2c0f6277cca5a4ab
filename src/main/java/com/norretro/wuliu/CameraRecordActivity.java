/*
 * Wraps one video capture: on first creation it builds a timestamp-named file path, passes it to
 * the capture intent as the output, and waits; the result handler then finishes with either that
 * path or a cancel. The path is written to the saved state so a screen rebuilt meanwhile still
 * knows it.
 */
package com.norretro.wuliu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.norretro.wuliu.account.DefaultActivity;
import com.norretro.wuliu.utils.NetUtils;

import java.io.File;

/**
 * 录像: 交给系统相机录制到应用目录下的 video 文件夹, 成功后以 "path" 返回文件路径.
 */
public class CameraRecordActivity  extends DefaultActivity{
	private static final int REQUEST_RECORD = 1;
	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The screen was rebuilt while the camera was open: its result is still to come.
			path = savedInstanceState.getString("path");
			// Returning skips a second launch of the camera for the same request.
			return;
		}
		File dir = new File(NetUtils.getAppDir(this), "video");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, System.currentTimeMillis() + ".mp4");
		path = file.getAbsolutePath();
		Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(i, REQUEST_RECORD);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("path", path);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for any other request code are ignored and leave the screen open.
		if (requestCode != REQUEST_RECORD) {
			return;
		}
		if (resultCode == RESULT_OK) {
			Intent i = new Intent();
			i.putExtra("path", path);
			setResult(RESULT_OK, i);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
