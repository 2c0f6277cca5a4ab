/*
 * Shows the signed-in user's waybills in a paged pull-to-refresh list, with status tabs, a filter
 * panel, an edit mode for picking bills and a waybill search box that keeps its history in shared
 * preferences. A tab, the filter panel, the group and time pickers and search all feed stateSelect
 * or the search key and then call onRefresh. onRefresh resets paging and calls loadTran, which
 * builds the request for MyWayBillTask, and that task fills datas for BillsAdapter. Scrolling to
 * the bottom raises page and repeats loadTran. onCreateView must run before load() or any click,
 * because every view field is bound there.
 */
package com.norretro.wuliu.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.beldavik.wuliu.R;
import com.norretro.advanceWidget.deleteslide.RTPullListView;
import com.norretro.wuliu.BillAdapter;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.QRCoderActivity;
import com.norretro.wuliu.driver.BillsAdapter;
import com.norretro.wuliu.netbean.AddressBean;
import com.norretro.wuliu.netbean.DriverBill;
import com.norretro.wuliu.netbean.WayBillList;
import com.norretro.wuliu.utils.CitySelectActivity;
import com.norretro.wuliu.utils.HttpAsyncTask;
import com.norretro.wuliu.utils.SPUtils;
import com.norretro.wuliu.utils.Utils;
import com.norretro.wuliu.views.AdvancedAutoCompleteTextView;
import com.norretro.wuliu.views.AutoCompleteAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One onClick dispatches every button by view id, and one onItemClick tells the filter list apart
 * from the bill list by comparing the parent view.
 */
