package com.norretro.wuliu.account;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * Base of the app's screens. It sets no content view, since subclasses call requestWindowFeature
 * after super.onCreate.
 */
public class DefaultActivity extends FragmentActivity {

	/**
	 * Short-duration toast in this activity's context.
	 */
	protected void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The button has no listener, so it only dismisses the dialog.
	 */
	protected void showAlert(String msg) {
		new AlertDialog.Builder(this).setTitle("提示").setMessage(msg)
				.setPositiveButton("确定", null).show();
	}
}
