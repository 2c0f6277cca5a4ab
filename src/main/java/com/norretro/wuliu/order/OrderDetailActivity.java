/*
 * Shows the tracking steps of one waybill in a pull-to-refresh list. onCreate takes a ready
 * WayBillProcess from the "orderDetail" extra, or fetches one with GetWallBillProcessTask using
 * the "tran_no" extra, and closes when it has neither. initData fills the header from one step,
 * reverses the step list and binds it to StepAdapter. Pulling the list refetches, tapping a step
 * opens TranDetailActivity with the reversed data and the step's index, and see_detail opens
 * OverlayDemo with the number.
 */
package com.norretro.wuliu.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.norretro.advanceWidget.deleteslide.RTPullListView;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.OverlayDemo;
import com.norretro.wuliu.account.DefaultActivity;
import com.norretro.wuliu.netbean.WayBillProcess;
import com.norretro.wuliu.netbean.WayBillProcess.BillProcess;
import com.norretro.wuliu.utils.HttpAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderDetailActivity extends DefaultActivity implements View.OnClickListener, RTPullListView.OnRefreshListener, AdapterView.OnItemClickListener{
	private TextView tran_no, product_state, pre_tran_location;
	private RTPullListView step_list;
	private WayBillProcess progress;
	private StepAdapter adapter;
	private String no;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_detail);
		
		findViewById(R.id.cancel).setOnClickListener(this);
		tran_no = (TextView) findViewById(R.id.tran_no);
		product_state = (TextView) findViewById(R.id.product_state);
		step_list = (RTPullListView) findViewById(R.id.step_list);
		findViewById(R.id.see_detail).setOnClickListener(this);
		pre_tran_location = (TextView) findViewById(R.id.pre_tran_location);
		step_list.setOnItemClickListener(this);
		step_list.setonRefreshListener(this);
		
		no = getIntent().getStringExtra("tran_no");
		progress = (WayBillProcess) getIntent().getSerializableExtra("orderDetail");
		tran_no.setText(no);
		if(progress != null)
			initData();
		else if(TextUtils.isEmpty(no))
			finish();
		else{
		    Map<String, String> params = new HashMap<String, String>();
		    params.put("wayBillNo", no);
		     new GetWallBillProcessTask().execute(params);
		}
	}
	
	/**
	 * Finishes the screen when there are no steps. The header uses the second-to-last step, or the
	 * only one: with 5 steps the index is 3, with 1 step it is 0.
	 */
	private void initData() {
		int index = progress.getWayBillProcess().size();
		if(index == 0){
		    finish();
		    return;
		}
		index = index == 1 ? 0 : (index - 2);
		BillProcess last = progress.getWayBillProcess().get(index);
		product_state.setText(last.getEventName());
		pre_tran_location.setText(last.getHappenPlace());
		List<BillProcess> steps = progress.getWayBillProcess();
		// The reversed copy replaces the list inside progress, so the adapter rows and the
		// progress passed to TranDetailActivity share the same order.
		List<BillProcess> reversed = new ArrayList<BillProcess>();
		for (int i = 0; i < steps.size(); i++) {
			reversed.add(steps.get(steps.size() - i - 1));
		}
		progress.setWayBillProcess(reversed);
		adapter = new StepAdapter(this, progress.getWayBillProcess());
		step_list.setAdapter(adapter);
		 step_list.onRefreshComplete();
	}

	class StepAdapter extends ArrayAdapter<BillProcess>{

		public StepAdapter(Context context, List<BillProcess> objects) {
			// The resource id -1 is never used, since getView inflates order_detail_item itself.
			super(context, -1, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; every field is set again below, so no text or icon carries
			// over from an earlier step.
			if(convertView == null)
				convertView = View.inflate(getContext(), R.layout.order_detail_item, null);
			BillProcess p = getItem(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			TextView state = (TextView) convertView.findViewById(R.id.state);
			TextView location = (TextView) convertView.findViewById(R.id.location);
			state.setText(p.getEventName());
			location.setText(p.getHappenPlace() + " " + p.getHappenTime());
			// Steps with any of these four event status codes get the forbidden-goods icon; every
			// other status gets the success icon.
			if(TextUtils.equals(p.getEventStatus(), "013") || TextUtils.equals(p.getEventStatus(), "014") || TextUtils.equals(p.getEventStatus(), "016") || TextUtils.equals(p.getEventStatus(), "017")){
				icon.setImageResource(R.drawable.tools_meun_forbidden_goods_normal);
			}else{
				icon.setImageResource(R.drawable.order_success_icon);
			}
			
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		 if(v.getId() == R.id.cancel){
			finish();
		}else if(v.getId() == R.id.see_detail){
		    Intent i = new Intent(this, OverlayDemo.class);
		    i.putExtra("no", no);
		    startActivity(i);
		}
	}
	
	class GetWallBillProcessTask extends HttpAsyncTask<WayBillProcess>{

		 public GetWallBillProcessTask() {
		     super(Constant.SearchWayBillProcess, true, WayBillProcess.class, OrderDetailActivity.this);
		}
		
		@Override
		protected void onPostExecute(WayBillProcess result) {
		    super.onPostExecute(result);
		    // A null result, a missing list or an empty list shows a toast and closes the screen,
		    // also when the request came from a pull refresh.
		    if (result != null && result.getWayBillProcess() != null && result.getWayBillProcess().size() != 0) {
			   OrderDetailActivity.this.progress = result;
			   initData();
		    } else {
			   toast("很抱歉，加载运单详情失败!");
			   finish();
		    }
		}
	}

	@Override
	public void onRefresh() {
		Map<String, String> params = new HashMap<String, String>();
	    params.put("wayBillNo", no);
        new GetWallBillProcessTask().execute(params);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, TranDetailActivity.class);
		i.putExtra("progress", progress);
		i.putExtra("nos", no);
		// position counts the list's header views; subtracting them gives the index into the
		// reversed step list.
		i.putExtra("index", position - step_list.getHeaderViewsCount());
		startActivity(i);
	}
}
