package com.norretro.advanceWidget.deleteslide;

/**
 * 删除列表元素的回调接口
 */

public interface OnDeleteListioner {
	/**
	 * 删除单个item的回调
	 * @param Position
	 */
	void onDelete(int Position);
	/**
	 * 返回事件
	 */
	void onBack();
	/**删除任务的监听事件
	 * @param Position
	 */
	boolean isCandelete(int Position);
}
