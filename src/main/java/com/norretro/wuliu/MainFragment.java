/*
 * Drives the main screen: a search box with saved history that pages through waybill results,
 * buttons that open the booking, transit and signing entry screens, a scanner whose result is
 * routed by its prefix, and a new-message badge. On creation it makes sure MyApp.user is loaded,
 * either from the global or by fetching it with the GUID and phone from the launching intent, and
 * starts a push-message fetch. Searching flows from startSearch to loadSearch to SearchBillTask,
 * which fills or extends the list. Scrolling to the end requests the next page. The page, canLoad
 * and isLoad fields are shared by the scroll listener and the search task so that only one request
 * runs at a time and paging stops at an empty page.
 */
package com.norretro.wuliu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.client.android.CaptureActivity;
import com.beldavik.wuliu.R;
import com.norretro.wuliu.netbean.DefaultBean;
import com.norretro.wuliu.netbean.LoginUser;
import com.norretro.wuliu.netbean.PushMsg;
import com.norretro.wuliu.netbean.WayBillList;
import com.norretro.wuliu.netbean.WayBillProcess;
import com.norretro.wuliu.order.OrderDetailActivityV2;
import com.norretro.wuliu.order.TranInputActivity;
import com.norretro.wuliu.order.TranNoListActivity;
import com.norretro.wuliu.utils.HttpAsyncTask;
import com.norretro.wuliu.utils.SPUtils;
import com.norretro.wuliu.views.AdvancedAutoCompleteTextView;
import com.norretro.wuliu.views.AutoCompleteAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener,
		AdapterView.OnItemClickListener, AutoCompleteAdapter.OnItemDeleteListener {
	/**
	 * Request code for the scanner activity; onActivityResult acts only on this code.
	 */
	private static final int RESULT_SCAN = 1;

	private LinearLayout bottom;
	private View layout2;
	private ListView search_result;
	/**
	 * 封装自动完成搜索的view
	 */
	private AdvancedAutoCompleteTextView search_key1;
	private View newMSGView;

	private BillAdapter adapter;
	private Button type_select;
	/**
	 * Labels offered by the type_select dialog; the choice only changes the button text, since
	 * loadSearch never reads it.
	 */
	private static final String[] TYPES = { "运单", "快递" };

	/**
	 * Page number of the last requested search page, starting at 1; startSearch resets it and the
	 * scroll listener advances it.
	 */
	private int page = 1;
	/**
	 * Becomes false once a page comes back empty or missing, so scrolling stops asking for pages
	 * until a new search.
	 */
	private boolean canLoad = true;
	/**
	 * True while a SearchBillTask is running, which keeps the scroll listener from starting a
	 * second one.
	 */
	private boolean isLoad = false;

	private View content;

	/**
	 * Looks views up inside the inflated content, because a Fragment has no findViewById of its
	 * own; the unchecked cast lets callers assign the result to any View subtype.
	 */
	@SuppressWarnings("unchecked")
	private <T extends View> T findViewById(int id) {
		return (T) content.findViewById(id);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		content = inflater.inflate(R.layout.main_fragment, container, false);

		findViewById(R.id.search_key).setOnClickListener(this);

		layout2 = findViewById(R.id.layout2);

		findViewById(R.id.scan).setOnClickListener(this);
		bottom = (LinearLayout) findViewById(R.id.bottom);
		search_result = (ListView) findViewById(R.id.search_result);
		search_result.setOnItemClickListener(this);

		search_key1 = (AdvancedAutoCompleteTextView) findViewById(R.id.search_key1);
		search_key1.setThreshold(0);
		search_key1.setOnEditorActionListener(this);

		findViewById(R.id.cancel).setOnClickListener(this);

		type_select = (Button) findViewById(R.id.type_select);
		newMSGView = findViewById(R.id.new_push_msg);

		type_select.setOnClickListener(this);

		findViewById(R.id.order).setOnClickListener(this);
		findViewById(R.id.tansit).setOnClickListener(this);
		findViewById(R.id.sign).setOnClickListener(this);
		findViewById(R.id.message).setOnClickListener(this);
		findViewById(R.id.search_title).setOnClickListener(this);

		// Falls back to the phone stored under login_phone when the global has not been set yet.
		if (MyApp.phone == null) {
			MyApp.phone = SPUtils.get(getActivity(), "login_phone");
		}

		Intent intent = getActivity().getIntent();
		// 全局user为空时，用启动参数向服务器获取用户资料
		if (MyApp.user == null) {
			String GUID = intent.getStringExtra("GUID");
			String phone = intent.getStringExtra("phone");
			// Both extras are required; without either one no user can be fetched, so the host
			// activity is closed.
			if (!TextUtils.isEmpty(GUID) && !TextUtils.isEmpty(phone)) {
				TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				Map<String, String> params = new HashMap<String, String>();
				params.put("stPhone", phone);
				params.put("stVerCode", GUID);
				params.put("stQPhone", phone);
				// The device token uses the form AD_ plus the device id, the same form MyApp uses
				// for its push tag.
				params.put("stTokenCode", "AD_" + tm.getDeviceId());
				loadPushMsg(phone);
				new GetUserInfo().execute(params);
			} else {
				getActivity().finish();
			}
		} else {
			// Booking is enabled only for roles "1" and "2"; GetUserInfo applies the same rule
			// when the user arrives later.
			findViewById(R.id.order).setEnabled(
					"1".equals(MyApp.user.getRole()) || "2".equals(MyApp.user.getRole()));
			loadPushMsg(MyApp.phone);
		}

		search_result.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// While the first row is still visible the list has not been scrolled, so a short
				// result list that fits on screen never asks for another page.
				if (firstVisibleItem == 0) {
					return;
				}
				// At the bottom of the list. For example, firstVisibleItem 3 with 7 visible rows
				// and 10 in total gives 3+7 == 10, so page goes from 1 to 2 and loadSearch runs,
				// unless paging has ended or a load is already in progress.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					if (canLoad && !isLoad) {
						toast("加载下一页");
						page += 1;
						loadSearch();
					}
				}

			}

		});

		if (Constant.DEBUG)
			new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setMessage("您当前使用的是测试版本")
					.setPositiveButton(android.R.string.ok, null).show();

		setSearchAdapter();

		return content;
	}

	/**
	 * Rebuilds the dropdown of past keys and adds a final entry for clearing the history. The
	 * adapter is replaced only when a stored history set exists.
	 */
	private void setSearchAdapter() {
		Set<String> values = getSearchKeyHis();
		List<String> temp = new ArrayList<String>();
		if (values != null)
			temp.addAll(values);
		temp.add("清除历史记录");
		if (values != null) {
			AutoCompleteAdapter adater = new AutoCompleteAdapter(getActivity(), temp, 11);
			adater.onItemDeleteListener = this;
			search_key1.setAdapter(adater);
		}
	}

	/**
	 * Adds the key to the stored history set; a Set keeps each key once, so repeating a search
	 * does not add a duplicate.
	 */
	private void saveSearchKeyHis(String key) {
		Set<String> value = SPUtils.getSet(getActivity(), "search_key");

		if (value == null) {

			value = new HashSet<String>();
		}
		value.add(key);
		SPUtils.saveSet(getActivity(), "search_key", value);

	}

	private Set<String> getSearchKeyHis() {
		return SPUtils.getSet(getActivity(), "search_key");
	}

	private void loadPushMsg(String phone) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("stPhone", phone);
		new MSGAsync().execute(params);
	}

	/**
	 * Handles no messages; it is used only to post the delayed keyboard request in onClick.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}

		}
	};


	@Override
	public void onResume() {
		super.onResume();
		// MSGAsync sets the newPushMsg flag when it stores messages. The flag is checked on every
		// resume, so the badge is correct after returning from other screens.
		if (getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("newPushMsg", false))
			newMSGView.setVisibility(View.VISIBLE);
		else
			newMSGView.setVisibility(View.GONE);
	}

	private void toast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search_key) {
			layout2.setVisibility(View.VISIBLE);
			search_result.setVisibility(View.VISIBLE);
			search_key1.requestFocus();

			// The keyboard is requested 100 ms after requestFocus, so the search field is already
			// visible and focused when the request runs.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(search_key1, InputMethodManager.SHOW_FORCED);
				}
			}, 100);

		} else if (v.getId() == R.id.order) {
			Intent orderIntent = new Intent(getActivity(), TranInputActivity.class);
			orderIntent.putExtra("type", "TYPE_BOOKING");
			startActivity(orderIntent);
		} else if (v.getId() == R.id.tansit) {
			Intent transitIntent = new Intent(getActivity(), TranInputActivity.class);
			transitIntent.putExtra("type", "TRAN");
			startActivity(transitIntent);
		} else if (v.getId() == R.id.search_title) {
			startSearch();
		} else if (v.getId() == R.id.sign) {
			Intent signIntent = new Intent(getActivity(), TranInputActivity.class);
			signIntent.putExtra("type", "SIGN");
			startActivity(signIntent);
		} else if (v.getId() == R.id.message) {
			startActivity(new Intent(getActivity(), MSGActivity.class));
		} else if (v.getId() == R.id.scan) {
			startActivityForResult(new Intent(getActivity(), CaptureActivity.class), RESULT_SCAN);
		} else if (v.getId() == R.id.cancel) {

			// Hides the search panel and its results, then dismisses the keyboard if an input
			// method is active.
			layout2.setVisibility(View.GONE);
			search_result.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
		} else if (v.getId() == R.id.type_select) {
			new AlertDialog.Builder(getActivity()).setTitle("请选择搜索类型")
					.setSingleChoiceItems(TYPES, 0, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							type_select.setText(TYPES[which]);
							dialog.dismiss();
						}
					}).show();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RESULT_SCAN:
			if (resultCode == Activity.RESULT_OK) {
				// The branches are tested in order, so a code that starts with LOGIN or GB is
				// handled by its prefix before the ';' check. For example, "GB1;GB2" goes to the
				// GB branch.
				String no = data.getStringExtra("resutl");

				// LOGIN codes are posted together with the current phone and user GUID, so
				// MyApp.user must already be loaded at this point.
				if (no.startsWith("LOGIN")) {
					Map<String, String> param = new HashMap<String, String>();
					param.put("cell", MyApp.phone);
					param.put("userGUID", MyApp.user.getUserGUID());
					param.put("loginStr", no);
					new MobileLogin().execute(param);
				} else if (no.startsWith("GB")) {
					Intent listIntent = new Intent(getActivity(), TranNoListActivity.class);
					listIntent.putExtra("nos", no);
					listIntent.putExtra("type", "TYPE_SEE");
					startActivity(listIntent);
				} else if (no.contains(";")) {
					Intent listIntent = new Intent(getActivity(), TranNoListActivity.class);
					listIntent.putExtra("type", "TYPE_SEE");
					listIntent.putExtra("nos", no);
					startActivityForResult(listIntent, 100);
				} else {
					// Any other code is taken as a single waybill number and opens its detail
					// screen.
					Intent detailIntent = new Intent(getActivity(), OrderDetailActivityV2.class);
					detailIntent.putExtra("tran_no", no);
					startActivity(detailIntent);
				}

			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_SEARCH:
			startSearch();
			break;
		default:
			break;
		}
		// Returning false leaves the editor's default handling of the action in place.
		return false;
	}

	/**
	 * Sends the current text and the current page. The page is not changed here, so callers set it
	 * first.
	 */
	private void loadSearch() {
		String key = this.search_key1.getText().toString();
		Map<String, String> params = new HashMap<String, String>();
		params.put("wayBillNo", key);
		params.put("stPage", page + "");
		new SearchBillTask().execute(params);
	}

	/**
	 * History is saved and refreshed for any key, but a request is sent only when there is text,
	 * and then paging restarts at page 1 with loading allowed again.
	 */
	private void startSearch() {
		String key = this.search_key1.getText().toString();
		saveSearchKeyHis(key);
		setSearchAdapter();
		if (!TextUtils.isEmpty(key)) {
			this.page = 1;
			this.canLoad = true;
			loadSearch();
		}
	}

	/**
	 * Fetches the user profile with the launch parameters. On success it becomes the global user
	 * and is saved; on failure the activity closes.
	 */
	class GetUserInfo extends HttpAsyncTask<LoginUser> {
		public GetUserInfo() {
			super(Constant.LoggIn, true, LoginUser.class, getActivity());
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// The loading dialog cannot be dismissed, because the screen cannot be used until the
			// user is loaded.
			progress.setCancelable(false);
		}

		protected void onPostExecute(LoginUser result) {
			super.onPostExecute(result);
			// A result without a role counts as a failure, the same as no result.
			if (result == null || TextUtils.isEmpty(result.getRole())) {
				toast("获取用户资料失败");
				getActivity().finish();
			} else {
				MyApp.user = result;
				ObjectMapper objectMapper = new ObjectMapper();
				findViewById(R.id.order).setEnabled(
						"1".equals(MyApp.user.getRole()) || "2".equals(MyApp.user.getRole()));
				try {
					// The user is also kept as JSON under account_info in shared preferences.
					String json = objectMapper.writeValueAsString(result);
					SPUtils.save(getActivity(), "account_info", json);
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Fetches one page of waybills for the current key. Page 1 replaces the list adapter and later
	 * pages are appended to it.
	 */
	class SearchBillTask extends HttpAsyncTask<WayBillList> {

		public SearchBillTask() {
			super(Constant.SearchWayBillList, true, WayBillList.class, getActivity());
		}

		protected void onPreExecute() {
			super.onPreExecute();

			progress.setCancelable(false);
			isLoad = true;
		}

		@Override
		protected void onPostExecute(WayBillList result) {
			super.onPostExecute(result);
			isLoad = false;
			if (result == null) {
				// a failed next page is asked for again on the next scroll
				if (page > 1)
					page--;
				toast("获取运单列表失败资料失败");
			} else {

				// An empty or missing list ends paging: canLoad stays false until startSearch
				// resets it. Only an empty first page clears the list.
				if (result.getWayBillList() == null || result.getWayBillList().size() == 0) {
					if (page == 1) {
						search_result.setAdapter(null);
					}
					canLoad = false;
				} else {
					if (page != 1) {
						adapter.append(result.getWayBillList());
					} else {
						adapter = new BillAdapter(getActivity(), result.getWayBillList());
						search_result.setAdapter(adapter);
					}

				}

			}

		}

	}

	/**
	 * Fetches the process steps for one waybill and opens the detail screen with the steps and the
	 * number. An empty or missing step list is reported as a failure.
	 */
	class GetWallBillProcessTask extends HttpAsyncTask<WayBillProcess> {

		String no;

		public GetWallBillProcessTask(String no) {
			super(Constant.SearchWayBillProcess, true, WayBillProcess.class, getActivity());
			this.no = no;
		}

		@Override
		protected void onPostExecute(WayBillProcess result) {
			super.onPostExecute(result);
			if (result == null || result.getWayBillProcess() == null || result.getWayBillProcess().size() == 0) {
				toast("很抱歉，加载运单详情失败!");
			} else {
				Intent detailIntent = new Intent(getActivity(), OrderDetailActivityV2.class);
				detailIntent.putExtra("orderDetail", result);
				detailIntent.putExtra("tran_no", no);
				startActivity(detailIntent);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the row from adapter, which holds the rows of the latest search, and loads that
		// waybill's process before any detail screen opens.
		WayBillList.WayBill bill = adapter.getItem(position);
		Map<String, String> params = new HashMap<String, String>();
		params.put("wayBillNo", bill.getWayBillNo());
		new GetWallBillProcessTask(bill.getWayBillNo()).execute(params);
	}

	/**
	 * Maps the server's result code for a scanned login to a toast: 0 means success, 1 means the
	 * user was not found, 2 means a database error, and 3 means no data or more than three minutes
	 * passed. A null result, -1 or any other code is reported as a login failure.
	 */
	class MobileLogin extends HttpAsyncTask<DefaultBean> {

		public MobileLogin() {
			super(Constant.mobileLogin, true, DefaultBean.class, getActivity());
		}

		@Override
		protected void onPostExecute(DefaultBean result) {
			super.onPostExecute(result);
			if (result == null || result.getResult() == -1) {
				toast("扫描登陆失败");
				return;
			}
			switch (result.getResult()) {
			case 0:
				toast("操作成功");
				break;
			case 1:
				toast("参数有问题，找不到该用户");
				break;
			case 2:
				toast("数据库出错");
				break;
			case 3:
				toast("找不到数据或者时间超过3分钟超时");
				break;

			default:
				toast("扫描登陆失败");
				break;
			}
		}

	}

	/**
	 * Fetches push messages for a phone. When the result is 1, it appends them to the list
	 * serialized in the private file pushmsg, then sets the newPushMsg flag and shows the badge.
	 */
	class MSGAsync extends HttpAsyncTask<PushMsg> {

		public MSGAsync() {
			super(Constant.SearchPushMsg, true, PushMsg.class);
		}

		protected PushMsg doInBackground(Map<String, String>... params) {
			return super.doInBackground(params);
		}

		@Override
		protected void onPostExecute(PushMsg result) {
			super.onPostExecute(result);
			if (null != result && 1 == result.getResult()) {
				try {
					File pushMsgFile = getActivity().getFileStreamPath("pushmsg");
					List<PushMsg.PushMsgList> msgs = new ArrayList<PushMsg.PushMsgList>();
					try {

						// A stored list that cannot be read is deleted, and only the new messages
						// are written.
						if (pushMsgFile.exists()) {
							try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(pushMsgFile))) {
								msgs.addAll((List<PushMsg.PushMsgList>) input.readObject());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						pushMsgFile.delete();

					}
					msgs.addAll(result.getSearchPushMsgList());
					// The whole merged list is rewritten each time: the stored messages come first
					// and the new ones follow them.
					ObjectOutputStream output = new ObjectOutputStream(getActivity().openFileOutput("pushmsg",
							Context.MODE_PRIVATE));
					output.writeObject(msgs);
					output.close();
					getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
							.putBoolean("newPushMsg", true).commit();
					newMSGView.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	@Override
	public void onItemDelete(String value) {
		Set<String> s = SPUtils.getSet(getActivity(), "search_key");
		if (s != null) {
			s.remove(value);
		}
		SPUtils.saveSet(getActivity(), "search_key", s);
		setSearchAdapter();
	}

	@Override
	public void deleteAll() {
		SPUtils.saveSet(getActivity(), "search_key", new HashSet<String>());
		setSearchAdapter();
	}

}
