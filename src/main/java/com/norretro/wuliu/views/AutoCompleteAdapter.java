/*
 * Backs a suggestion drop-down with a history list that is fixed when the adapter is built. The
 * filter from getFilter picks matching history entries into items, and getCount, getItem and
 * getView read from items. Filtering is a case-insensitive substring match that keeps at most
 * maxMatch minus one matches. Whenever history is non-empty, it appends the Constant.CLEAR_HISTORY
 * row last. getView gives that last row a click that calls deleteAll, and gives each other row a
 * delete button that calls onItemDelete with its text. The adapter itself never removes anything
 * from history.
 */
package com.norretro.wuliu.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.Constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史的下拉列表. 最多 maxMatch 行, 有历史时最后一行是"清除历史记录"(点击调 deleteAll),
 * 其余每行的"×"调 onItemDelete
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

	public interface OnItemDeleteListener {
		void onItemDelete(String value);

		void deleteAll();
	}

	/**
	 * Public and unset by default; both click handlers check it for null, so the rows do nothing
	 * until a caller assigns it.
	 */
	public OnItemDeleteListener onItemDeleteListener;

	private Context context;
	/**
	 * Filled only by the constructor; performFiltering reads it on the Filter's worker thread.
	 */
	private List<String> history = new ArrayList<String>();
	/**
	 * Starts empty, so getCount is 0 until the first filter result is published; publishResults
	 * replaces the whole list.
	 */
	private List<String> items = new ArrayList<String>();
	/**
	 * Cap on all rows, the clear-history row included: with 5, at most 4 history matches plus that
	 * row.
	 */
	private int maxMatch;
	private Filter filter;

	public AutoCompleteAdapter(Context context, List<String> list, int maxMatch) {
		this.context = context;
		this.maxMatch = maxMatch;
		// 调用方把"清除历史记录"放在最后, 这里只留历史本身(空字符串也去掉)
		for (String s : list) {
			if (!TextUtils.isEmpty(s) && !Constant.CLEAR_HISTORY.equals(s)) {
				history.add(s);
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public String getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.auto_complete_item, null);
		}
		final String value = getItem(position);
		((TextView) convertView.findViewById(R.id.auto_complete_text)).setText(value);
		View delete = convertView.findViewById(R.id.auto_complete_delete);
		// This row hides the delete button and takes the whole-row click itself.
		if (Constant.CLEAR_HISTORY.equals(value)) {
			delete.setVisibility(View.GONE);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemDeleteListener != null)
						onItemDeleteListener.deleteAll();
				}
			});
		} else {
			// 普通行不拦截点击, 交给下拉列表选中
			convertView.setOnClickListener(null);
			// Clearing both the listener and the clickable flag matters because a recycled
			// convertView may have been the clear-history row, whose deleteAll listener would
			// otherwise still fire.
			convertView.setClickable(false);
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemDeleteListener != null)
						onItemDeleteListener.onItemDelete(value);
				}
			});
		}
		return convertView;
	}

	@Override
	public Filter getFilter() {
		// Created lazily once and reused, so every getFilter call returns the same Filter.
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// A null constraint becomes the empty key, and every string contains "", so
					// all history up to the cap matches.
					String key = constraint == null ? "" : constraint.toString().toLowerCase();
					List<String> result = new ArrayList<String>();
					for (String s : history) {
						// Checked before each add. With maxMatch 3 the loop stops after two
						// matches, and a maxMatch of 1 or less admits none, leaving only the
						// clear-history row.
						if (result.size() >= maxMatch - 1)
							break;
						if (s.toLowerCase().contains(key))
							result.add(s);
					}
					// Added even when nothing matched, so any non-empty history yields at least
					// this row.
					if (!history.isEmpty())
						result.add(Constant.CLEAR_HISTORY);
					FilterResults results = new FilterResults();
					results.values = result;
					results.count = result.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					items = (List<String>) results.values;
					// The count is zero only when history is empty.
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
		}
		return filter;
	}
}
