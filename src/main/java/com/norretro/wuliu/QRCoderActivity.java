/*
 * Shows the "info" extra as a QR code image, with a title bar whose left button closes the screen;
 * an empty extra closes the screen at once.
 */
package com.norretro.wuliu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.utils.ImageUtils;

public class QRCoderActivity extends Activity implements View.OnClickListener {
	private Bitmap codes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qr_code);
		// Only the left title button is used here, so the right button and the title text are
		// hidden.
		findViewById(R.id.title_right).setVisibility(View.GONE);
		findViewById(R.id.title_value).setVisibility(View.GONE);
		String info = getIntent().getStringExtra("info");
		if (TextUtils.isEmpty(info)) {
			finish();
			return;

		}

		// The bitmap is built on every onCreate, so a recreated activity generates it again.
		codes = ImageUtils.createQRImage(info, this);
		ImageView img = (ImageView) findViewById(R.id.qr_coders);
		img.setImageBitmap(codes);
		findViewById(R.id.title_left).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_left) {
			finish();
		}

	}

}