public class MyTranFragment extends Fragment implements RTPullListView.OnRefreshListener, View.OnClickListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		PullToRefreshBase.OnRefreshListener<ExpandableListView>, TextView.OnEditorActionListener,
		AutoCompleteAdapter.OnItemDeleteListener {

	private PullToRefreshExpandableListView groupTranList;
	private ExpandableListView expandableListView;
	private TextView group;
	private TextView time_limt;
	/**
	 * Used only to post the delayed soft-keyboard request when the search field opens.
	 */
	private Handler handler = new Handler();
	private TextView select_state;
	/**
	 * SELECT_STATE and SELECT_STATE_CODE are parallel: the label at index i has the code at index
	 * i, so "中转异常" at index 2 maps to "013". StateAdapter tags each row through this index.
	 */
	private static final String[] SELECT_STATE = { "下单完成", "中转完成", "中转异常", "中转退回","签收完成", "签收拒绝" ,"签收退回"};
	private static final String[] SELECT_STATE_CODE = { "011", "012", "013", "014","015", "016" ,"017"};
	/**
	 * These labels have no code array, so each label becomes its own tag and atachSelect holds the
	 * label strings themselves.
	 */
	private static final String[] SELECT_ATACH = { "有图片信息", "有附件信息" };
	/**
	 * The time_limt view stores the picked index as its tag; onCreateView starts it at index 0.
	 */
	private static final String[] TIME_LIMIT = { "近一个月运单", "全部运单" };

	/**
	 * Static and rebuilt from the current role each time the group picker opens.
	 */
	private static String GROUPS[];
	private static void initGroups() {
		// Runs when the group picker opens, so it reads the role of the user known by then. A role
		// other than "1" to "4" leaves GROUPS null, and then the group picker gets null items.
		if (TextUtils.equals("1", MyApp.user.getRole())) {
			GROUPS = new String[] { "货主", "物流公司" };
		} else if (TextUtils.equals("2", MyApp.user.getRole())) {
			GROUPS = new String[] { "货主", "承运商/承运人", "托运方" };
		} else if (TextUtils.equals("3", MyApp.user.getRole())) {
			GROUPS = new String[] { "货主", "物流公司" };
		} else if (TextUtils.equals("4", MyApp.user.getRole())) {
			GROUPS = new String[] { "物流公司", "托运方" };
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.type_all || v.getId() == R.id.type_ordered || v.getId() == R.id.type_traned
				|| v.getId() == R.id.type_exception || v.getId() == R.id.type_unsigned || v.getId() == R.id.type_signed ) {
			updateTabs(v.getId());
		} else if (v.getId() == R.id.tran_1) {
			// Both progress buttons share updateProgress; only the type string passed on to
			// TranDetailActivity differs.
			updateProgress("TRAN");
		} else if (v.getId() == R.id.sgin) {
			updateProgress("SIGN");
		} else if (v.getId() == R.id.select_state) {
			// Clicking the filter button whose list is already showing returns early, so the
			// current adapter and its checkmarks stay. Otherwise a new adapter is installed and
			// that button is highlighted.
			if (selectAdapter instanceof StateAdapter) {
				StateAdapter stateAdapter = (StateAdapter) selectAdapter;
				if (TextUtils.equals(stateAdapter.type, "state")) {
					return;
				}
			}
			StateAdapter stateAdapter = new StateAdapter(getActivity(), SELECT_STATE, "state");
			select_list.setAdapter(stateAdapter);
			selectAdapter = stateAdapter;
			refreshSelectBG(v.getId());
		} else if (v.getId() == R.id.group) {
			initGroups();
			showSelects(GROUPS, (TextView) v);
		} else if (v.getId() == R.id.time_limt) {
			showSelects(TIME_LIMIT, (TextView) v);
		} else if (v.getId() == R.id.start_search) {
			// Closes the panel and reloads from page 1. loadTran reads only stateSelect and the
			// search key, so the state rows toggled in the panel take effect here.
			select_layout.setVisibility(View.GONE);
			onRefresh();
		} else if (v.getId() == R.id.select_start) {
			if (selectAdapter instanceof CityAdapter) {
				CityAdapter cityAdapter = (CityAdapter) selectAdapter;
				if (TextUtils.equals(cityAdapter.type, "start")) {
					return;
				}
			}
			CityAdapter cityAdapter = new CityAdapter(getActivity(), start_cities);
			cityAdapter.type = "start";
			select_list.setAdapter(cityAdapter);
			selectAdapter = cityAdapter;
			refreshSelectBG(v.getId());
		} else if (v.getId() == R.id.select_end) {
			if (selectAdapter instanceof CityAdapter) {
				CityAdapter endAdapter = (CityAdapter) selectAdapter;
				if (TextUtils.equals(endAdapter.type, "end")) {
					return;
				}
			}
			CityAdapter endAdapter = new CityAdapter(getActivity(), end_cities);
			endAdapter.type = "end";
			select_list.setAdapter(endAdapter);
			selectAdapter = endAdapter;
			refreshSelectBG(v.getId());
		} else if (v.getId() == R.id.select_attch) {
			if (selectAdapter instanceof StateAdapter) {
				StateAdapter atachAdapter = (StateAdapter) selectAdapter;
				if (TextUtils.equals(atachAdapter.type, "atach")) {
					return;
				}
			}
			StateAdapter atachAdapter = new StateAdapter(getActivity(), SELECT_ATACH, "atach");
			select_list.setAdapter(atachAdapter);
			selectAdapter = atachAdapter;
			refreshSelectBG(v.getId());
		} else if (v.getId() == R.id.title_left) {
			// In edit mode the back button only leaves edit mode and restores pull-to-refresh;
			// outside it, it closes the host activity.
			if (isEdit) {
				findViewById(R.id.bottom1).setVisibility(View.GONE);
				isEdit = false;
				title_right.setText("编辑");
				tran_list.setRefreshable(true);
				adapter.setEditMode(false);
			} else {
				Activity activity = getActivity();
				if (activity != null) {
					activity.finish();
				}
			}
		} else if (v.getId() == R.id.title_right) {
			if (isEdit) {
				// Selected waybill numbers are joined with ";" into one string for the QR screen.
				List<DriverBill.Bill> selects = adapter.getSelectBills();
				if (selects.size() != 0) {
					StringBuffer sb = new StringBuffer();
					for (DriverBill.Bill bb : selects) {
						sb.append(bb.getWayBillNo()).append(";");
					}

					Intent in = new Intent(getActivity(), QRCoderActivity.class);
					// The last ";" is dropped. This is safe here because at least one bill was
					// selected, for example "A1;B2;" becomes "A1;B2".
					in.putExtra("info", sb.substring(0, sb.length() - 1));
					startActivity(in);
				} else {
					toast("请选择运单");
				}

			} else {
				// Entering edit mode shows bottom1, turns off pull-to-refresh while bills are
				// picked and switches the adapter into its selectable mode.
				findViewById(R.id.bottom1).setVisibility(View.VISIBLE);
				isEdit = true;
				title_right.setText("生成二维码");
				tran_list.setRefreshable(false);
				adapter.setEditMode(true);
			}
		} else if (v.getId() == R.id.select) {
			// Opening the panel always resets it to the state list, whichever filter list was
			// showing before.
			if (select_layout.getVisibility() == View.VISIBLE) {
				select_layout.setVisibility(View.GONE);
			} else {
				select_layout.setVisibility(View.VISIBLE);
				findViewById(R.id.select_state).setSelected(true);
				selectAdapter = new StateAdapter(getActivity(), SELECT_STATE, "state");
				select_list.setAdapter(selectAdapter);
			}
		} else if (v.getId() == R.id.search_key) {
			// The request for the soft keyboard is posted 100 ms after the layouts swap, so it
			// runs after layout2 has been made visible.
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.VISIBLE);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(search_key1, InputMethodManager.SHOW_FORCED);
				}

			}, 100);
		} else if (v.getId() == R.id.cancel) {
			// Cancel only swaps the layouts back. The text stays in search_key1, so later loadTran
			// calls still send it as wayBillNo.
			layout1.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.GONE);
		}
		else if(v.getId() == R.id.search_title){
			startSearch();
		}
	}
	
	/**
	 * The cast is unchecked: T is taken from the assignment target, and a view of another type
	 * fails with ClassCastException there. content must already be inflated.
	 */
	private <T extends View>T findViewById(int id){
		return (T) content.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// content is set first because the findViewById helper reads it.
		content = inflater.inflate(R.layout.my_tran, container, false);
		super.onCreate(savedInstanceState);
		findViewById(R.id.tran_1).setOnClickListener(this);
		findViewById(R.id.sgin).setOnClickListener(this);
		findViewById(R.id.select).setOnClickListener(this);
		findViewById(R.id.search_key).setOnClickListener(this);
		title_right = findViewById(R.id.title_right);
		group = findViewById(R.id.group);
		time_limt = findViewById(R.id.time_limt);
		group.setOnClickListener(this);
		time_limt.setOnClickListener(this);
		tab_layout = findViewById(R.id.tab_layout);
		time_limt.setText(TIME_LIMIT[0]);
		time_limt.setTag(0);

		search_result = findViewById(R.id.search_result);
		search_result.setOnItemClickListener(this);
		// Search results page on their own: once the last row is visible and the list isn't at its
		// top, the next searchPage is requested. canSearchLoad and isSearchLoad keep a second
		// request from starting while one is pending or after an empty page.
		search_result.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem != 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
					if (canSearchLoad && !isSearchLoad) {
						toast("加载下一页");
						searchPage++;
						loadSearch();
					}
				}
			}
		});
		search_key1 = findViewById(R.id.search_key1);
		search_key1.setThreshold(0);
		search_key1.setOnEditorActionListener(this);
		findViewById(R.id.title_left).setOnClickListener(this);
		groupTranList = findViewById(R.id.group_tran_list);
		expandableListView = groupTranList.getRefreshableView();
		groupTranList.setOnRefreshListener(this);
		expandableListView.setCacheColorHint(0);
		expandableListView.setDivider(new ColorDrawable(getResources().getColor(R.color.default_bg)));
		expandableListView.setDividerHeight(Utils.dip2px(getActivity(), 1));
		layout1 = findViewById(R.id.layout1);
		layout2 = findViewById(R.id.layout2);
		findViewById(R.id.start_search).setOnClickListener(this);
		findViewById(R.id.search_title).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		setSearchAdapter();
		select_state = findViewById(R.id.select_state);
		select_state.setOnClickListener(this);
		findViewById(R.id.select_start).setOnClickListener(this);
		findViewById(R.id.select_end).setOnClickListener(this);
		findViewById(R.id.select_attch).setOnClickListener(this);
		title_right.setText("编辑");
		title_right.setOnClickListener(this);
		select_gore = findViewById(R.id.select_gore);
		TextView tv = findViewById(R.id.title_value);
		tv.setText("我的运单");
		tran_list = findViewById(R.id.tran_list);
		tran_list.setonRefreshListener(this);
		tran_list.setOnScrollListener(this);
		tran_list.setOnItemClickListener(this);
		select_list = findViewById(R.id.select_list);
		select_list.setOnItemClickListener(this);
		select_layout = findViewById(R.id.select_layout);

		// The adapter is built on the datas list itself, so MyWayBillTask changes datas in place
		// and then notifies the adapter.
		adapter = new BillsAdapter(getActivity(), datas, true);
		tran_list.setAdapter(adapter);
		// isLoad starts true, so onScroll cannot page before the first refresh has finished.
		isLoad = true;
		canLoad = true;
		// The is_driver resource switches the endpoint, the status codes and the visible tabs.
		// Drivers start with the single code "0", everyone else with all seven codes.
		final boolean isDriver = getResources().getBoolean(R.bool.is_driver);
		if (isDriver) {
			stateSelect.add("0");
		} else {
			for (String code : SELECT_STATE_CODE) {
				stateSelect.add(code);
			}
		}
		// Every child of tab_layout is a tab. updateTabs walks the same children to set the
		// selected flag.
		for (int i = 0; i < tab_layout.getChildCount(); i++) {
			View v = tab_layout.getChildAt(i);
			v.setOnClickListener(this);
		}
		findViewById(R.id.type_unsigned).setVisibility(isDriver ? View.VISIBLE : View.GONE);
		findViewById(R.id.type_exception).setVisibility(isDriver ? View.GONE : View.VISIBLE);
		findViewById(R.id.type_traned).setVisibility(isDriver ? View.GONE : View.VISIBLE);
		findViewById(R.id.type_ordered).setVisibility(isDriver ? View.GONE : View.VISIBLE);

		return content;
	}

	private void updateTabs(int id) {
		// Clicking the tab that is already selected returns here, before the filter is touched, so
		// nothing reloads.
		for (int i = 0; i < tab_layout.getChildCount(); i++) {
			View v = tab_layout.getChildAt(i);
			if (v.isSelected() && v.getId() == id) {
				return;
			}
			v.setSelected(v.getId() == id);
		}
		// Each tab replaces the state filter entirely. The signed and unsigned tabs use driver
		// codes "1" and "2". For non-drivers, the unsigned tab leaves the list empty, and loadTran
		// then only toasts and ends the refresh.
		stateSelect.clear();
		if (id == R.id.type_all) {
			if (getResources().getBoolean(R.bool.is_driver)) {
				stateSelect.add("0");
			} else {
				stateSelect.add("011");
				stateSelect.add("012");
				stateSelect.add("013");
				stateSelect.add("014");
				stateSelect.add("015");
				stateSelect.add("016");
				stateSelect.add("017");
			}
		} else if (id == R.id.type_ordered) {
			stateSelect.add("011");
		} else if (id == R.id.type_traned) {
			stateSelect.add("012");
		} else if (id == R.id.type_exception) {
			stateSelect.add("013");
			stateSelect.add("014");
			stateSelect.add("016");
			stateSelect.add("017");
			
		} else if(id == R.id.type_signed){
			if(getResources().getBoolean(R.bool.is_driver)){
				stateSelect.add("1");
			}
			else{
				stateSelect.add("015");
			}
		}
		else if(id == R.id.type_unsigned){
			if (getResources().getBoolean(R.bool.is_driver)) {
				stateSelect.add("2");
			}
		}
		onRefresh();
	}

	/**
	 * Only the first call loads anything: it selects the all tab, which runs the first refresh.
	 */
	public void load() {
		if (!isLoaded) {
			isLoaded = true;
			updateTabs(R.id.type_all);
		}
	}

	/**
	 * Status codes shared by the tabs, the state filter list (checkmarks and toggles) and
	 * loadTran, which sends them.
	 */
	private List<String> stateSelect = new ArrayList<String>();
	private List<String> atachSelect = new ArrayList<String>();
	private boolean isEdit = false;
	/**
	 * Backing list of BillsAdapter. Page 1 replaces it and later pages append to it.
	 */
	private List<DriverBill.Bill> datas = new ArrayList<DriverBill.Bill>();
	/**
	 * 1-based page index sent as stPage. onScroll raises it and a failed page lowers it again.
	 */
	private int page = 1;
	/**
	 * False once no further page should be requested; onRefresh sets it true again.
	 */
	private boolean canLoad = true;
	/**
	 * True while a bill request is pending; it blocks paging in onScroll.
	 */
	private boolean isLoad = false;
	private View content;
	private TextView title_right;
	private LinearLayout tab_layout;
	private View layout1;
	private View layout2;
	private LinearLayout select_gore;
	private ListView select_list;
	private List<String> start_cities = new ArrayList<String>();
	private List<String> end_cities = new ArrayList<String>();
	private View select_layout;
	/**
	 * The adapter now on select_list. Its class and its type field tell the click handlers which
	 * filter list is showing.
	 */
	private ArrayAdapter<?> selectAdapter;
	private BillsAdapter adapter;

	private AdvancedAutoCompleteTextView search_key1;
	/**
	 * The endpoint depends on is_driver. The constructor sets isLoad, so paging is blocked from
	 * the moment the task is created.
	 */
	class MyWayBillTask extends HttpAsyncTask<DriverBill> {
		public MyWayBillTask() {
			super(getResources().getBoolean(R.bool.is_driver) ? Constant.SearchMyWayBill_driver
					: Constant.SearchMyWayBill, true, DriverBill.class, getActivity());
			isLoad = true;
		}

		@Override
		protected void onPostExecute(DriverBill result) {
			super.onPostExecute(result);
			isLoad = false;
			// A null result or a result code of -1 counts as a failure.
			if (result != null && result.getResult() != -1) {
				List<DriverBill.Bill> bills = result.getWayBillListdriver_current();
				if (bills != null && bills.size() != 0) {
					// A picked group (the tag showSelects sets) only reloads the list: the bills carry
					// no party to group them by, so they show in tran_list either way.
					tran_list.setVisibility(View.VISIBLE);
					// The list is cleared only for page 1, so a refresh replaces the rows and
					// later pages add to them.
					if (page == 1) {
						datas.clear();
					}
					tran_list.onRefreshComplete();
					datas.addAll(bills);
					adapter.notifyDataSetChanged();
					// Paging stops when the first bill's stPage equals the page just asked for;
					// for example, page 3 with stPage "3" sets canLoad false.
					if (TextUtils.equals("" + page, bills.get(0).getStPage())) {
						canLoad = false;
					}

				} else {
					// An empty page also stops paging, and on page 1 it empties the list.
					toast("没有数据");
					canLoad = false;
					if (page == 1) {
						datas.clear();
					}
					tran_list.onRefreshComplete();
				}
			} else {
				toast("获取数据失败");
				if (page == 1) {
					datas.clear();
				} else {
					// the failed page is asked for again on the next scroll
					page--;
				}
				tran_list.onRefreshComplete();
			}

		}
	}

	private void loadTran() {
		if (stateSelect.size() == 0) {
			toast("请选择状态");
			// No request goes out, so the refresh or page begun by the caller ends here.
			isLoad = false;
			tran_list.onRefreshComplete();
		} else {
			boolean isDriver = getResources().getBoolean(R.bool.is_driver);
			Map<String, String> params = new HashMap<String, String>();
			// Every request carries the stored phone, the current page and the fixed order "0".
			params.put("stPhone", MyApp.phone);
			params.put("stPage", page + "");
			params.put("stOrderBy", "0");
			// A non-empty search key narrows the list to that waybill number.
			String key = search_key1.getText().toString();
			if (!TextUtils.isEmpty(key)) {
				params.put("wayBillNo", key);
			}
			if (!isDriver) {
				// 状态码以单引号包裹、逗号分隔
				StringBuffer codes = new StringBuffer();
				for (String state : stateSelect) {
					codes.append("'").append(state).append("',");
				}
				// Non-driver requests also send the time filter "1" and empty party fields.
				params.put("stTimeFilter", "1");
				params.put("stConsignor", "");
				params.put("stLsc", "");
				params.put("stShipper", "");
				params.put("stOwner", "");

				params.put("stStatusCode", codes.substring(0, codes.length() - 1));
			} else {
				if (stateSelect.size() == 0) {
					return;
				}
				// 司机
				params.put("stStatus", stateSelect.get(0));
			}
			new MyWayBillTask().execute(params);
		}
	}

	@Override
	public void onRefresh() {
		// Back to page 1 with paging enabled. isLoad is set before loadTran so a scroll cannot
		// start a second page request meanwhile.
		page = 1;
		isLoad = true;
		canLoad = true;
		tran_list.setSelection(0);
		loadTran();
	}

	/**
	 * Highlights the filter button with the given id and clears the others in select_gore.
	 */
	private void refreshSelectBG(int id) {
		for (int i = 0; i < select_gore.getChildCount(); i++) {
			View b = select_gore.getChildAt(i);
			if (b.getId() == id) {
				b.setSelected(true);
			} else {
				b.setSelected(false);
			}
		}
	}

	/**
	 * Rows for the state list or the attachment list, chosen by type. The layout id -1 is never
	 * inflated because getView builds its own TextView.
	 */
	class StateAdapter extends ArrayAdapter<String> {

		private String type;

		public StateAdapter(Context context, String[] objects, String type) {
			super(context, -1, objects);
			this.type = type;
		}

		@Override
		public String getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) convertView;
			if (view == null) {
				view = new TextView(getContext());
				view.setGravity(Gravity.CENTER_VERTICAL);
				view.setPadding(Utils.dip2px(getContext(), 10), 0, Utils.dip2px(getContext(), 20), 0);
				view.setBackgroundColor(getResources().getColor(R.color.login_bg));
			}
			// The tag is set on every call, so a recycled view carries its new position's code: the
			// state code, or for the attachment list the row's own text.
			view.setTag(TextUtils.equals(type, "state") ? SELECT_STATE_CODE[position] : getItem(position));
			view.setMinHeight(Utils.dip2px(getContext(), 40));
			view.setTextAppearance(getContext(), R.style.lable_text);
			view.setText(getItem(position));

			List<String> data;
			if (TextUtils.equals(type, "state")) {
				data = stateSelect;
			} else {
				data = atachSelect;
			}

			// A row shows the checkmark when its tag is in the selection list for this adapter's
			// type, so the marks follow stateSelect or atachSelect at each redraw.
			if (data.contains(view.getTag())) {
				Drawable drawable = getResources().getDrawable(R.drawable.checkmark);
				view.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
			} else {
				view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			return view;
		}
	}

	/**
	 * Shows start_cities or end_cities plus one extra last row for adding a place. The type field,
	 * set after construction, says which list the adapter is showing.
	 */
	class CityAdapter extends ArrayAdapter<String> implements View.OnClickListener {

		String type;

		public CityAdapter(Context context, List<String> objects) {
			super(context, -1, objects);
		}

		// 末尾多出一项“添加地点”
		@Override
		public int getCount() {
			return super.getCount() + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.select_city_item, null);
			}
			TextView select_hasmeo = convertView.findViewById(R.id.select_hasmeo);
			View delete = convertView.findViewById(R.id.delete);
			// The extra row sits at index size: with two cities, positions 0 and 1 are cities and
			// 2 is the add row, which is never passed to getItem.
			if (position == getCount() - 1) {
				delete.setVisibility(View.GONE);
				select_hasmeo.setText("添加地点");
			} else {
				delete.setVisibility(View.VISIBLE);
				select_hasmeo.setText(getItem(position));
				delete.setOnClickListener(this);
				// The row's text becomes the delete button's tag, so onClick knows which place to
				// remove.
				delete.setTag(getItem(position));
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The tagged place is shown in the list, so contains is true and it is removed (the
			// first equal string). The list is picked from the type of selectAdapter, not of this
			// adapter.
			String location = (String) v.getTag();
			if (selectAdapter instanceof CityAdapter) {
				CityAdapter cityAdapter = (CityAdapter) selectAdapter;
				if (TextUtils.equals(cityAdapter.type, "start")) {
					if (start_cities.contains(location)) {
						start_cities.remove(location);
					} else {
						start_cities.add(location);
					}

				} else {
					if (end_cities.contains(location)) {
						end_cities.remove(location);
					} else {
						end_cities.add(location);
					}
				}
			}
			selectAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adds nothing to CityAdapter.
	 */
	class EndCityAdapter extends CityAdapter {

		public EndCityAdapter(Context context, List<String> objects) {
			super(context, objects);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 101:
				AddressBean.City city = (AddressBean.City) data.getSerializableExtra("city");
				AddressBean.County county = (AddressBean.County) data.getSerializableExtra("country");
				// The place is "city county", for example city "A" and county "B" give "A B". It
				// goes to the list that matches the type of the city adapter now showing.
				String location = city.getCityName() + " " + county.getCountyName();
				if (selectAdapter instanceof CityAdapter) {
					CityAdapter cityAdapter = (CityAdapter) selectAdapter;
					if (TextUtils.equals(cityAdapter.type, "start")) {
						start_cities.add(location);
					} else {
						end_cities.add(location);
					}
					cityAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * The dialog always opens with item 0 checked, not the current tag. A pick sets the text and
	 * the index tag on the clicked view and reloads the list.
	 */
	private void showSelects(String[] select, final TextView send) {
		new AlertDialog.Builder(getActivity()).setTitle("请选择")
				.setSingleChoiceItems(select, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						send.setText(select[which]);
						send.setTag(which);
						dialog.dismiss();
						onRefresh();
					}
				}).show();
	}

	/**
	 * Bills whose eventDist is "2" are left out and named in a toast; the rest go to
	 * TranDetailActivity as one list.
	 */
	private void updateProgress(String type) {
		List<DriverBill.Bill> selects = adapter.getSelectBills();
		if (selects.size() != 0) {
			ArrayList<DriverBill.Bill> select = new ArrayList<DriverBill.Bill>();
			String toast = "";
			for (DriverBill.Bill bb : selects) {
				if (TextUtils.equals(bb.getEventDist(), "2")) {
					toast += bb.getWayBillNo() + ".";
				} else {
					select.add(bb);
				}

			}
			if (!TextUtils.isEmpty(toast)) {
				// The numbers are joined with "."; the last dot is dropped, so "A1.B2." shows as
				// "A1.B2".
				toast("运单：" + toast.substring(0, toast.length() - 1) + "无法进行操作!");
			}
			if (select.size() != 0) {
				Intent in = new Intent(getActivity(), TranDetailActivity.class);
				in.putExtra("listselect", select);
				in.putExtra("type", type);
				startActivityForResult(in, 10);
			}
		} else {
			toast("请选择运单");
		}
	}

	protected void toast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In the filter list, a state or attachment row toggles its tag in the matching selection
		// list; a city row reacts only when it is the last one, the add row.
		if (parent == select_list) {
			if (selectAdapter instanceof StateAdapter) {
				StateAdapter stateAdapter = (StateAdapter) selectAdapter;
				List<String> data;
				if (TextUtils.equals(stateAdapter.type, "state")) {
					data = stateSelect;
				} else {
					data = atachSelect;
				}
				if (data.contains(view.getTag())) {
					data.remove(view.getTag());
				} else {
					data.add((String) view.getTag());
				}
				stateAdapter.notifyDataSetChanged();
			} else if (selectAdapter instanceof CityAdapter) {
				if (position == selectAdapter.getCount() - 1) {
					startActivityForResult(new Intent(getActivity(), CitySelectActivity.class), 101);
				}

			}
		} else if (parent == tran_list) {
			// position counts the list's header views, so they are subtracted; with one header,
			// position 1 is bill 0.
			DriverBill.Bill bill = adapter.getItem(position - tran_list.getHeaderViewsCount());

			// In edit mode a tap toggles the bill's selection; otherwise it opens that bill's
			// detail.
			if (isEdit) {
				bill.setSelect(!bill.isSelect());
				adapter.notifyDataSetChanged();

			} else {
				Intent i = new Intent(getActivity(), OrderDetailActivityV2.class);
				i.putExtra("tran_no", bill.getWayBillNo());
				startActivity(i);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// isLoad is set by onRefresh and by the MyWayBillTask constructor and cleared in
		// onPostExecute (or by loadTran when it sends nothing), so each scroll to the bottom fires
		// at most one page request. canLoad turns false once the server signals the last page or
		// returns an empty list.
		if (firstVisibleItem != 0 && !isLoad && canLoad) {
			if (firstVisibleItem + visibleItemCount >= totalItemCount) {
				page++;
				loadTran();
			}
		}
	}

	/**
	 * The progress dialog can't be cancelled, and isSearchLoad stays set until onPostExecute.
	 */
	class SearchBillTask extends HttpAsyncTask<WayBillList> {

		public SearchBillTask() {
			super(Constant.SearchWayBillList, true, WayBillList.class, getActivity());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setCancelable(false);
			isSearchLoad = true;
		}

		@Override
		protected void onPostExecute(WayBillList result) {
			super.onPostExecute(result);
			isSearchLoad = false;
			if (result == null) {
				toast("获取运单列表失败资料失败");
			} else {
				// An empty page stops search paging; only an empty first page clears the list.
				if (result.getWayBillList() == null || result.getWayBillList().size() == 0) {
					if (searchPage == 1) {
						search_result.setAdapter(null);
					}
					canSearchLoad = false;

				} else {
					if (searchPage != 1) {
						// Later pages append to the existing adapter, while page 1 builds a new
						// one; either way it is set on search_result again.
						billAdapter.append(result.getWayBillList());
					} else {
						billAdapter = new BillAdapter(getActivity(), result.getWayBillList());
					}
					search_result.setAdapter(billAdapter);
				}
			}

		}

	}

	@Override
	public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
		onRefresh();
	}

	private int searchPage = 1;
	private boolean canSearchLoad = true;
	private boolean isSearchLoad = false;
	
	/**
	 * Search history lives in the shared-preferences set stored under "search_key".
	 */
	private Set<String> getSearchKeyHis(){
		return SPUtils.getSet(getActivity(), "search_key");
	}

	/**
	 * The history list always ends with the "清除历史记录" row. With no stored set, no adapter is set
	 * and the one already on the field stays.
	 */
	private void setSearchAdapter() {
		Set<String> values = getSearchKeyHis();
		List<String> temp = new ArrayList<String>();
		if(values!=null){
			temp.addAll(values);
		}
		temp.add("清除历史记录");
		if (values != null) {
			AutoCompleteAdapter historyAdapter = new AutoCompleteAdapter(getActivity(),temp, 11);
			historyAdapter.onItemDeleteListener = this;
			search_key1.setAdapter(historyAdapter);
		}
	}

	/**
	 * Searches by the text in search_key1 for the current searchPage; results go to search_result
	 * through SearchBillTask.
	 */
	private void loadSearch() {
		String key = search_key1.getText().toString();
		Map<String, String> params = new HashMap<String, String>();
		params.put("wayBillNo", key);
		params.put("stPage", searchPage + "");
		new SearchBillTask().execute(params);
	}
	
	/**
	 * Stored as a set, so a repeated key is kept once.
	 */
	private void saveSearchKeyHis(String key){
		Set<String> value = SPUtils.getSet(getActivity(), "search_key");
		if(value == null){
			value = new HashSet<String>();
		}
		value.add(key);
		SPUtils.saveSet(getActivity(), "search_key", value);
	}

	private BillAdapter billAdapter;
	private boolean isLoaded;
	/**
	 * Saves the key and rebuilds the suggestions; for a non-empty key, onRefresh reloads the main
	 * list and loadTran sends the key as wayBillNo.
	 */
	private void startSearch(){
		String key = search_key1.getText().toString();
		saveSearchKeyHis(key);
		setSearchAdapter();
		if (!TextUtils.isEmpty(key)) {
			onRefresh();
		}
	}
	private ListView search_result;
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_SEARCH:
			startSearch();
			break;
		}
		return false;
	}
	private RTPullListView tran_list;

	@Override
	public void onItemDelete(String value) {
		Set<String> s = SPUtils.getSet(getActivity(), "search_key");
		if( s!=null){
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
