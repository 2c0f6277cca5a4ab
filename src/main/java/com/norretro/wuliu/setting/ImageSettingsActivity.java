/*
 * Settings screen for photo uploads: a toggle for auto-saving images and one size limit per
 * connection class, all stored through SPUtils. The static getMaxImageSize lets other code read
 * the limit for the current connection. It checks the active network, uses isFastMobileNetwork to
 * choose between the 3g_size and 2g_size settings on mobile, and falls back to a default byte
 * count when nothing is stored. Each size row opens a single-choice dialog whose pick is saved
 * under the key that matches that row.
 */
package com.norretro.wuliu.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.account.DefaultActivity;
import com.norretro.wuliu.utils.SPUtils;

public class ImageSettingsActivity extends DefaultActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Labels shown in the size dialog; the index picked maps to a byte limit in selectImageSize,
	 * so this order must match that switch.
	 */
	public static final String[] IMAGE_SIZE = { "原始大小", "画质良(500KB左右)", "画质差(150KB左右)" };

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_settings);

		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title_value)).setText("图片设置");

		ToggleButton auto_save = (ToggleButton) findViewById(R.id.auto_save);
		// Auto-save counts as on when no value has been stored.
		auto_save.setChecked(SPUtils.getBoolean(this, "auto_save_image", true));
		auto_save.setOnCheckedChangeListener(this);

		findViewById(R.id.size_wifi).setOnClickListener(this);
		findViewById(R.id.size_3g).setOnClickListener(this);
		findViewById(R.id.size_2g).setOnClickListener(this);

	}

	private static boolean isFastMobileNetwork(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Types that return true count as fast and use the 3g_size setting; unknown types and any
		// type not listed return false, so they get the 2g_size limit.
		switch (telephonyManager.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return false;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return false;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return false;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return true;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return true;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return false;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return true;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return true;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return true;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return true;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return true;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return true;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return true;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return false;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return true;
		// Unknown
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		default:
			return false;
		}
	}

	public static int getMaxImageSize(Context context) {
		// Returns -1 when there is no active network or the network is neither mobile nor Wi-Fi;
		// otherwise a byte count, e.g. a fast mobile link with nothing saved gives 500 * 1024 =
		// 512000.
		int size = -1;
		ConnectivityManager connectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		if (info == null) {
			return size;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_MOBILE:
			if (isFastMobileNetwork(context)) {
				size = SPUtils.get(context, "3g_size", 500 * 1024);
			} else {
				size = SPUtils.get(context, "2g_size", 150 * 1024);
			}
			break;
		case ConnectivityManager.TYPE_WIFI:
			size = SPUtils.get(context, "wifi_size", 1000*1024*1000);
			break;
		}
		return size;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_left) {
			finish();
		} else if (v.getId() == R.id.size_2g || v.getId() == R.id.size_3g
				|| v.getId() == R.id.size_wifi) {
			selectImageSize((ViewGroup) v);
		}
	}

	private void selectImageSize(final ViewGroup view) {
		// The third child of each row holds its current label; matching its text against
		// IMAGE_SIZE preselects the dialog, and index 0 is used when nothing matches.
		final TextView text = (TextView) view.getChildAt(2);
		int check = 0;
		for (int i = 0; i < IMAGE_SIZE.length; i++) {
			if (TextUtils.equals(IMAGE_SIZE[i], text.getText().toString())) {
				check = i;
			}
		}
		new AlertDialog.Builder(this).setTitle("选择照片上传尺寸")
				.setSingleChoiceItems(IMAGE_SIZE, check,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								text.setText(IMAGE_SIZE[which]);
								int size = 0;
								switch (which) {
								case 0:
									size = 1000*1024*1000;
									break;
								case 1:
									size = 500 * 1024;
									break;
								case 2:
									size = 150 * 1024;
									break;
								}

								// The key follows the tapped row and is the same key that
								// getMaxImageSize reads.
								String key = "";
								if (view.getId() == R.id.size_2g) {
									key = "2g_size";
								} else if (view.getId() == R.id.size_3g) {
									key = "3g_size";
								} else if (view.getId() == R.id.size_wifi) {
									key = "wifi_size";
								}
								SPUtils.save(ImageSettingsActivity.this, key,
										size);
								dialog.dismiss();
							}
						}).show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.auto_save) {
			SPUtils.setBoolean(this, "auto_save_image", isChecked);
		}
	}
}
