/*
 * About screen showing the app's version name, read from the package manager, with a back button
 * in the title bar.
 */
package com.norretro.wuliu.setting;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.account.DefaultActivity;

/**
 * 关于我们: 应用名称和版本号.
 */
public class AboutusActivity extends DefaultActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aboutus);
		findViewById(R.id.title_left).setOnClickListener(this);
		TextView version = (TextView) findViewById(R.id.version);
		try {
			// Looks up the app's own package. If the lookup throws, the version view keeps the
			// layout's text.
			version.setText("版本 v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_left) {
			finish();
		}
	}
}
