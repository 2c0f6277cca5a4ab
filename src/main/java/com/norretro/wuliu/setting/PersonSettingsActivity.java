/*
 * Shows the personal info screen with its title set and the right title button hidden. The left
 * title button closes it, and no other input is handled.
 */
package com.norretro.wuliu.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.netbean.RoleList;

public class PersonSettingsActivity extends Activity implements View.OnClickListener {

	private RoleList roleList;
	private String[] roleStringList;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_settings);
		((TextView) findViewById(R.id.title_value)).setText("个人信息");
		findViewById(R.id.title_right).setVisibility(View.GONE);
		findViewById(R.id.title_left).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Only the left title button is given this listener, so other views' clicks never reach
		// this method.
		if (v.getId() == R.id.title_left) {
			finish();
		}

	}

	private void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

}
