/*
 * Form for adding or editing a bank card. A "card" extra in the intent prefills the fields and
 * makes the submit go to the update endpoint; without it the insert endpoint is used. City and
 * bank are picked in separate activities whose results come back through onActivityResult. addCard
 * checks the four fields before AddCardTask sends them with the user's phone, and on success the
 * activity returns RESULT_OK so the caller can reload.
 */
package com.norretro.wuliu.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.account.DefaultActivity;
import com.norretro.wuliu.netbean.AddressBean;
import com.norretro.wuliu.netbean.BankList;
import com.norretro.wuliu.netbean.DefaultBean;
import com.norretro.wuliu.utils.BankSlectActivity;
import com.norretro.wuliu.utils.CitySelectActivity;
import com.norretro.wuliu.utils.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

public class AddBankCardActivity extends DefaultActivity implements View.OnClickListener {

	/**
	 * Request codes that tell the two picker results apart in onActivityResult.
	 */
	private static final int REQUEST_CITY = 1;
	private static final int REQUEST_BANK = 2;
	private TextView name;
	private TextView city;
	private TextView bank_no;
	private TextView bank;
	/**
	 * Card being edited, null when adding; AddCardTask also uses its nullness to pick the
	 * endpoint.
	 */
	private BankList.BankCard card;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_bank_card);
		card = (BankList.BankCard) getIntent().getSerializableExtra("card");
		name = (TextView) findViewById(R.id.name);
		city = (TextView) findViewById(R.id.city);
		bank = (TextView) findViewById(R.id.bank);
		bank_no = (TextView) findViewById(R.id.bank_no);
		if (card != null) {
			name.setText(card.getOwner());
			city.setText(card.getDbank_city());
			bank.setText(card.getDbank_name());
			bank_no.setText(card.getCardCode());
		}
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.submit).setOnClickListener(this);
		findViewById(R.id.city_layout).setOnClickListener(this);
		findViewById(R.id.bank_layout).setOnClickListener(this);
	}

	/**
	 * <p><b>bankname</b>:开户行名称
	 * <p><b>bankcity</b>:开户行城市
	 * <p><b>cardcode</b>:银行卡号
	 * <p><b>owner</b>:持卡人姓名
	 * <p><b>stPhone</b>:用户手机号
	 */
	private void addCard() {
		// Checks run in field order and report only the first empty field, so nothing is sent
		// until all four have text.
		if (name.getText().length() == 0) {
			toast("请输入持卡人");
		} else if (city.getText().length() == 0) {
			toast("请输入开户城市");
		} else if (bank.getText().length() == 0) {
			toast("请输入开户行");
		} else if (bank_no.getText().length() == 0) {
			toast("请输入银行卡号");
		} else {
			Map<String, String> params = new HashMap<>();
			params.put("bankname", bank.getText().toString());
			params.put("bankcity", city.getText().toString());
			params.put("cardcode", bank_no.getText().toString());
			params.put("owner", name.getText().toString());
			params.put("stPhone", MyApp.phone);
			new AddCardTask().execute(params);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Picker results are used only with RESULT_OK, so a cancelled picker leaves the field
			// as it was. The city field is written as the city name and county name joined by a
			// space, and only when a city is returned.
			if (requestCode == REQUEST_CITY) {// 选择返回
				if (data != null) {
					AddressBean.County county = (AddressBean.County) data.getSerializableExtra("country");
					AddressBean.City city = (AddressBean.City) data.getSerializableExtra("city");
					if (city != null) {// 区县
						this.city.setText(city.getCityName() + " " + county.getCountyName());
					}
				}
			} else if (requestCode == REQUEST_BANK) {
				if (data != null) {
					bank.setText(data.getStringExtra("bank"));
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.cancel) {
			finish();
		} else if (id == R.id.submit) {
			addCard();
		} else if (id == R.id.city_layout) {// 选择城市
			Intent intent = new Intent(this, CitySelectActivity.class);
			startActivityForResult(intent, REQUEST_CITY);
		} else if (id == R.id.bank_layout) {// 选择银行
			Intent intent = new Intent(this, BankSlectActivity.class);
			startActivityForResult(intent, REQUEST_BANK);
		}
	}

	class AddCardTask extends HttpAsyncTask<DefaultBean> {

		public AddCardTask() {
			// card is read when the task is built: a form opened with a card posts to
			// UpdateBankCard, and an empty one posts to InsertBankCard.
			super(card == null ? Constant.InsertBankCard : Constant.UpdateBankCard, true, DefaultBean.class, AddBankCardActivity.this);
		}

		@Override
		protected void onPostExecute(DefaultBean result) {
			super.onPostExecute(result);
			// Only a result code of 1 counts as success; anything else, including a null result,
			// shows the failure toast and keeps the form open.
			if (result != null && result.getResult() == 1) {
				toast("操作成功");
				setResult(RESULT_OK);
				finish();
			} else {
				toast("操作失败");
			}
		}

	}
}
