/*
 * Lets the user pick one bank from BankCardUtil's list and hands the choice back to the calling
 * activity as the "bank" extra with RESULT_OK. It reuses the city_select layout with its search
 * bar and tv view hidden. Its adapter draws each row with the bank's name and icon.
 */
package com.norretro.wuliu.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.account.DefaultActivity;

import java.util.List;

public class BankSlectActivity extends DefaultActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView listView;
	/**
	 * Kept as a field so onItemClick can map a tapped position back to a bank name.
	 */
	private BankAdapter adatper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.city_select);
		((TextView) findViewById(R.id.title_value)).setText("选择开户行");
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right).setVisibility(View.GONE);
		findViewById(R.id.relative_search).setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		List<String> banks = BankCardUtil.getAllBanks();
		adatper = new BankAdapter(this,banks);
		listView.setAdapter(adatper);
		
		findViewById(R.id.tv).setVisibility(View.GONE);

	}

	@Override
	public void onClick(View v) {

		final int id = v.getId();
		if (id == R.id.title_left) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions count header views; subtracting them keeps the index aligned with the
		// adapter, and with no headers added here the index is unchanged.
		String item = adatper.getItem(position - listView.getHeaderViewsCount());
		Intent i = new Intent();
		i.putExtra("bank", item);
		// The caller receives the chosen name under the key bank; finishing right after makes a
		// single tap complete the selection.
		setResult(RESULT_OK, i);
		finish();
	}

	class BankAdapter extends ArrayAdapter<String> {

		public BankAdapter(Context context, List<String> objects) {
			// The -1 layout resource is never used, because getView inflates bank_select_item
			// itself.
			super(context, -1, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused as is; a new row is inflated only when none is passed in.
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.bank_select_item, null);
			}
			String item = getItem(position);

			TextView name = (TextView) convertView.findViewById(R.id.bank_name);
			name.setText(item);

			ImageView image = (ImageView) convertView.findViewById(R.id.bank_icon);
			// The icon is decoded again on every bind, recycled rows included; a null bitmap
			// leaves the image view empty.
			image.setImageBitmap(BankCardUtil.getBankIcon(getContext(), item));

			return convertView;
		}

	}
}
