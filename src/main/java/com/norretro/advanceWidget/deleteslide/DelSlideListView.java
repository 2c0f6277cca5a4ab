/*
 * Swipe-to-delete on top of the pull-to-refresh list. dispatchTouchEvent records where each
 * gesture starts, startSlide decides from the first clear movement whether the gesture becomes a
 * leftward row slide, and onTouchEvent scrolls that row and, on release, snaps it open or shut. At
 * most one row is open at a time, held in openRow and openPosition. While a row is open, the list
 * takes the whole next gesture, which either reports a delete or closes the row. A slide needs a
 * listener, a delete_action view of nonzero width in the row, and isCandelete allowing the
 * position.
 */
package com.norretro.advanceWidget.deleteslide;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

/**
 * 可侧滑删除的列表: 横向向左拖动(或快速滑动)一行, 该行内容左移 delete_action 的宽度, 露出删除按钮.
 * 有一行打开时, 点它的删除按钮调 onDelete(列表位置, 含 header), 点别处则收回并调 onBack
 */
public class DelSlideListView extends RTPullListView {

	/**
	 * Also gates sliding: with no listener set, startSlide never starts a slide.
	 */
	private OnDeleteListioner deleteListioner;
	private int touchSlop;
	private int minFlingVelocity;
	private VelocityTracker velocityTracker;

	/**
	 * Down point, adapter position and row view under the finger are recorded at every
	 * ACTION_DOWN. downRow is null when the touch is outside any row.
	 */
	private float downX, downY;
	private int downPosition = INVALID_POSITION;
	private View downRow;
	private boolean sliding;
	/**
	 * Set once the gesture is judged vertical or the row can't be deleted, so later moves in the
	 * same gesture never start a slide.
	 */
	private boolean noSlide;
	/**
	 * Width of the row's delete_action, measured when a slide starts. The row's scrollX is clamped
	 * to 0..slideWidth.
	 */
	private int slideWidth;
	// 本次触摸只用来收回(或删除)已打开的一行
	private boolean closing;

	/**
	 * The row left scrolled open and its list position. closeRow resets both together.
	 */
	private View openRow;
	private int openPosition = INVALID_POSITION;

	public DelSlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
	}

	public void setDeleteListioner(OnDeleteListioner deleteListioner) {
		this.deleteListioner = deleteListioner;
	}

	/**
	 * 收回打开的一行
	 */
	public void deleteItem() {
		closeRow(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		closeRow(false);
		super.setAdapter(adapter);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Runs before interception and child dispatch, so the down state is recorded even for
		// gestures a child consumes.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			} else {
				velocityTracker.clear();
			}
			downX = ev.getX();
			downY = ev.getY();
			sliding = false;
			noSlide = false;
			// Fixed at the down for the whole gesture. onInterceptTouchEvent then takes every
			// event of it away from the children.
			closing = openRow != null;
			downPosition = pointToPosition((int) downX, (int) downY);
			// pointToPosition gives an adapter position while getChildAt takes a child index,
			// hence the subtraction of the first visible position.
			downRow = downPosition == INVALID_POSITION ? null : getChildAt(downPosition - getFirstVisiblePosition());
		}
		if (velocityTracker != null)
			velocityTracker.addMovement(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes the gesture from the rows, so a tap on a child view while a row is open only
		// closes or deletes.
		if (closing)
			return true;
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSlide(ev))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (closing) {
			if (action == MotionEvent.ACTION_UP && inDeleteAction(ev)) {
				// Saved first because closeRow resets openPosition.
				int position = openPosition;
				closeRow(false);
				if (deleteListioner != null)
					deleteListioner.onDelete(position);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				closeRow(true);
			}
			return true;
		}
		// Only the move that starts the slide sends the cancel; later moves already see sliding as
		// true.
		if (action == MotionEvent.ACTION_MOVE && !sliding && startSlide(ev)) {
			// 交给侧滑, 取消列表自己的按下/滚动/下拉
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			// The cancel also reaches RTPullListView.onTouchEvent, which ends its pull state and
			// clears isRecored.
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (sliding) {
			if (action == MotionEvent.ACTION_MOVE) {
				// A leftward drag gives a positive dx. For example, with a down at x=300, now at
				// x=150 and slideWidth 120, dx=150 is clamped to 120. Dragging right gives a
				// negative dx, which is clamped to 0.
				int dx = (int) (downX - ev.getX());
				downRow.scrollTo(Math.max(0, Math.min(slideWidth, dx)), 0);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				sliding = false;
				// Pixels per second; a negative vx is a leftward fling.
				velocityTracker.computeCurrentVelocity(1000);
				float vx = velocityTracker.getXVelocity();
				// A left fling opens and a right fling shuts. Otherwise the row opens when more
				// than half is shown: with slideWidth 120, a scrollX of 70 opens and 50 shuts. A
				// cancel always shuts.
				boolean open = vx < -minFlingVelocity
						|| (vx <= minFlingVelocity && downRow.getScrollX() > slideWidth / 2);
				if (open && action == MotionEvent.ACTION_UP) {
					downRow.scrollTo(slideWidth, 0);
					openRow = downRow;
					openPosition = downPosition;
				} else {
					downRow.scrollTo(0, 0);
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 横向向左移动超过 touchSlop 且该行可删时开始侧滑
	 */
	private boolean startSlide(MotionEvent ev) {
		if (sliding)
			return true;
		if (noSlide || downRow == null || deleteListioner == null)
			return false;
		float dx = downX - ev.getX();
		float dy = Math.abs(ev.getY() - downY);
		// Whichever axis first passes touchSlop decides: vertical turns the gesture into a scroll
		// for good. Moves within the slop, or to the right, decide nothing yet.
		if (dy > touchSlop && dy >= Math.abs(dx)) {
			noSlide = true;
		} else if (dx > touchSlop && dx > dy) {
			View delete = downRow.findViewById(com.beldavik.wuliu.R.id.delete_action);
			if (delete != null && delete.getWidth() > 0 && deleteListioner.isCandelete(downPosition)) {
				slideWidth = delete.getWidth();
				sliding = true;
				// Keeps enclosing views from taking the rest of the gesture once the slide has
				// started.
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
			} else {
				noSlide = true;
			}
		}
		return sliding;
	}

	private boolean inDeleteAction(MotionEvent ev) {
		// The open row may have been detached from the list since it opened; then no touch counts
		// as a hit.
		if (openRow == null || openRow.getParent() != this)
			return false;
		View delete = openRow.findViewById(com.beldavik.wuliu.R.id.delete_action);
		if (delete == null)
			return false;
		Rect rect = new Rect(0, 0, delete.getWidth(), delete.getHeight());
		// Maps the button's bounds into the list's coordinates, which is where the event's x and y
		// are measured.
		offsetDescendantRectToMyCoords(delete, rect);
		return rect.contains((int) ev.getX(), (int) ev.getY());
	}

	private void closeRow(boolean back) {
		if (openRow == null)
			return;
		openRow.scrollTo(0, 0);
		openRow = null;
		openPosition = INVALID_POSITION;
		// onBack fires only for a close by touch, not for deleteItem, setAdapter or the close made
		// just before onDelete.
		if (back && deleteListioner != null)
			deleteListioner.onBack();
	}
}
