/*
 * Shows a waybill's process events in a list, newest first. getItem reverses the position, and
 * getView styles each row by its displayed position.
 */
package com.norretro.wuliu.order;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.netbean.WayBillProcess.BillProcess;

import java.util.List;

public class WuliuStepAdapter extends ArrayAdapter<BillProcess> {

	public WuliuStepAdapter(Context context, List<BillProcess> objects) {
		super(context, -1, objects);
	}

	/**
	 * The position is mirrored, so row 0 reads the last element of the backing list. Example: with
	 * 5 events, position 0 reads index 4 and position 4 reads index 0.
	 */
	@Override
	public BillProcess getItem(int position) {
		// 倒排列表
		return super.getItem(getCount() - position - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.order_detail_item, null);
		}

		BillProcess p = getItem(position);
		TextView state = (TextView) convertView.findViewById(R.id.state);
		TextView location = (TextView) convertView.findViewById(R.id.location);
		state.setText(p.getEventName());
		location.setText(p.getHappenPlace() + " " + p.getHappenTime());

		ImageView icon_state = (ImageView) convertView.findViewById(R.id.icon_state);
		// The connecting lines stop at the ends. The last row has no bottom line, and row 0, the
		// newest event, has no top line, the arrival icon and a white background.
		convertView.findViewById(R.id.line_bottom).setVisibility(position != getCount() - 1 ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.line_top).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
		icon_state.setImageResource(position == 0 ? R.drawable.order_track_arrive : R.drawable.yundan_state_unfinish);
		convertView.setBackgroundColor(position == 0 ? Color.WHITE : getContext().getResources().getColor(R.color.login_bg));
		return convertView;
	}

}
