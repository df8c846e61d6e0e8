/*
 * Shows a paged list of sign tasks, fetching each page through the owning TaskListActivity and
 * receiving it back in onDataLoaded. Scrolling to the end requests the next page, and the loading
 * flag blocks repeat requests until data arrives. Each delivered page rearms a Timer whose task
 * posts message 1 to the handler. The handler then clears the list and refetches page 1. A refresh
 * started through requestFirstPage makes the next delivered data call robTask on the first entry
 * when that entry falls on the server's current day.
 */
package com.fc.seltetia.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fc.seltetia.R;
import com.fc.seltetia.adapter.TomorrowSignAdapter;
import com.fc.seltetia.model.tagSignTaskListData;
import com.fc.seltetia.ui.TaskListActivity;
import com.fc.seltetia.utils.TimeUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ViewPageSignTask extends RelativeLayout implements Handler.Callback {
	private PageScrollListener scrollListener;
	private TomorrowSignAdapter adapter;
	/**
	 * Starts true so no scroll-triggered paging happens before the first page arrives;
	 * onDataLoaded and resetState clear it.
	 */
	private boolean loading = true;
	private TaskListActivity activity;
	private ListView listView;
	private ListViewBottomLoadingUI loadingUI;
	/**
	 * Set by requestFirstPage and consumed once by the next onDataLoaded.
	 */
	private boolean fromRefresh;
	private LinearLayout noDataLayout;
	private Handler handler;
	private Timer timer;

	public ViewPageSignTask(Context context, AttributeSet attrs) {
		// Inflates nothing and sets no fields; only the activity constructor builds the page.
		super(context, attrs);
	}

	public ViewPageSignTask(TaskListActivity activity) {
		super(activity);
		this.activity = activity;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tasklist_signpage, this);
		initViews();
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.extralist);
		loadingUI = new ListViewBottomLoadingUI(listView);
		adapter = new TomorrowSignAdapter(activity);
		listView.setAdapter(adapter);
		scrollListener = new PageScrollListener();
		listView.setOnScrollListener(scrollListener);
		// Bound to the looper of the thread running the constructor, so timer messages are handled
		// there rather than on the Timer thread.
		handler = new Handler(this);
		noDataLayout = (LinearLayout) findViewById(R.id.noDataLL);
	}

	public void clearList() {
		if (adapter != null) adapter.clearItems();
	}

	public void refreshItem(String taskId) {
		if (adapter != null) adapter.resetTaskState(taskId);
	}

	public void retryClickedTask() {
		if (adapter != null) adapter.retryClickedItem();
	}

	public void requestFirstPage(boolean needsReload, boolean fromRefresh) {
		if (needsReload) {
			this.fromRefresh = fromRefresh;
			clearList();
			activity.loadSignTasks(1, true);
		}
	}

	public void onDataLoaded(tagSignTaskListData data) {
		// These steps run even for null data, so a failed load still ends the loading state and
		// frees scroll paging.
		loading = false;
		hideLoadingFooter();
		if (adapter != null && listView != null && data != null) {
			// Page 1 replaces the list; later pages are appended after what is already shown.
			if (data.curPage == 1) {
				adapter.clearItems();
			}
			adapter.setMaxPage(data.maxPage);
			adapter.appendPage(data.appList, data.curPage);
			refreshAdapterView();
			scheduleTick();
			if (adapter.getCount() > 0) {
				if (noDataLayout.getVisibility() != GONE) noDataLayout.setVisibility(GONE);
			} else {
				setNoDataVisible();
			}
		}
		if (adapter != null && fromRefresh) {
			fromRefresh = false;
			if (adapter.getCount() > 0) {
				if (data != null) {
					// Both times are formatted to the day, so only the calendar dates are
					// compared.
					String serverTime = TimeUtil.formatTime(data.serverTime, "yyyy年MM月dd日");
					String minTime = TimeUtil.formatTime(data.appList.get(0).date, "yyyy年MM月dd日");
					if (serverTime.equals(minTime)) {
						adapter.robTask(this, data.appList.get(0).appSubList.get(0), true);
					}
				}
			}
		}
	}

	public void setNoDataVisible() {
		noDataLayout.setVisibility(VISIBLE);
	}

	public void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	// 定时到点后重新拉取第一页签到列表
	private void scheduleTick() {
		// Cancelling first keeps at most one pending reload, since every delivered page calls
		// this.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		long delay = TimeUtil.getMillisToNextDay(activity.getServerTime());
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread, so it only posts message 1 to the handler instead of
				// touching the adapter.
				handler.sendEmptyMessage(1);
			}
		}, delay);
	}

	public void resetState() {
		fromRefresh = false;
		loading = false;
		hideLoadingFooter();
	}

	private void hideLoadingFooter() {
		loadingUI.hideLoading();
	}

	private void showLoadingFooter() {
		loadingUI.showLoading();
	}

	private void refreshAdapterView() {
		if (listView != null) Refreshable.refreshChildren(listView);
	}

	class PageScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (loading) return;
			// Fires when the row one past the adapter's last position is visible: with 10 items,
			// first visible 5 and 6 visible rows, 5 + 6 - 1 = 10 matches.
			if (adapter != null && adapter.getCount() != 0 && firstVisibleItem + visibleItemCount - 1 == adapter.getCount()) {
				if (adapter.getPage() < adapter.getMaxPage()) {
					int newPage = adapter.getPage() + 1;
					// A current page of 0 gives newPage 1, which is never requested from here;
					// page 1 only comes from requestFirstPage or the timer.
					if (newPage > 1) {
						showLoadingFooter();
						loading = true;
						activity.loadSignTasks(newPage, false);
					}
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Rows are redrawn only once scrolling stops, not on every scroll frame.
			if (scrollState == SCROLL_STATE_IDLE) refreshAdapterView();
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			if (adapter != null) {
				adapter.clearItems();
				activity.loadSignTasks(1, true);
			}
		}
		// Returning false lets the Handler run its own handleMessage after this one.
		return false;
	}

}
