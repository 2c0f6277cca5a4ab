/*
 * Runs the driver's home screen, which has two tabs: a pull-to-refresh list of current waybills
 * and a "me" panel with profile, certification status and counts. onCreate wires the views, loads
 * page 1 of waybills and fetches push messages; the waybill list grows one page at a time as
 * MyWayBillTask fills the shared bills list, with page, canLoad and isLoad deciding when another
 * request may start. Scanned codes are routed by their prefix to a login request, a list of
 * waybills or a single waybill's detail screen. Fetched push messages are merged into a private
 * file, and a "newPushMsg" preference flag is set that onResume reads to show the unread badge.
 */
package com.norretro.wuliu.driver;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.beldavik.wuliu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MSGActivity;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.account.DefaultActivity;
import com.norretro.wuliu.netbean.DefaultBean;
import com.norretro.wuliu.netbean.DriverBill;
import com.norretro.wuliu.netbean.DriverBill.Bill;
import com.norretro.wuliu.netbean.MyTabinfo;
import com.norretro.wuliu.netbean.PushMsg;
import com.norretro.wuliu.order.MyTranListActivity;
import com.norretro.wuliu.order.OrderDetailActivityV2;
import com.norretro.wuliu.order.TranNoListActivity;
import com.norretro.wuliu.setting.BankCardsActivity;
import com.norretro.wuliu.setting.DriverAuthActivity;
import com.norretro.wuliu.setting.SettingsActivity;
import com.norretro.wuliu.utils.HttpAsyncTask;
import com.norretro.wuliu.utils.ImageUtils;
import com.norretro.wuliu.utils.SPUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurrentBillActivity extends DefaultActivity implements
		OnClickListener, OnRefreshListener<ListView>, OnLastItemVisibleListener,
		OnItemClickListener {
	/**
	 * Request codes for startActivityForResult that onActivityResult matches;
	 * REQUEST_BILL_OPERATOR is used both for the transport list and for the detail screen opened
	 * from a list row.
	 */
	private final static int REQUEST_AUTH = 10;
	private final static int RESULT_SCAN = 1;
	public final static int REQUEST_BILL_OPERATOR = 11;

	private View current_bills, my_info, my_layout;

	private PullToRefreshListView ptBillsListView;
	private DisplayImageOptions options;
	private ImageLoader mImageCacheManager;
	private BillsAdapter mAdapter;
	private TextView title;
	private ImageView me;
	private TextView auth_status, card_num, verify_info, bills_num;
	/**
	 * canLoad turns false once the server reports no more data or the page check fails; isLoad is
	 * true while a MyWayBillTask is pending, so that reaching the last item again does not start a
	 * second request.
	 */
	private boolean canLoad = true, isLoad = false;
	/**
	 * The next page to request; loadBills(true) resets it to 1 and MyWayBillTask advances it after
	 * a page is accepted.
	 */
	private int page = 1;
	private TextView me_name;
	/**
	 * This list is handed to BillsAdapter, and MyWayBillTask only clears or appends to it before
	 * calling notifyDataSetChanged.
	 */
	private List<Bill> bills = new ArrayList<Bill>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_current_bills);
		findViewById(R.id.msg).setOnClickListener(this);
		findViewById(R.id.scan).setOnClickListener(this);
		ptBillsListView = (PullToRefreshListView) findViewById(R.id.bills_list);
		mAdapter = new BillsAdapter(this, bills, false);
		ptBillsListView.setAdapter(mAdapter);
		ptBillsListView.setOnItemClickListener(this);
		ptBillsListView.getRefreshableView().setEmptyView(
				findViewById(R.id.emptyview));
		// Only pull-down refresh is enabled; further pages load through onLastItemVisible instead
		// of a pull-up gesture.
		ptBillsListView.setMode(Mode.PULL_FROM_START);
		ptBillsListView.setOnRefreshListener(this);
		ptBillsListView.setOnLastItemVisibleListener(this);
		current_bills = findViewById(R.id.current_bills);
		current_bills.setOnClickListener(this);
		current_bills.setSelected(true);
		findViewById(R.id.settings_layout).setOnClickListener(this);
		my_layout = findViewById(R.id.my_layout);
		my_info = findViewById(R.id.my_info);
		my_info.setOnClickListener(this);

		title = (TextView) findViewById(R.id.title);
		auth_status = (TextView) findViewById(R.id.auth_status);
		me = (ImageView) findViewById(R.id.me);
		verify_info = (TextView) findViewById(R.id.verify_info);
		findViewById(R.id.bills_layout).setOnClickListener(this);
		findViewById(R.id.auth_layout).setOnClickListener(this);
		findViewById(R.id.cards_layout).setOnClickListener(this);
		bills_num = (TextView) findViewById(R.id.bills_num);

		// Falls back to the phone number saved at login, since every request in this screen sends
		// MyApp.phone.
		if (MyApp.phone == null)
			MyApp.phone = SPUtils.get(this, "login_phone");
		me_name = (TextView) findViewById(R.id.me_name);
		card_num = (TextView) findViewById(R.id.card_num);

		mImageCacheManager = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();
		// The two requests are independent, so both start as soon as the views exist.
		loadBills(true);
		loadPushMsg();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.msg) {
			startActivity(new Intent(this, MSGActivity.class));
		} else if (v.getId() == R.id.scan) {
			startActivityForResult(new Intent(this, CaptureActivity.class),
					RESULT_SCAN);
		} else if (v.getId() == R.id.my_info) {
			my_layout.setVisibility(View.VISIBLE);
			ptBillsListView.setVisibility(View.GONE);
			my_info.setSelected(true);
			title.setText("我");
			current_bills.setSelected(false);
			Map<String, String> params = new HashMap<String, String>();
			params.put("stMyPhone", MyApp.phone);
			params.put("GUID", MyApp.user.getUserGUID());
			new RefreshMyTabinfoTask().execute(params);
		} else if (v.getId() == R.id.current_bills) {
			title.setText("当前运单");
			my_layout.setVisibility(View.GONE);
			ptBillsListView.setVisibility(View.VISIBLE);
			my_info.setSelected(false);
			current_bills.setSelected(true);
		} else if (v.getId() == R.id.bills_layout) {
			Intent i = new Intent(this, MyTranListActivity.class);
			startActivityForResult(i, REQUEST_BILL_OPERATOR);
		} else if (v.getId() == R.id.auth_layout) {
			Intent i = new Intent(this, DriverAuthActivity.class);
			startActivityForResult(i, REQUEST_AUTH);
		} else if (v.getId() == R.id.settings_layout) {
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
		} else if (v.getId() == R.id.cards_layout) {
			Intent i = new Intent(this, BankCardsActivity.class);
			startActivity(i);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reads the flag that MSGAsync writes, so the badge matches the saved flag each time the
		// screen returns to the front.
		boolean hasNew = getSharedPreferences("config", MODE_PRIVATE)
				.getBoolean("newPushMsg", false);
		findViewById(R.id.new_message).setVisibility(
				hasNew ? View.VISIBLE : View.GONE);
	}

	private void loadPushMsg() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("stPhone", MyApp.phone);
		new MSGAsync().execute(params);
	}

	class MSGAsync extends HttpAsyncTask<PushMsg> {

		public MSGAsync() {
			super(Constant.SearchPushMsg, true, PushMsg.class);

		}

		@Override
		protected PushMsg doInBackground(Map<String, String>... params) {
			return super.doInBackground(params);
		}

		@Override
		protected void onPostExecute(PushMsg result) {
			super.onPostExecute(result);
			// Nothing is stored and the badge is left alone unless the server returns result 1
			// with at least one message.
			if (result == null || result.getResult() != 1
					|| result.getSearchPushMsgList() == null
					|| result.getSearchPushMsgList().size() == 0)
				return;
			try {
				File f = getFileStreamPath("pushmsg");
				// The new batch goes first and the messages already on disk are appended after it;
				// the file is then rewritten with the combined list. For example, 3 new messages
				// and 5 stored ones give a list of 8.
				List<PushMsg.PushMsgList> msgs = new ArrayList<PushMsg.PushMsgList>();
				msgs.addAll(result.getSearchPushMsgList());
				if (f.exists()) {
					try (ObjectInputStream in = new ObjectInputStream(
							new FileInputStream(f))) {
						// Reads back the list type that the write below stores under the same file
						// name.
						msgs.addAll((List<PushMsg.PushMsgList>) in.readObject());
					}
				}
				ObjectOutputStream out = new ObjectOutputStream(openFileOutput(
						"pushmsg", MODE_PRIVATE));
				out.writeObject(msgs);
				out.close();
				// The flag is written only after the file write succeeds, so an exception earlier
				// in this block leaves the flag and the badge as they were.
				getSharedPreferences("config", MODE_PRIVATE).edit()
						.putBoolean("newPushMsg", true).commit();
				findViewById(R.id.new_message).setVisibility(View.VISIBLE);
				// The message icon's tag holds the total stored count, 8 in the example above.
				findViewById(R.id.msg).setTag(msgs.size());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_AUTH:
			if (resultCode == RESULT_OK) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("stMyPhone", MyApp.phone);
				params.put("GUID", MyApp.user.getUserGUID());
				new RefreshMyTabinfoTask().execute(params);
			}
			break;
		case RESULT_SCAN:
			if (resultCode == RESULT_OK) {
				// The scanner result is read under the extra key "resutl" as written.
				String no = data.getStringExtra("resutl");
				// Scanned codes are routed by content in this order: a "LOGIN" prefix sends a
				// login request, a "GB" prefix opens the waybill list for viewing, a code
				// containing ";" opens the same list with request code 100, and any other text is
				// treated as a single waybill number.
				if (no.startsWith("LOGIN")) {
					Map<String, String> param = new HashMap<String, String>();
					param.put("cell", MyApp.phone);
					param.put("userGUID", MyApp.user.getUserGUID());
					param.put("loginStr", no);
					new MobileLogin().execute(param);
				} else if (no.startsWith("GB")) {
					Intent in = new Intent(this, TranNoListActivity.class);
					in.putExtra("nos", no);
					in.putExtra("type", "TYPE_SEE");
					startActivity(in);
					return;
				} else if (no.contains(";")) {
					Intent i = new Intent(this, TranNoListActivity.class);
					i.putExtra("type", 
							"TYPE_SEE");
					i.putExtra("nos", no);
					startActivityForResult(i, 100);
				} else {// 单个扫描去看运单跟踪详情
					Intent in = new Intent(this, OrderDetailActivityV2.class);
					in.putExtra("tran_no", no);
					startActivity(in);
				}
			}
			break;
		case REQUEST_BILL_OPERATOR:
			if (resultCode == RESULT_OK) {
				// After a waybill is handled on another screen, only the push messages are
				// reloaded; the waybill list keeps its current rows.
				loadPushMsg();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * With refresh false the current page value is sent unchanged, so the page requested is
	 * whatever the last successful load left.
	 */
	private void loadBills(boolean refresh) {
		if (refresh)
			page = 1;
		Map<String, String> params = new HashMap<String, String>();
		params.put("stPhone", MyApp.phone);
		params.put("stPage", page + "");
		params.put("stOrderBy", "0");
		new MyWayBillTask().execute(params);
	}

	class MyWayBillTask extends HttpAsyncTask<DriverBill> {

		public MyWayBillTask() {
			super(Constant.SearchMyWayBilldriver, true, DriverBill.class,
					CurrentBillActivity.this);
			// Set in the constructor, on the thread that creates the task, so the flag is already
			// true before execute is called.
			isLoad = true;
		}

		@Override
		protected void onPostExecute(DriverBill result) {
			super.onPostExecute(result);
			ptBillsListView.onRefreshComplete();
			isLoad = false;
			// On failure page and bills stay unchanged, so the next load asks for the same page
			// again.
			if (result == null || result.getResult() == -1) {
				toast("获取数据失败");
				return;
			}
			// Result 2 stops further loading, but any rows included in that response are still
			// added below.
			if (result.getResult() == 2) {// 没有数据了
				canLoad = false;
			}
			// Only a page-1 response replaces the list; later pages append. A pull-to-refresh
			// resets canLoad and page, so it fetches page 1 again and replaces what is shown.
			if (page == 1) {
				bills.clear();
			}
			if (result.getWayBillListdriver_current() != null) {
				bills.addAll(result.getWayBillListdriver_current());
			}

			mAdapter.notifyDataSetChanged();
			// Compares the page just requested with the stPage of the first stored row: page 1
			// with a first row of "3" advances page to 2, while equal values or an empty list stop
			// loading until the next pull-to-refresh.
			if (bills.size() > 0 && !TextUtils.equals(page + "", bills.get(0)
					.getStPage())) {
				page++;
			} else {
				canLoad = false;
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pulling down re-enables paging, which the page check above may have turned off.
		canLoad = true;
		loadBills(true);
	}

	@Override
	public void onLastItemVisible() {
		// Loads the next page only when no request is pending and the last response allowed more.
		if (!isLoad && canLoad) {
			loadBills(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position includes the inner ListView's header rows, so the header count is
		// subtracted to index into bills.
		Bill bill = bills.get(position
				- ptBillsListView.getRefreshableView().getHeaderViewsCount());
		Intent i = new Intent(this, OrderDetailActivityV2.class);
		i.putExtra("tran_no", bill.getWayBillNo());
		startActivityForResult(i, REQUEST_BILL_OPERATOR);
	}

	class RefreshMyTabinfoTask extends HttpAsyncTask<MyTabinfo> {

		public RefreshMyTabinfoTask() {
			super(Constant.RefreshMyTabinfo, true, MyTabinfo.class,
					CurrentBillActivity.this);
		}

		@Override
		protected void onPostExecute(MyTabinfo result) {
			super.onPostExecute(result);
			if (result == null || result.getResult() != 1) {
				toast("加载数据失败");
				return;
			}
			// Name, hint text and colour are reset first, so a status from an earlier refresh does
			// not persist; a verified status outside "0" to "3" keeps the previous status text.
			bills_num.setText(result.getCountBill());
			me_name.setText("未认证");
			verify_info.setVisibility(View.GONE);
			auth_status.setTextColor(getResources().getColor(
					R.color.hint_text_color));

			if (TextUtils.equals(result.getVerifiedStatus(), "0")) {// 未通过
				auth_status.setText("未通过");
			} else if (TextUtils.equals(result.getVerifiedStatus(), "1")) {// 通过
				auth_status.setText("通过");
				me_name.setText(result.getUserName());
			} else if (TextUtils.equals(result.getVerifiedStatus(), "2")) {// 待审核
				auth_status.setText("待审核");
			} else if (TextUtils.equals(result.getVerifiedStatus(), "3")) {
				auth_status.setText("审核未通过");
				auth_status.setTextColor(Color.RED);
				verify_info.setText(result.getVerifiedInfo());
				verify_info.setVisibility(View.VISIBLE);
			}
			card_num.setText(result.getCountCard());

			// The avatar is cached in memory and on disk and shown with rounded corners once it
			// loads; if loading fails or is cancelled, the previous image stays.
			mImageCacheManager.loadImage(result.getFacePicurl(), options,
					new ImageLoadingListener() {// 加载头像

						@Override
						public void onLoadingStarted(String arg0, View arg1) {

						}

						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) {
						}

						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap loadedImage) {
							me.setImageBitmap(ImageUtils.toRoundCorner(loadedImage));
						}

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
						}
					});
		}
	}

	/**
	 * Sends the scanned "LOGIN" code together with the driver's phone and GUID, then maps the
	 * server's result code to a toast: 0 is success, and 1, 2 and 3 each name a specific failure.
	 */
	class MobileLogin extends HttpAsyncTask<DefaultBean> {

		public MobileLogin() {
			super(Constant.mobileLogin, true, DefaultBean.class,
					CurrentBillActivity.this);
		}

		@Override
		protected void onPostExecute(DefaultBean result) {
			super.onPostExecute(result);
			// A null response or result -1 is reported as a failed scan login before the switch is
			// reached.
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
}
