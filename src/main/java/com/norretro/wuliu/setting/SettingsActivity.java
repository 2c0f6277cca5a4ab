/*
 * Runs the settings screen: it shows the app version with a test or release prefix, the image
 * cache size and two toggles, and sends each tapped row to another screen, a dialog or an action.
 * The debug toggle and the image toggle both persist through SPUtils and are read back in
 * onCreate. The debug toggle also flips Constant.DEBUG, relabels the version and calls
 * Constant.refreshURL. The static helpers showServiceCall, clearCache and getStandSize are shared
 * with SettingsFragment, which passes in its own Activity and label.
 */
package com.norretro.wuliu.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.account.DefaultActivity;
import com.norretro.wuliu.account.LoginActivity;
import com.norretro.wuliu.utils.ImageUtils;
import com.norretro.wuliu.utils.NetUtils;
import com.norretro.wuliu.utils.SPUtils;
import com.norretro.wuliu.utils.Utils;

import java.text.DecimalFormat;

public class SettingsActivity extends DefaultActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private ToggleButton show_image;
	/**
	 * Cache size label; it is filled once in onCreate and afterwards rewritten only by clearCache.
	 */
	private TextView cache_size;

	/**
	 * 是否显示图片
	 */
	public static final String SHOW_IMAGE = "list_show_image";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		((TextView) findViewById(R.id.title_value)).setText("设置");
		findViewById(R.id.logout).setOnClickListener(this);
		findViewById(R.id.title_right).setVisibility(View.GONE);
		findViewById(R.id.title_left).setOnClickListener(this);
		refreshVersion();
		findViewById(R.id.image_settings).setOnClickListener(this);
		// The debug row is laid out only when Constant.DEBUG_MODE is set; otherwise it takes no
		// space.
		findViewById(R.id.debug_layout).setVisibility(Constant.DEBUG_MODE ? View.VISIBLE : View.GONE);
		ToggleButton de = (ToggleButton) findViewById(R.id.debug_mode);
		// The listener is attached before setChecked, so when the stored value makes the toggle
		// checked, onCheckedChanged runs right away and rewrites Constant.DEBUG, the saved value
		// and the URL; the image toggle below sets its state first and so writes nothing on open.
		de.setOnCheckedChangeListener(this);
		// Checked means Constant.DEBUG is false, so a stored true, which is also the default,
		// leaves the toggle unchecked.
		de.setChecked(!SPUtils.getBoolean(this, "debug_mode", true));

		findViewById(R.id.phone).setOnClickListener(this);
		findViewById(R.id.aboutUs).setOnClickListener(this);
		findViewById(R.id.account_settings).setOnClickListener(this);
		findViewById(R.id.feedback).setOnClickListener(this);
		findViewById(R.id.clear_cache).setOnClickListener(this);
		show_image = (ToggleButton) findViewById(R.id.show_image);
		show_image.setChecked(SPUtils.getBoolean(this, SHOW_IMAGE, true));
		show_image.setOnCheckedChangeListener(this);
		cache_size = (TextView) findViewById(R.id.cache_size);
		cache_size.setText(getStandSize(ImageUtils.getDirSize(NetUtils.getAppDir(this))));
	}

	/**
	 * 刷新版本号显示
	 */
	private void refreshVersion() {
		TextView version = (TextView) findViewById(R.id.version);
		// The prefix follows the current Constant.DEBUG, so calling this again after the toggle
		// relabels the field; for example, DEBUG true and versionName 1.2 give "测试版本  vT1.2  ".
		if (Constant.DEBUG) {
			version.setText("测试版本  vT");
		} else {
			version.setText("正式版本  v");
		}
		PackageManager manager = getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			version.append(info.versionName + "  ");
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the label keeps only the prefix with no version.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_left) {
			finish();
		} else if (v.getId() == R.id.image_settings) {
			startActivity(new Intent(this, ImageSettingsActivity.class));
		} else if (v.getId() == R.id.logout) {
			MyApp.user = null;
			SPUtils.delete(this, "account_info");
			Intent in = new Intent(this, LoginActivity.class);
			// CLEAR_TASK only takes effect together with NEW_TASK; it removes the current task,
			// this screen included, so Back cannot return here after logout.
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(in);
		} else if (v.getId() == R.id.phone) {
			showServiceCall(this);
		} else if (v.getId() == R.id.feedback) {
			startActivity(new Intent(this, FeedbackActivity.class));
		} else if (v.getId() == R.id.aboutUs) {
			startActivity(new Intent(this, AboutusActivity.class));
		} else if (v.getId() == R.id.account_settings) {
			startActivity(new Intent(this, AccountSettingsActivity.class));
		} else if (v.getId() == R.id.clear_cache) {
			if (!clearCache(this, cache_size)) {
				toast("删除缓存文件失败");
			}
		}
	}

	/** The service call dialog, also shown by SettingsFragment. */
	static void showServiceCall(final Activity a) {
		// OK dials the digits of the shown number through Utils.getCallIntent; Cancel has no
		// listener and only closes the dialog.
		new AlertDialog.Builder(a).setTitle("拨打客服")
				.setMessage("拨打客服:021-55501234" + "\n" + "工作时间: 09:00-18:00")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						a.startActivity(Utils.getCallIntent(a, "02155501234"));
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Deletes the cache and shows its size in the label, also for SettingsFragment; false when
	 * some file stayed.
	 */
	static boolean clearCache(Context c, TextView cache_size) {
		boolean res = ImageUtils.deleteDir(NetUtils.getAppDir(c));
		// On success the label is set to 0M without measuring again; on failure the directory is
		// measured again, so the label shows what remains.
		if (res) {
			cache_size.setText("0M");
		} else {
			cache_size.setText(getStandSize(ImageUtils.getDirSize(NetUtils.getAppDir(c))));
		}
		return res;
	}

	static String getStandSize(double size) {
		// The pattern #.## keeps at most two decimals and drops trailing zeros, so 3.456 gives
		// 3.46M and 2.0 gives 2M.
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(size) + "M";
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		if (id == R.id.debug_mode) {
			Constant.DEBUG = !isChecked;
			SPUtils.setBoolean(this, "debug_mode", Constant.DEBUG);
			refreshVersion();
			Constant.refreshURL();
		} else {
			// Any button other than the debug toggle is taken to be the image toggle.
			SPUtils.setBoolean(this, SHOW_IMAGE, isChecked);
		}
	}
}
