/*
 * List adapter for waybill rows. It inflates bills_item itself and fills in the number, route,
 * consignee and required pick-up date on each call. Whether the status column shows is fixed at
 * construction, while edit mode can be switched at any time and redraws the rows. getSelectBills
 * collects the bills whose isSelect flag is set, in list order.
 */
package com.norretro.wuliu.driver;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.netbean.DriverBill.Bill;
import com.norretro.wuliu.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of waybills. showStatus is true for "my waybills" (bills of every state, filtered by
 * state there) and false for the driver's current bills. In edit mode each row shows its
 * selection mark, read from Bill.isSelect.
 */
public class BillsAdapter extends ArrayAdapter<Bill> {
	private List<Bill> objects;
	private boolean showStatus;
	private boolean editMode = false;

	public BillsAdapter(Context context, List<Bill> objects, boolean showStatus) {
		// -1 as the layout id, since getView inflates its own rows and never asks ArrayAdapter for
		// one.
		super(context, -1, objects);
		this.objects = objects;
		this.showStatus = showStatus;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		notifyDataSetChanged();
	}

	/**
	 * Returns a new list, empty when nothing is selected, and changes no flags.
	 */
	public List<Bill> getSelectBills() {
		List<Bill> selects = new ArrayList<Bill>();
		for (Bill bill : objects) {
			if (bill.isSelect()) {
				selects.add(bill);
			}
		}
		return selects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so every field below is set on each pass, including visibility
		// in both branches.
		if (convertView == null)
			convertView = View.inflate(getContext(), R.layout.bills_item, null);
		Bill bill = getItem(position);
		((TextView) convertView.findViewById(R.id.bill_no)).setText(bill.getWayBillNo());
		((TextView) convertView.findViewById(R.id.bill_route)).setText(bill.getStartPlace()
				+ " -> " + bill.getEndPlace());
		TextView state = (TextView) convertView.findViewById(R.id.bill_state);
		if (showStatus) {
			state.setVisibility(View.VISIBLE);
			state.setText(Utils.getTranStatusDes(bill.getStatusCode()));
		} else {
			state.setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.consignee)).setText("收货人:"
				+ (bill.getConsigneeName() == null ? "" : bill.getConsigneeName()));
		// Date and consignee fall back to an empty string, so a recycled row can't keep text from
		// another bill.
		String date = Bill.getFomatDateStr(bill.getRequiretakedate());
		((TextView) convertView.findViewById(R.id.bill_date)).setText(date == null ? "" : date);
		View mark = convertView.findViewById(R.id.select_mark);
		if (editMode) {
			// INVISIBLE keeps the mark's space on unselected rows in edit mode; outside edit mode,
			// GONE removes it.
			mark.setVisibility(bill.isSelect() ? View.VISIBLE : View.INVISIBLE);
		} else {
			mark.setVisibility(View.GONE);
		}
		return convertView;
	}
}
