/*
 * Lists the waybill numbers passed in the nos extra and, for the one tapped, opens
 * OrderDetailActivityV2 with it as tran_no.
 */
package com.norretro.wuliu.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.account.DefaultActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描得到的多个运单号 ("nos", 以 ";" 分隔) 的列表, 点击一项查看该运单详情.
 */
public class TranNoListActivity extends DefaultActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private List<String> nos = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tran_no_list);
		findViewById(R.id.title_left).setOnClickListener(this);
		String text = getIntent().getStringExtra("nos");
		if (text != null) {
			// Blank pieces are dropped and each kept number is trimmed, so "A; ;B;" gives [A, B].
			// A missing extra leaves the list empty.
			for (String no : text.split(";")) {
				if (!TextUtils.isEmpty(no.trim())) {
					nos.add(no.trim());
				}
			}
		}
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nos));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_left) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, OrderDetailActivityV2.class);
		// The list has no header views, so the click position indexes nos directly.
		i.putExtra("tran_no", nos.get(position));
		startActivity(i);
	}
}
