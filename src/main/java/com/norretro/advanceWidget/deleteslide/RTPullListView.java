/*
 * Pull-to-refresh list. A header inflated once is hidden by a negative top padding equal to its
 * measured height, and onTouchEvent reveals it as the finger drags down from the top. The state
 * moves through DONE, PULL_TO_REFRESH and RELEASE_TO_REFRESH by how far the header is pulled. An
 * ACTION_UP in RELEASE_TO_REFRESH switches to REFRESHING and calls the listener, and the list
 * ignores drags until onRefreshComplete returns it to DONE. changeHeaderViewByState redraws the
 * header for the current state, and every event is still passed on to ListView.
 */
package com.norretro.advanceWidget.deleteslide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norretro.advanceWidget.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新的 ListView: 表头 pulllist_head 是第一个 header (getHeaderViewsCount() 为 1).
 * 在列表顶部下拉, 拉出的距离超过表头高度后松手即刷新, 刷新完调 onRefreshComplete
 */
public class RTPullListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// 手指移动距离与表头露出距离之比
	private static final int RATIO = 2;

	private View headView;
	private View arrowImageView;
	private View progressBar;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private int headContentHeight;

	private int state = DONE;
	/**
	 * True while startY marks a drag seen with the list at its top; cleared at the end of each
	 * gesture.
	 */
	private boolean isRecored;
	private int startY;
	private boolean isRefreshable;
	private OnRefreshListener refreshListener;

	public RTPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headView = View.inflate(context, R.layout.pulllist_head, null);
		arrowImageView = headView.findViewById(R.id.head_arrowImageView);
		progressBar = headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// Measured with unspecified specs because the header isn't laid out yet. Its height sets
		// both the hiding padding and the release threshold.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// Added as a non-selectable header, so it can't be picked as an item.
		addHeaderView(headView, null, false);
		// Starts in DONE, which hides the header with a padding of -headContentHeight.
		changeHeaderViewByState();
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		// Setting a listener also turns refreshing on; setRefreshable(false) can turn it off
		// again.
		isRefreshable = true;
	}

	public void setRefreshable(boolean refreshable) {
		isRefreshable = refreshable;
	}

	/**
	 * 刷新结束: 收起表头, 显示更新时间
	 */
	public void onRefreshComplete() {
		state = DONE;
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
		lastUpdatedTextView.setText(getContext().getString(R.string.last_updated) + time);
		changeHeaderViewByState();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isRefreshable) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A drag only counts if it starts with the first item in view.
				if (getFirstVisiblePosition() == 0) {
					isRecored = true;
					startY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int y = (int) event.getY();
				// Also starts recording when a gesture that began lower scrolls the list to its
				// top partway through.
				if (!isRecored && getFirstVisiblePosition() == 0) {
					isRecored = true;
					startY = y;
				}
				if (isRecored && state != REFRESHING) {
					// The header shows half the finger travel. With headContentHeight 80, a 100px
					// drag gives offset 50 (pull state, padding -30), and a 200px drag gives 100
					// (release state).
					int offset = (y - startY) / RATIO;
					int newState = offset <= 0 ? DONE : offset >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					if (newState != state) {
						state = newState;
						changeHeaderViewByState();
					}
					if (state != DONE) {
						// Keeps the list pinned at its top while the header is stretched.
						setSelection(0);
						headView.setPadding(0, offset - headContentHeight, 0, 0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only a real lift refreshes; a cancel in RELEASE_TO_REFRESH falls back to DONE.
				if (state == RELEASE_TO_REFRESH && event.getActionMasked() == MotionEvent.ACTION_UP) {
					state = REFRESHING;
					changeHeaderViewByState();
					if (refreshListener != null)
						refreshListener.onRefresh();
				} else if (state != REFRESHING && state != DONE) {
					state = DONE;
					changeHeaderViewByState();
				}
				isRecored = false;
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(180);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_release_label);
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			break;
		case REFRESHING:
			// Shows the header at its full natural height while refreshing.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		default:
			// DONE hides the header by moving it up by its own height.
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			break;
		}
	}
}
