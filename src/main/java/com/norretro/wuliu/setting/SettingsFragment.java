/*
 * Builds the same settings view inside a Fragment, reading the same preference keys and calling
 * SettingsActivity's static helpers, so both screens read and write the same settings. Views are
 * looked up in the inflated content through a local findViewById, and getActivity supplies the
 * Context for preferences, the package lookup and every intent. The toggles follow the same rules
 * as in the activity: a checked debug toggle stores Constant.DEBUG as false.
 */
package com.norretro.wuliu.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.account.LoginActivity;
import com.norretro.wuliu.utils.ImageUtils;
import com.norretro.wuliu.utils.NetUtils;
import com.norretro.wuliu.utils.SPUtils;

/**
 * Fragment form of the settings screen on the same layout, wired as SettingsActivity: the debug
 * toggle, the version label, image settings, the image display toggle, the cache, the service call,
 * feedback, about, account settings and logout.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Root of the inflated layout; it is assigned first in onCreateView, and every lookup through
	 * the local findViewById reads from it.
	 */
	private View content;
	private TextView cache_size;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		content = inflater.inflate(R.layout.settings, container, false);
		((TextView) findViewById(R.id.title_value)).setText("设置");
		findViewById(R.id.title_left).setVisibility(View.GONE);
		findViewById(R.id.logout).setOnClickListener(this);
		findViewById(R.id.title_right).setVisibility(View.GONE);
		findViewById(R.id.title_left).setOnClickListener(this);
		refreshVersion();
		findViewById(R.id.image_settings).setOnClickListener(this);
		findViewById(R.id.account_settings).setOnClickListener(this);
		findViewById(R.id.debug_layout).setVisibility(Constant.DEBUG_MODE ? View.VISIBLE : View.GONE);
		ToggleButton de = (ToggleButton) findViewById(R.id.debug_mode);
		de.setOnCheckedChangeListener(this);
		// The listener is set before setChecked, so a stored false fires onCheckedChanged during
		// onCreateView and rewrites Constant.DEBUG, the preference and the URL.
		de.setChecked(!SPUtils.getBoolean(getActivity(), "debug_mode", true));

		findViewById(R.id.phone).setOnClickListener(this);
		findViewById(R.id.aboutUs).setOnClickListener(this);
		findViewById(R.id.feedback).setOnClickListener(this);
		findViewById(R.id.clear_cache).setOnClickListener(this);
		// Kept local, since the listener later identifies it only through buttonView's id.
		ToggleButton show_image = (ToggleButton) findViewById(R.id.show_image);
		show_image.setChecked(SPUtils.getBoolean(getActivity(), SettingsActivity.SHOW_IMAGE, true));
		show_image.setOnCheckedChangeListener(this);
		cache_size = (TextView) findViewById(R.id.cache_size);
		// The size is measured only here; after that only clearCache updates the label.
		cache_size.setText(SettingsActivity.getStandSize(ImageUtils.getDirSize(NetUtils.getAppDir(getActivity()))));
		return content;
	}
	
	@SuppressWarnings("unchecked")
	private <T extends View> T findViewById(int id){
		// The cast is unchecked and takes the type the caller assigns, so a mismatched id and type
		// fails as ClassCastException at the call site.
		return (T)content.findViewById(id);
	}
	
	/**
	 * 刷新版本号显示
	 */
	private void refreshVersion() {
		TextView version = (TextView) findViewById(R.id.version);
		// Same prefix rule as the activity: DEBUG true and versionName 1.2 give "测试版本  vT1.2  ".
		if (Constant.DEBUG) {
			version.setText("测试版本  vT");
		} else {
			version.setText("正式版本  v");
		}
		PackageManager manager = getActivity().getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
			version.append(info.versionName + "  ");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.image_settings) {
			startActivity(new Intent(getActivity(), ImageSettingsActivity.class));
		} else if (v.getId() == R.id.account_settings) {
			startActivity(new Intent(getActivity(), AccountSettingsActivity.class));
		} else if (v.getId() == R.id.logout) {
			// As in SettingsActivity: clear the user and the stored account, then login in a new task.
			MyApp.user = null;
			SPUtils.delete(getActivity(), "account_info");
			Intent in = new Intent(getActivity(), LoginActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(in);
		} else if (v.getId() == R.id.phone) {
			SettingsActivity.showServiceCall(getActivity());
		} else if (v.getId() == R.id.feedback) {
			startActivity(new Intent(getActivity(), FeedbackActivity.class));
		} else if (v.getId() == R.id.aboutUs) {
			startActivity(new Intent(getActivity(), AboutusActivity.class));
		} else if (v.getId() == R.id.clear_cache) {
			// When some file stays, the helper has already put the remaining size in the label;
			// only the toast is added here.
			if (!SettingsActivity.clearCache(getActivity(), cache_size)) {
				Toast.makeText(getActivity(), "删除缓存文件失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The test runs the other way round from the activity: the image toggle returns early, and
		// any other button is taken to be the debug toggle.
		if (buttonView.getId() == R.id.show_image) {
			SPUtils.setBoolean(getActivity(), SettingsActivity.SHOW_IMAGE, isChecked);
			return;
		}
		// Checked stores DEBUG as false; onCreateView negates the saved value again to restore the
		// toggle.
		Constant.DEBUG = !isChecked;
		SPUtils.setBoolean(getActivity(), "debug_mode", Constant.DEBUG);
		refreshVersion();
		Constant.refreshURL();
	}
}
