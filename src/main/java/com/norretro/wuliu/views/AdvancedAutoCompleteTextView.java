/*
 * An AutoCompleteTextView whose enoughToFilter always returns true, so filtering and the drop-down
 * run even when the text is empty.
 */
package com.norretro.wuliu.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * 搜索历史输入框: 输入为空时也显示历史记录
 */
public class AdvancedAutoCompleteTextView extends AutoCompleteTextView {

	public AdvancedAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}
}
