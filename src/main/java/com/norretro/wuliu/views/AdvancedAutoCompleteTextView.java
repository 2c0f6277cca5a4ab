package com.norretro.wuliu.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.norretro.wuliu.Constant;

/**
 * 搜索历史输入框: 输入为空时也显示历史记录, 获得焦点即弹出; "清除历史记录"一行不会填进输入框
 */
public class AdvancedAutoCompleteTextView extends AutoCompleteTextView {

	public AdvancedAutoCompleteTextView(Context context) {
		super(context);
	}

	public AdvancedAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdvancedAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused && getAdapter() != null) {
			performFiltering(getText(), 0);
		}
	}

	@Override
	protected void replaceText(CharSequence text) {
		if (Constant.CLEAR_HISTORY.equals(text.toString()))
			return;
		super.replaceText(text);
	}
}
