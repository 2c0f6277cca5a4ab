/*
 * Waybill entry screen: the number is typed or filled in from the scanner, and OK passes it on as
 * the nos extra. The type extra picks the title and the target. TYPE_BOOKING opens
 * BookingActivity; any other value opens TranDetailActivity with the type passed along, so an
 * unknown type keeps the layout's title but still goes to the detail screen.
 */
package com.norretro.wuliu.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.google.zxing.client.android.CaptureActivity;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.account.DefaultActivity;

/**
 * 输入或扫描运单号, 再进入下单 (TYPE_BOOKING) 或中转/签收 (TRAN/SIGN) 页面.
 */
public class TranInputActivity extends DefaultActivity implements View.OnClickListener {
	private static final int RESULT_SCAN = 1;
	private EditText tran_no;
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tran_input);
		// May be null; TextUtils.equals then matches none of the three types.
		type = getIntent().getStringExtra("type");
		TextView title = (TextView) findViewById(R.id.title_value);
		if (TextUtils.equals(type, Constant.TYPE_BOOKING)) {
			title.setText("下单");
		} else if (TextUtils.equals(type, Constant.TYPE_TRAN)) {
			title.setText("中转");
		} else if (TextUtils.equals(type, Constant.TYPE_SIGN)) {
			title.setText("签收");
		}
		tran_no = (EditText) findViewById(R.id.tran_no);
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.scan).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_left) {
			finish();
		} else if (v.getId() == R.id.scan) {
			startActivityForResult(new Intent(this, CaptureActivity.class), RESULT_SCAN);
		} else if (v.getId() == R.id.ok) {
			// Trimmed, so a number made only of spaces counts as empty.
			String no = tran_no.getText().toString().trim();
			if (TextUtils.isEmpty(no)) {
				toast("请输入运单号");
				return;
			}
			Intent i;
			if (TextUtils.equals(type, Constant.TYPE_BOOKING)) {
				i = new Intent(this, BookingActivity.class);
			} else {
				i = new Intent(this, TranDetailActivity.class);
				i.putExtra("type", type);
			}
			i.putExtra("nos", no);
			startActivity(i);
			// Closes this screen, so going back from the next one skips the input step.
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The scanner returns its text under "resutl", spelled as it is there.
		if (requestCode == RESULT_SCAN && resultCode == RESULT_OK && data != null) {
			tran_no.setText(data.getStringExtra("resutl"));
		}
	}
}
