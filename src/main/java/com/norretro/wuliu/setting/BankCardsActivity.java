/*
 * Lists the user's bank cards in a pull-to-refresh, swipe-to-delete list with an add footer. Each
 * load through GetCardsTask replaces the adapter. The title's right button flips editMode, which
 * shows the per-row delete buttons and, through isCandelete, allows swipe deletion. Outside edit
 * mode a row tap opens AddBankCardActivity, and a RESULT_OK reply reloads the list. DeleteCardTask
 * removes a card from the adapter after the server confirms it.
 */
package com.norretro.wuliu.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.norretro.advanceWidget.deleteslide.DelSlideListView;
import com.norretro.advanceWidget.deleteslide.OnDeleteListioner;
import com.norretro.advanceWidget.deleteslide.RTPullListView;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.account.DefaultActivity;
import com.norretro.wuliu.netbean.BankList;
import com.norretro.wuliu.netbean.DefaultBean;
import com.norretro.wuliu.utils.BankCardUtil;
import com.norretro.wuliu.utils.HttpAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BankCardsActivity extends DefaultActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnDeleteListioner, RTPullListView.OnRefreshListener {
	/**
	 * Request code for AddBankCardActivity; onActivityResult reloads only for this code with
	 * RESULT_OK.
	 */
	private static final int REQUEST_CARD = 0;
	private DelSlideListView cardsList;
	private CardAdapter cardAdapter;
	private TextView right;
	/**
	 * Read by the title button, CardAdapter.getView and isCandelete; it starts off, so rows load
	 * without delete buttons.
	 */
	private boolean editMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_card_list);
		findViewById(R.id.cancel).setOnClickListener(this);
		right = (TextView) findViewById(R.id.title_right);
		right.setOnClickListener(this);
		cardsList = (DelSlideListView) findViewById(R.id.cards_list);
		cardsList.setDeleteListioner(this);
		cardsList.setonRefreshListener(this);
		addFootView();
		cardsList.setOnItemClickListener(this);
		getCards();
	}

	private void addFootView() {
		View view = View.inflate(this, R.layout.add_cards, null);
		cardsList.addFooterView(view);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.cancel) {
			finish();
		} else if (id == R.id.title_right) {
			editMode = !editMode;
			right.setText(editMode ? "取消" : "编辑");
			// cardAdapter is created only when the first load returns, so a tap here before that
			// has no adapter to refresh; the list then shows the mode when it arrives.
			if (cardAdapter != null)
				cardAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * <p><b>stPhone</b>:用户手机号
	 */
	private void getCards() {
		Map<String, String> params = new HashMap<>();
		params.put("stPhone", MyApp.phone);
		new GetCardsTask().execute(params);
	}

	@SuppressWarnings("unchecked")
	private void deleteBankCard(BankList.BankCard bank) {
		Map<String, String> params = new HashMap<>();
		params.put("bankname", bank.getDbank_name());
		params.put("bankcity", bank.getDbank_city());
		params.put("cardcode", bank.getCardCode());
		params.put("owner", bank.getOwner());
		params.put("stPhone", MyApp.phone);
		DeleteCardTask task = new DeleteCardTask();
		task.bank = bank;
		task.execute(params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == REQUEST_CARD) {
			getCards();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(!editMode){
			Intent intent = new Intent(this, AddBankCardActivity.class);
			// List positions count header views, so they are shifted to adapter indices. An index
			// equal to the card count is the footer, which opens the form with no card. Example:
			// with one header and 3 cards, position 4 gives index 3, which is not below 3, so no
			// extra is added.
			int index = position - cardsList.getHeaderViewsCount();
			if(cardAdapter != null && index < cardAdapter.getCount()){
				intent.putExtra("card", cardAdapter.getItem(index));
			}
			startActivityForResult(intent, REQUEST_CARD);	
		}
	}

	class GetCardsTask extends HttpAsyncTask<BankList> {

		public GetCardsTask() {
			super(Constant.SearchMyBankList, true, BankList.class, BankCardsActivity.this);
		}

		@Override
		protected void onPostExecute(BankList result) {
			super.onPostExecute(result);
			// A non-null result with a null list quietly gives an empty list, and only a null
			// result shows the failure toast. In both cases the adapter is replaced and the
			// refresh indicator stopped.
			if (result != null && result.getBankList() != null) {
				cardAdapter = new CardAdapter(BankCardsActivity.this, result.getBankList());
			} else {
				if(result == null){
					toast("获取银行卡失败");
				}
				cardAdapter = new CardAdapter(BankCardsActivity.this,new ArrayList<BankList.BankCard>());
			}
			cardsList.setAdapter(cardAdapter);
			cardsList.onRefreshComplete();
		}

	}

	@Override
	public boolean isCandelete(int position) {
		// Swipe deletion is allowed on any row only while editMode is on; the position is not
		// consulted.
		return editMode;
	}

	@Override
	public void onDelete(int position) {
		BankList.BankCard card = cardAdapter.getItem(position - cardsList.getHeaderViewsCount());
		deleteBankCard(card);
	}

	@Override
	public void onBack() {
	}

	@Override
	public void onRefresh() {
		getCards();
	}

	class DeleteCardTask extends HttpAsyncTask<DefaultBean> {
		private BankList.BankCard bank;

		public DeleteCardTask() {
			super(Constant.DeleteBankCard, true, DefaultBean.class, BankCardsActivity.this);
		}

		@Override
		protected void onPostExecute(DefaultBean result) {
			super.onPostExecute(result);
			if (result != null && result.getResult() == 1) {
				// ArrayAdapter.remove drops the item and refreshes the list; on failure the list
				// is left as it was.
				cardAdapter.remove(bank);
			} else {
				toast("删除失败");
			}
		}

	}

	class CardAdapter extends ArrayAdapter<BankList.BankCard> implements View.OnClickListener {

		public CardAdapter(Context context, List<BankList.BankCard> objects) {
			super(context, -1, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.bank_item, null);
			}
			BankList.BankCard card = getItem(position);
			View delete = convertView.findViewById(R.id.delete_btn);
			// Visibility follows editMode on every bind, which is why the title button calls
			// notifyDataSetChanged. Both delete views carry the card in their tag for onClick.
			delete.setVisibility(editMode ? View.VISIBLE : View.GONE);
			delete.setTag(card);
			delete.setOnClickListener(this);
			ImageView bank_icon = (ImageView) convertView.findViewById(R.id.bank_icon);
			bank_icon.setImageBitmap(BankCardUtil.getBankIcon(getContext(), card.getDbank_name()));
			((TextView) convertView.findViewById(R.id.bank_name)).setText(card.getDbank_name());
			TextView cardView = (TextView) convertView.findViewById(R.id.bank_card);
			cardView.setText(card.getOwner());
			cardView.append(" 尾号");
			// Owner is followed by the last four characters of the card code. Example: code 123456
			// appends " 3456". A shorter or empty code is appended whole.
			if (!TextUtils.isEmpty(card.getCardCode()) && card.getCardCode().length() >= 4) {
				cardView.append(" " + card.getCardCode().substring(card.getCardCode().length() - 4, card.getCardCode().length()));
			} else {
				cardView.append(card.getCardCode());
			}
			cardView.append("  储蓄卡");
			TextView delete_action = (TextView) convertView.findViewById(R.id.delete_action);
			delete_action.setOnClickListener(this);
			delete_action.setTag(card);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.delete_btn || id == R.id.delete_action) {
				deleteBankCard((BankList.BankCard) v.getTag());
			}
		}

	}
}
