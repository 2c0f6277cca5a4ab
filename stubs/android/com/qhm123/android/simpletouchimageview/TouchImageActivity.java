package com.qhm123.android.simpletouchimageview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Stand-in for the simpletouchimageview library's TouchImageActivity: shows the picture at the
 * extra "index" full screen, from the local paths in the extra "local" or else the URLs in "url"
 * (both string array lists), loaded by ImageLoader; no zooming.
 */
public class TouchImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> local = getIntent().getStringArrayListExtra("local");
		ArrayList<String> url = getIntent().getStringArrayListExtra("url");
		int index = getIntent().getIntExtra("index", 0);
		ArrayList<String> uris = local != null ? local : url;
		if (uris == null || index < 0 || index >= uris.size()) {
			finish();
			return;
		}
		ImageView image = new ImageView(this);
		image.setBackgroundColor(Color.BLACK);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(image);
		ImageLoader.getInstance().displayImage((local != null ? "file://" : "") + uris.get(index), image);
	}
}
