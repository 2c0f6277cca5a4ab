package com.norretro.wuliu.order;

/**
 * Called when BookingInfoDialog closes with its fields saved. A top-level type, since BookingActivity
 * implementing an interface nested in BookingInfoDialog, which implements one nested in
 * BookingActivity, is cyclic inheritance to javac.
 */
public interface OnFinishListener{
	/**
	 * Takes no arguments. It only signals that the dialog closed with its fields saved.
	 */
	void onFinish();
}
