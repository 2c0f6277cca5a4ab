/*
 * Lets the user pick a city and then one of its counties by running the same screen twice. In city
 * mode it groups the entries of the static addressBean into City objects, caches them in the
 * static cityList, and lists them with a search filter over name and pinyin initials. Tapping a
 * city starts a second instance in county mode with that City as the "cityCode" extra. The county
 * instance lists the city's counties, checks the tapped one, and returns it as "country" from the
 * right title button. The city instance then adds the chosen City as "city" and finishes with
 * RESULT_OK.
 */
package com.norretro.wuliu.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.account.DefaultActivity;
import com.norretro.wuliu.netbean.AddressBean;
import com.norretro.wuliu.netbean.AddressBean.Address;
import com.norretro.wuliu.netbean.AddressBean.City;
import com.norretro.wuliu.netbean.AddressBean.County;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class CitySelectActivity extends DefaultActivity implements OnClickListener, OnItemClickListener {
	/**
	 * Must be set before a city-mode screen opens while cityList is still empty, since showCity
	 * reads every entry from it.
	 */
	public static AddressBean addressBean;
	public static final String TYPE = "type";
	private LinearLayout layoutIndex;
	private ListView listView;
	private TextView tv_show;
	private MyAdapter adapter;
	/**
	 * Rows the adapter shows; in city mode the search filter clears and refills this same list,
	 * which the adapter was built on.
	 */
	private List<AdapterBean> beans = new ArrayList<AdapterBean>();
	// 右侧显示的字母
	private String[] indexStr = { "#", "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
			"Y", "Z" };
	/**
	 * Maps each index letter to the list position it scrolls to; being static, its entries outlive
	 * a single screen.
	 */
	private static HashMap<String, Integer> selector = new HashMap<String, Integer>();
	/**
	 * Grouped cities, built once by showCity and reused by later instances while static state
	 * lives.
	 */
	private static List<AdapterBean> cityList = new ArrayList<AdapterBean>();
	private TextView edit_search;
	public boolean isCity = true;//是否选择城市，默认是

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.city_select);
		layoutIndex = (LinearLayout) findViewById(R.id.layout);
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		tv_show = (TextView) findViewById(R.id.tv);
		tv_show.setVisibility(View.GONE);
		// TYPE defaults to true, so a launch without it opens city mode.
		isCity=getIntent().getBooleanExtra(TYPE, true);
		cityCode=(City) getIntent().getSerializableExtra("cityCode");

		findViewById(R.id.title_left).setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.title_value);
		TextView right = (TextView) findViewById(R.id.title_right);
		if (!isCity) {
			// County mode has nothing to show without a City, so the screen closes at once.
			if (cityCode==null) {
				finish();
				return;
			}
			title.setText("选择地区");
			right.setVisibility(View.VISIBLE);
			right.setText("确定");
			right.setOnClickListener(this);
			findViewById(R.id.relative_search).setVisibility(View.GONE);
			
			//显示一个城市内的县城
			for (County cou : cityCode.counties) {
				AdapterBean b = new AdapterBean();
				b.data = cou;
				beans.add(b);
			}
			adapter = new MyAdapter(this, beans);
			listView.setAdapter(adapter);
		} else {
			showCity();
			title.setText("选择城市");
			right.setVisibility(View.GONE);
			findViewById(R.id.relative_search).setVisibility(View.VISIBLE);
		}

		edit_search = (TextView) findViewById(R.id.edit_search);
		edit_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filters from the full cityList, not from the current rows, so deleting
				// characters widens the result again. A row stays if its name contains the query
				// as typed or its initials contain the query upper-cased; an empty query keeps
				// every city, since contains("") is true.
				beans.clear();
				int size = cityList.size();
				if (size > 0) {
					for (AdapterBean b : cityList) {
						if (b.data.toString().contains(s.toString())
								|| b.firstPY.contains(s.toString()
										.toUpperCase())) {
							beans.add(b);
						}
					}
				}
				adapter.notifyDataSetChanged();
				// The letter index is shown only while the query is empty.
				layoutIndex.setVisibility(s.length() == 0 ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	private void showCity() {
		// Builds cityList only on first use; later instances just copy the cached list.
		if (cityList.size() == 0) {
			City city = null;
			for (Address c : addressBean.getAllCountyList()) {
				// Entries of one city must be consecutive: a change of city name closes the
				// current City and adds it. For example (A,a1),(A,a2),(B,b1) gives City A with a1
				// and a2, then City B with b1; A appearing again after B would start a second City
				// A.
				if (city != null && !TextUtils.equals(c.getCityName(), city.CityName)) {
					AdapterBean bean = new AdapterBean();
					bean.data = city;
					bean.firstPY = Utils.getPinYinHeadChar(city.CityName);
					cityList.add(bean);
					city = null;
				}
				if (city == null) {
					city = new City();
					city.CityName = c.getCityName();
				}
				// every entry, the one that starts a city too, is one of its counties
				County cou = new County();
				cou.CountyName = c.getCountyName();
				city.counties.add(cou);
			}
			// 最后一个城市在循环中不会被加入
			if (city != null) {
				AdapterBean bean = new AdapterBean();
				bean.data = city;
				bean.firstPY = Utils.getPinYinHeadChar(city.CityName);
				cityList.add(bean);
			}
		}
		// A fresh list, so the search filter clearing beans never empties cityList.
		beans = new ArrayList<AdapterBean>();
		beans.addAll(cityList);
		adapter = new MyAdapter(this, beans);
		listView.setAdapter(adapter);
	}

	class MyAdapter extends ArrayAdapter<AdapterBean> {
		public MyAdapter(Context context, List<AdapterBean> objects) {
			// No layout resource is passed (-1) because getView builds its own TextView rows.
			super(context, -1, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new TextView(getContext());
			}
			int pad=Utils.dip2px(CitySelectActivity.this, 5);
			TextView text = ((TextView) convertView);
			text.setPadding(pad, pad * 2, 0, pad * 2);
			text.setTextAppearance(CitySelectActivity.this, R.style.value_text);
			text.setText(getItem(position).data.toString());
			if (!isCity) {
				// Compares by identity with the County taken from the tapped row, so only that row
				// is checked; other rows clear the drawable because convertView may be a reused
				// row that had it.
				if (getItem(position).data == couSelect) {
					text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkmark, 0);
				} else {
					text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}
			return convertView;
		}
	}

	/**
	 * @param persons
	 *            排序
	 */
	public void sortIndex(List<AdapterBean> persons) {
		// 应该是做一个TreeSet，里面存的都是A-Z。然后persons在此基础之上塞数据
		TreeSet<String> set = new TreeSet<String>();
		// TreeSet keeps the first initials distinct and sorted.
		for (AdapterBean p : persons) {
			set.add(Utils.getPinYinHeadChar(p.data.toString()).substring(0, 1));// 现在得到ABCD。
		}

		String[] names = new String[persons.size() + set.size()];
		int m = 0;
		for (String string : set) {
			names[m] = string;
			m++;
		}

		String[] pinYinNames = new String[persons.size()];
		for (int j = 0; j < persons.size(); j++) {
			// pinyin is stored on each bean here, so the comparator below computes its fallback
			// only for beans still lacking one.
			persons.get(j).pinyin = Utils.getPingYin(persons.get(j).data.toString());
			pinYinNames[j] = Utils.getPingYin(persons.get(j).data.toString());
		}
		System.arraycopy(pinYinNames, 0, names, set.size(), pinYinNames.length);

		Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
		Collections.sort(persons, new Comparator<AdapterBean>() {

			@Override
			public int compare(AdapterBean lhs, AdapterBean rhs) {
				String left=lhs.pinyin == null ? (lhs.pinyin=Utils.getHeadChar(lhs.data.toString())): lhs.pinyin;
				String right=rhs.pinyin == null ? (rhs.pinyin=Utils.getHeadChar(rhs.data.toString())): rhs.pinyin;

				// alphabetical by pinyin
				return left.compareToIgnoreCase(right);
			}
		});

		// The map stores the first list position of each initial letter, in sorted order.
		String lett = null;
		// After sorting, the first row with a new head char becomes that letter's jump target;
		// sorted rows with head chars A, A, B give A→0 and B→2.
		for (int i = 0; i < persons.size(); i++) {
			String first = Utils.getHeadChar(persons.get(i).data.toString());
			if (!TextUtils.equals(lett, first)) {
				selector.put(first, i);
				lett = first;
			}
		}

		// 没有对应项的字母指向其后第一个有对应项的字母
		selector.put("#", 0);
		List<String> empty = new ArrayList<String>();
		// Letters without rows wait in empty until the next letter that has a target, then all
		// take its position; with rows only under A and C, B gets C's position.
		for (int i = 0; i < indexStr.length; i++) {
			if (selector.containsKey(indexStr[i])) {
				for (int j = 0; j < empty.size(); j++) {
					selector.put(empty.get(j), selector.get(indexStr[i]));
				}
				empty.clear();
			} else {
				empty.add(indexStr[i]);
			}
		}

		// Letters left after the last letter with rows take the position of indexStr[length -
		// empty.size() - 1]; if Y and Z have none, that index is 27 - 2 - 1 = 24, which is X.
		for (int j = 0; j < empty.size(); j++) {
			selector.put(empty.get(j),
					selector.get(indexStr[indexStr.length - empty.size() - 1]));
		}
	}

	/**
	 * 设置字母栏
	 */
	public void getIndexView() {
		// 填充字母条

		LinearLayout.LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, 0);
		// Zero height with equal weight splits the bar's height evenly among the letters.
		params.weight = 1.0f;
		for (int i = 0; i < indexStr.length; i++) {
			TextView tv = new TextView(this);
			tv.setLayoutParams(params);

			tv.setText(indexStr[i]);
			tv.setPadding(10, 0, 10, 0);

			layoutIndex.addView(tv);
		}
		layoutIndex.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				String clickText = null;

				// Hit-tests each letter's on-screen rectangle against the raw touch point, so
				// sliding a finger along the bar keeps jumping between letters.
				for (int i = 0; i < layoutIndex.getChildCount(); i++) {
					Rect r = new Rect();
					layoutIndex.getChildAt(i).getGlobalVisibleRect(r);
					if (r.contains((int) event.getRawX(),
							(int) event.getRawY())) {
						clickText = ((TextView) layoutIndex.getChildAt(i))
								.getText().toString();
					}
				}

				// 未触摸到任何字母
				if (TextUtils.isEmpty(clickText)) {
					// Returning false leaves a touch outside every letter unconsumed.
					return false;
				}

				if (selector.containsKey(clickText)) {
					int pos = selector.get(clickText);
					// Header views sit before the data rows, so the offset keeps the jump on the
					// intended row.
					if (listView.getHeaderViewsCount() > 0) {
						listView.setSelectionFromTop(pos
								+ listView.getHeaderViewsCount(), 0);
					} else {
						listView.setSelectionFromTop(pos, 0);// 滚动到某项
					}
					tv_show.setVisibility(View.VISIBLE);
					tv_show.setText(clickText);
				}

				// Down darkens the bar; up restores a transparent background and hides the letter
				// overlay; moves keep the overlay and keep scrolling.
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					layoutIndex.setBackgroundColor(Color.parseColor("#606060"));
					break;
				case MotionEvent.ACTION_UP:
					layoutIndex.setBackgroundColor(Color
							.parseColor("#00ffffff"));
					tv_show.setVisibility(View.GONE);
					break;
				}
				return true;
			}
		});

	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.title_left) {
			finish();
		}else if (v.getId()==R.id.title_right) {
			// The right title button is only shown in county mode; it returns the checked county,
			// or shows a hint if none is checked yet.
			if (couSelect==null) {
				toast("请选择地区");
			}else {
				Intent i=new Intent();
				i.putExtra("country", couSelect);
				setResult(RESULT_OK, i);
				finish();
			}
		}
	}
	private County couSelect;
	private City citySelect;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Subtracting header views turns the list position into an index in beans.
		AdapterBean bean = beans.get(position - listView.getHeaderViewsCount());
		if (isCity) {
			City city = (City) bean.data;
			citySelect=city;
			// Opens this same screen in county mode for the tapped city; its result comes back to
			// onActivityResult with request code 100.
			Intent i = new Intent(this, CitySelectActivity.class);
			i.putExtra(TYPE, false);
			i.putExtra("cityCode" , city);
			startActivityForResult(i, 100);
		}else {
			// Tapping a county only marks it; the repaint moves the checkmark, and the title
			// button returns the choice.
			couSelect=(County) bean.data;
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode==RESULT_OK) {
			switch (requestCode) {
			case 100:
				Intent i=new Intent();
				// Forwards the county from the county screen and adds the city tapped here, so the
				// caller receives both.
				i.putExtra("country", data.getSerializableExtra("country"));
				i.putExtra("city", citySelect);
				setResult(RESULT_OK, i);
				finish();
				break;

			default:
				break;
			}
		}
	}

	class AdapterBean {
		/**
		 * A City in city mode or a County in county mode; its toString is the text shown and
		 * searched.
		 */
		Object data;
		/**
		 * Pinyin initials used by the search filter, set only for cities.
		 */
		String firstPY;
		String pinyin;
	}

	/**
	 * Set from the "cityCode" extra by every instance in onCreate, and static, so all instances
	 * share it.
	 */
	public static City cityCode;
}
