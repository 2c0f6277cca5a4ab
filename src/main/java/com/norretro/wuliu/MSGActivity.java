/*
 * Shows a list of saved push messages that the user can mark read, swipe-delete, or tap to view a
 * waybill's progress. onCreate reads the list from the private file "pushmsg" into msgs. The
 * adapter, the popup menu, the delete callbacks and onPause all share that list, and each save
 * rewrites the whole list to the same file. Tapping a message that has a waybill number fetches
 * its process over HTTP and opens the order detail screen with the result. onPause also clears the
 * "newPushMsg" preference once every message is read.
 */
package com.norretro.wuliu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.norretro.advanceWidget.deleteslide.DelSlideListView;
import com.norretro.advanceWidget.deleteslide.OnDeleteListioner;
import com.norretro.wuliu.account.DefaultActivity;
import com.norretro.wuliu.netbean.PushMsg;
import com.norretro.wuliu.netbean.PushMsg.PushMsgList;
import com.norretro.wuliu.netbean.WayBillProcess;
import com.norretro.wuliu.order.OrderDetailActivityV2;
import com.norretro.wuliu.utils.HttpAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MSGActivity extends DefaultActivity implements OnClickListener,OnDeleteListioner,android.widget.AdapterView.OnItemClickListener{
	private DelSlideListView msgList;
	/**
	 * Backing list shared by the adapter and every handler; positions from the list view must have
	 * the header count subtracted before indexing it.
	 */
	private List<PushMsgList> msgs;
	/**
	 * Only created after the saved file is read, so it stays null when no file exists.
	 */
	private MSGAdapter adapter;
	private PopupWindow popupWindow;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_list);
		findViewById(R.id.title_left).setOnClickListener(this);
		((TextView)findViewById(R.id.title_value)).setText("消息中心");
		TextView title_right=(TextView) findViewById(R.id.title_right);
		title_right.setText("");
		title_right.setBackgroundResource(R.drawable.title_other);
		title_right.setOnClickListener(this);
		msgList=(DelSlideListView) findViewById(R.id.msg_list);
		msgList.setOnItemClickListener(this);
		msgList.setEmptyView(findViewById(R.id.empty_view));
		// The file is read only if it exists; without it msgs stays empty and the list gets no
		// adapter.
		File f=getFileStreamPath("pushmsg");
		msgList.setDeleteListioner(this);
		msgs=new ArrayList<PushMsgList>();
		// The popup is built here because onClick shows it when the title button is tapped.
		ininPop();
		try{
		// restore the locally saved push messages
		if(f.exists()){
			ObjectInputStream in=new ObjectInputStream(new FileInputStream(f));
			// The file holds the list written by the save paths below, and this cast is unchecked.
			msgs.addAll((Collection<? extends PushMsgList>) in.readObject());
			in.close();
			adapter=new MSGAdapter(this, msgs);
			msgList.setAdapter(adapter);
		}
		}catch(Exception e){
			// Any failure while reading or deserializing closes the screen instead of showing a
			// partial list.
			e.printStackTrace();
			finish();
		}
	}
	private void ininPop(){
		View popView=View.inflate(this, R.layout.msg_pop_menu, null);
		popupWindow=new PopupWindow(popView,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// A non-null background together with outside-touchable lets a tap outside the popup
		// dismiss it, and focusable lets it take key events such as back.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popView.findViewById(R.id.set_readed).setOnClickListener(this);
		popView.findViewById(R.id.delete_all).setOnClickListener(this);
	}
	public void onClick(View v) {
		if(v.getId()==R.id.title_left){
			finish();
		}else if(v.getId()==R.id.title_right){
			// Anchors the read/delete-all menu just below the title button.
			popupWindow.showAsDropDown(v);
		}else if(v.getId()==R.id.set_readed){
			popupWindow.dismiss();
			// Marks are set in memory only; they reach the file when onPause saves.
			for(PushMsgList list:msgs){
				list.setReaded(true);
			}
			if(adapter!=null) adapter.notifyDataSetChanged();
		}else if(v.getId()==R.id.delete_all){
			popupWindow.dismiss();
			if(msgs!=null){
				// Clears the shared list in place so the adapter, which wraps the same list, shows
				// no rows, then saves the empty list at once on the main thread.
				msgs.clear();
				if(adapter!=null) adapter.notifyDataSetChanged();
				try {
					ObjectOutputStream out=new ObjectOutputStream(this.openFileOutput("pushmsg", Context.MODE_PRIVATE));
					out.writeObject(msgs);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// Saves on every pause, which is the only save that records read marks from set_readed and
		// item taps.
		if(msgs!=null){
			// Starts true, so an empty list counts as all read, e.g. after delete all the
			// new-message flag is cleared too.
			boolean allReaded=true;
			for(PushMsgList msg:msgs){
				allReaded&=msg.isReaded();
			}
			if(allReaded)	getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("newPushMsg", false).commit();
			try {
				ObjectOutputStream out=new ObjectOutputStream(this.openFileOutput("pushmsg", Context.MODE_PRIVATE));
				out.writeObject(msgs);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Binds each message to a row; the -1 resource is never used because getView inflates msg_item
	 * itself.
	 */
	class MSGAdapter extends ArrayAdapter<PushMsgList> implements OnClickListener {
		public MSGAdapter(Context context, List<PushMsgList> objects) {
			super(context, -1, objects);
		}
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field below is set on each call, including hiding or
			// showing the unread marker.
			if(convertView == null) convertView=View.inflate(getContext(), R.layout.msg_item,null);
			View new_push_msg=convertView.findViewById(R.id.new_push_msg);
			TextView v=(TextView) convertView.findViewById(R.id.msg_value);
			PushMsgList m=getItem(position);
			TextView time=(TextView)convertView.findViewById(R.id.msg_time);
			time.setText(m.getPushTime());
			v.setText(m.getStMessage());
			// Read rows use the label style and hide the new marker; unread rows use the value
			// style and show it.
			if(m.isReaded()){
				v.setTextAppearance(MSGActivity.this, R.style.lable_text);
				new_push_msg.setVisibility(View.GONE);
			}else{
				v.setTextAppearance(MSGActivity.this, R.style.value_text);
				new_push_msg.setVisibility(View.VISIBLE);
			}
			// The arrow shows only for messages with a waybill number, the same test onItemClick
			// uses before opening details.
			convertView.findViewById(R.id.arraw_right).setVisibility(TextUtils.isEmpty(m.getWayBillNo())?View.GONE:View.VISIBLE);
			TextView delete_action = (TextView) convertView.findViewById(R.id.delete_action);
			delete_action.setOnClickListener(this);
			// Stores the adapter position, e.g. 0 for the first row, which onClick turns back into
			// a list position.
			delete_action.setTag(position);
			return convertView;
		}
		@Override
		public void onClick(View v) {
			// onDelete takes a list position, which counts the pull-to-refresh header
			onDelete((Integer) v.getTag() + msgList.getHeaderViewsCount());
		}
	}

	@Override
	public boolean isCandelete(int position) {
		return true;
	}
	/**
	 * Requests push messages for a phone number and appends the returned list when the result code
	 * is 1.
	 */
	class MSGAsync extends HttpAsyncTask<PushMsg>{

		public MSGAsync() {
			super(Constant.SearchPushMsg, true, PushMsg.class,MSGActivity.this);
		}
		@Override
		protected PushMsg doInBackground(Map<String, String>... params) {
			return super.doInBackground(params);
		}
		@Override
		protected void onPostExecute(PushMsg result) {
			super.onPostExecute(result);
			if(result!=null && result.getResult()==1){
				try {
					// Adds to the shared list, then refreshes the rows; an exception is printed
					// and ignored.
					msgs.addAll(result.getSearchPushMsgList());
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	private void loadPushMsg(String phone){
		Map<String, String> params=new HashMap<String, String>();
		// The phone number is sent as the stPhone parameter.
		params.put("stPhone", phone);
		new MSGAsync().execute(params);
	}

	@Override
	public void onDelete(int position) {
		// Takes a list-view position: with one header row, position 1 removes msgs index 0.
		msgs.remove(position-msgList.getHeaderViewsCount());
		msgList.deleteItem();
		adapter.notifyDataSetChanged();
		// Saves on a new thread so the list view is not held up by file writing.
		new Thread(){
			public void run() {
				try {
					ObjectOutputStream out=new ObjectOutputStream(MSGActivity.this.openFileOutput("pushmsg", Context.MODE_PRIVATE));
					out.writeObject(msgs);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public void onBack() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Subtracts the headers to map the tapped row to msgs; the row is marked read whether or
		// not a waybill follows.
		String no=msgs.get(position-msgList.getHeaderViewsCount()).getWayBillNo();
		msgs.get(position-msgList.getHeaderViewsCount()).setReaded(true);
		if(!TextUtils.isEmpty(no)){
			Map<String, String> params=new HashMap<String, String>();
			params.put("wayBillNo",no);
			// The number is kept in the task so it can be passed on with the result.
			new GetWallBillProcessTask(no).execute(params);
		}
		adapter.notifyDataSetChanged();
	}
	class GetWallBillProcessTask extends HttpAsyncTask<WayBillProcess>{
		String no;
		public GetWallBillProcessTask(String no){
			super(Constant.SearchWayBillProcess, true, WayBillProcess.class,MSGActivity.this);
			this.no=no;
		}
		@Override
		protected void onPostExecute(WayBillProcess result) {
			super.onPostExecute(result);
			// A null result or an empty process list counts as failure and only shows a toast.
			if(result==null|| result.getWayBillProcess()==null||result.getWayBillProcess().size()==0){
				toast("很抱歉，加载运单详情失败!");
			}else {
				Intent i=new Intent(MSGActivity.this,OrderDetailActivityV2.class);
				// The detail screen gets the whole response as orderDetail and the waybill number
				// as tran_no.
				i.putExtra("orderDetail", result);
				i.putExtra("tran_no", no);
				startActivity(i);
			}
		}
	}
}
