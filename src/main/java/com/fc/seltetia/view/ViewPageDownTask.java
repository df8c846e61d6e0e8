/*
 * Shows the paged list of download tasks by pairing a ListView with a TaskListAdapter and a bottom
 * loading footer. Scrolling to the end asks the owning activity for the next page, and the
 * activity hands the results back through onTaskListLoaded, which either replaces or appends the
 * adapter contents. A keyword filter sets a flag, so the next requestLoad fetches page 1 and, once
 * it arrives, may start the first task automatically. Pause, resume, refresh and page changes are
 * passed on to the adapter.
 */
package com.fc.seltetia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fc.seltetia.R;
import com.fc.seltetia.adapter.TaskListAdapter;
import com.fc.seltetia.model.tagDownPicTaskData;
import com.fc.seltetia.model.tagDownTaskListData;
import com.fc.seltetia.model.tagDownTaskListItem;
import com.fc.seltetia.ui.TaskListActivity;

public class ViewPageDownTask extends RelativeLayout {
	private ListView listView;
	private ListViewBottomLoadingUI loadingUI;
	private TaskListAdapter adapter;
	private TaskListActivity activity;
	/**
	 * True while a load is running or before the first page arrives, which blocks scroll-triggered
	 * loads; onTaskListLoaded and cancelLoading clear it.
	 */
	private boolean readyToLoad = true;
	/**
	 * Set by filterByKeyword and consumed by requestLoad, so each filter allows one page-1 reload.
	 */
	private boolean loadRequested;
	/**
	 * Set when requestLoad fetches page 1; onTaskListLoaded consumes it to decide on auto-starting
	 * a task.
	 */
	private boolean loadPending;
	private ScrollListener scrollListener;
	

	final class ScrollListener implements android.widget.AbsListView.OnScrollListener {

		@Override
		public final void onScroll(AbsListView view, int i, int j, int maxListViewCount) {
			if (!readyToLoad && adapter != null && adapter.getCount() != 0) {
				// First visible position plus visible count minus one; for example, 40 + 11 - 1
				// gives 50, which matches an adapter holding 50 items.
				int maxVisibleViewCount = i + j - 1;
				if (maxVisibleViewCount == adapter.getCount() && adapter.getCurPage() < adapter.getMaxPage()) {
					int pageCount = adapter.getCurPage() + 1;
					// When curPage is 0, pageCount is 1 and nothing loads here, so page 1 comes
					// only through requestLoad.
					if (pageCount > 1) {
						loadingUI.showLoading();
						// Set before the request so that further onScroll callbacks cannot send
						// duplicate requests for the same page.
						readyToLoad = true;
						activity.loadTaskList(pageCount, false);
					}
				}
			}
		}

		@Override
		public final void onScrollStateChanged(AbsListView absListView, int i) {
			// Zero is the idle scroll state, so visible rows are refreshed only after scrolling
			// stops.
			if (i == 0) {
				updateFooter();
			}
		}
	}
	/**
	 * Leaves the list, adapter and activity unset, so the adapter-guarded methods do nothing on a
	 * view built this way.
	 */
	public ViewPageDownTask(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public ViewPageDownTask(TaskListActivity _activity) {
		super(_activity);
		activity = _activity;
		LayoutInflater.from(activity).inflate(R.layout.tasklist_downpage, this);
		listView = (ListView) findViewById(R.id.downlist);
		loadingUI = new ListViewBottomLoadingUI(listView);
		adapter = new TaskListAdapter(activity);
		listView.setAdapter(adapter);
		scrollListener = new ScrollListener();
		listView.setOnScrollListener(scrollListener);
	}
	
	
	public final void refresh() {
		if(adapter != null) {
			adapter.clear();
		}
	}
	
	public final void pause() {
		if(adapter != null) {
			adapter.pause();
		}
	}
	
	public final void showPage(int page) {
		if(adapter != null) {
			adapter.showPage(page);
		}
	}
	
	public final void resume() {
		if(adapter != null) {
			adapter.resume();
		}
	}
	
	public final void requestLoad() {
		if (loadRequested) {
			loadPending = true;
			loadRequested = false;
			// The true flag marks this as the filter-driven reload of the first page.
			activity.loadTaskList(1, true);
		}
	}
	
	
	public void setPicTaskData(tagDownPicTaskData data) {
		if(adapter != null && listView != null) {
			adapter.setPicTaskData(data);
		}
	}
	
	public final void onTaskListLoaded(tagDownTaskListData tagDownTaskListData) {
		// Cleared even when the data is null, so scroll loading is allowed again after any
		// response.
		readyToLoad = false; 
		loadingUI.hideLoading();
		
		if(adapter != null && listView != null && tagDownTaskListData != null) {
			// Page 1 replaces the current rows, while later pages are appended.
			if(tagDownTaskListData.curPage == 1) {
				adapter.clear();
			}
			adapter.setMaxPage(tagDownTaskListData.maxPage);
			adapter.setCurPage(tagDownTaskListData.curPage);
			adapter.addItems(tagDownTaskListData.appList);
			updateFooter();
		}
		
		if(adapter != null && loadPending) {
			loadPending = false;
			// Auto-start applies only to a filter-driven load while the activity shows page index
			// 0, and only to the first item when its State is 0 and its Quota is nonzero.
			if(activity.getCurrentPageIndex() == 0 && tagDownTaskListData != null && tagDownTaskListData.appList != null && tagDownTaskListData.appList.size() > 0) {
				tagDownTaskListItem taskItem = tagDownTaskListData.appList.get(0);
				if(taskItem.State == 0 && taskItem.Quota != 0) {
					adapter.autoStartTask(this, taskItem);
				}
			}
		}
	}
	
	public final void filterByKeyword(String s)
	{
		loadRequested = true;
		if(adapter != null) {
			adapter.filterByKeyword(s);
		}
	}
	
	public final void cancelLoading() {
		// Clearing both flags stops a pending auto-start and allows scroll loading again.
		loadPending = false;
		readyToLoad = false;
		loadingUI.hideLoading();
	}
	
	private void updateFooter() {
		if(listView != null) {
			ListViewHelper.refreshVisibleItems(listView);
		}
	}

	
}
