package com.qhm123.android.simpletouchimageview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Stand-in for the simpletouchimageview library's TouchImageActivity: shows one picture of a
 * list full screen, starting at the extra "index", from the local paths in the extra "local" or
 * else the URLs in "url" (both string array lists), loaded by ImageLoader. A tap shows the next
 * picture, after the last the first; no zooming.
 */
public class TouchImageActivity extends Activity implements View.OnClickListener {
	private final ArrayList<String> uris = new ArrayList<String>();
	private int index;
	private ImageView image;
	private TextView position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> local = getIntent().getStringArrayListExtra("local");
		if (local != null) {
			for (String path : local)
				uris.add("file://" + path);
		} else {
			ArrayList<String> url = getIntent().getStringArrayListExtra("url");
			if (url != null)
				uris.addAll(url);
		}
		if (uris.isEmpty()) {
			finish();
			return;
		}
		index = getIntent().getIntExtra("index", 0);
		if (index < 0 || index >= uris.size())
			index = 0;

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setOnClickListener(this);
		root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		position = new TextView(this);
		position.setTextColor(Color.WHITE);
		position.setPadding(0, 0, 0, 24);
		root.addView(position, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
		setContentView(root);
		show();
	}

	private void show() {
		position.setText((index + 1) + "/" + uris.size());
		ImageLoader.getInstance().displayImage(uris.get(index), image);
	}

	@Override
	public void onClick(View v) {
		index = (index + 1) % uris.size();
		show();
	}
}
