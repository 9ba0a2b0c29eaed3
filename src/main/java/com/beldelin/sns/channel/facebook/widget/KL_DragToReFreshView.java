package com.beldelin.sns.channel.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * 上拉加载更多的列表：只用底部拖动
 */
public class KL_DragToReFreshView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * How far, in dp, a finger must drag up to ask for more.
	 */
	private static final int DRAG_DISTANCE = 40;

	private OnRefreshListener onBottomDragRefreshListener;
	private final ProgressBar footView;
	private boolean refreshOpen = true;
	private boolean taskRunning;
	private float downY;

	public KL_DragToReFreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footView = new ProgressBar(context);
		footView.setVisibility(View.INVISIBLE);
		// A list item that is GONE keeps its height; a frame around it does not.
		FrameLayout foot = new FrameLayout(context);
		foot.addView(footView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		addFooterView(foot, null, false);
	}

	public void setOnBottomDragRefreshListener(OnRefreshListener listener) {
		onBottomDragRefreshListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only the down and up positions count; moves between them are ignored.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP
				&& downY - ev.getY() > DRAG_DISTANCE * getResources().getDisplayMetrics().density
				&& refreshOpen && !taskRunning && onBottomDragRefreshListener != null
				&& getLastVisiblePosition() == getCount() - 1) {
			// Blocks further loads until taskFinished; the listener's owner must call it on
			// success and on failure alike.
			taskRunning = true;
			footView.setVisibility(View.VISIBLE);
			onBottomDragRefreshListener.onRefresh();
		}
		// The event always reaches the list, so scrolling still works.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 本次加载结束，可再次上拉
	 */
	public void taskFinished() {
		taskRunning = false;
		footView.setVisibility(View.INVISIBLE);
	}

	public void closeRefresh() {
		refreshOpen = false;
	}

	public void openRefresh() {
		refreshOpen = true;
	}

	/**
	 * Only bottom dragging is used, so the foot view is the only one there.
	 */
	public void hideHeadAndFootView() {
		footView.setVisibility(View.GONE);
	}

	public void showHeadAndFootView() {
		// Restores the spinner if a load is still running.
		footView.setVisibility(taskRunning ? View.VISIBLE : View.INVISIBLE);
	}
}
