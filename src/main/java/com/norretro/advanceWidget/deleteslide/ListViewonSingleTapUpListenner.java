/*
 * Declares one no-argument, no-result callback method that implementers supply.
 */
package com.norretro.advanceWidget.deleteslide;

public interface ListViewonSingleTapUpListenner {
	void onSingleTapUp();
}
