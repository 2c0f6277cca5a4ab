/*
 * Account-management menu screen: onCreate titles the page and routes taps on the back button, the
 * personal-info row and the company row to one onClick, which either finishes or opens the
 * matching activity.
 */
package com.norretro.wuliu.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.account.InfoUpdateActivity;

public class AccountSettingsActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_settings);
		((TextView) findViewById(R.id.title_value)).setText("账号管理");
		findViewById(R.id.title_right).setVisibility(View.GONE);
		findViewById(R.id.persion_info).setOnClickListener(this);
		findViewById(R.id.company).setOnClickListener(this);
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id; a tap from any other view falls through with no action.
		if (v.getId() == R.id.title_left) {
			finish();
		} else if (v.getId() == R.id.company) {
			startActivity(new Intent(this, CompanyActivity.class));
		} else if (v.getId() == R.id.persion_info) {
			Intent in = new Intent(this, InfoUpdateActivity.class);
			startActivity(in);
		}
	}
}
