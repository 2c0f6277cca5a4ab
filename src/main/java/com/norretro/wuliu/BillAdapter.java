/*
 * Shows waybills in a list: a row view is inflated only when no recycled view is offered, then
 * filled with the bill number and its start and end places joined by " - ". append adds bills to
 * the same list the adapter wraps and then refreshes the view.
 */
package com.norretro.wuliu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.netbean.WayBillList;

import java.util.List;

public class BillAdapter extends ArrayAdapter<WayBillList.WayBill> {
	List<WayBillList.WayBill> objects;

	public BillAdapter(Context context, List<WayBillList.WayBill> objects) {
		// No row layout id is given here (-1) because getView inflates its own layout.
		super(context, -1, objects);
		this.objects = objects;
	}

	public void append(List<WayBillList.WayBill> bills) {
		objects.addAll(bills);
		notifyDataSetChanged();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = View
					.inflate(getContext(), R.layout.search_tran_item, null);
		TextView bill_no = (TextView) convertView.findViewById(R.id.bill_no);
		TextView bill_route = (TextView) convertView
				.findViewById(R.id.bill_route);
		TextView weight = (TextView) convertView.findViewById(R.id.weight);
		TextView type = (TextView) convertView.findViewById(R.id.type);
		WayBillList.WayBill bill = getItem(position);
		bill_no.setText(bill.getWayBillNo());
		bill_route.setText(bill.getStartPlace() + " - " + bill.getEndPlace());
		return convertView;
	}

}
