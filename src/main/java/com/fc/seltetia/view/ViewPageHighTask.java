/*
 * Task list page that shows TaskListActivity's tasks in a ListView with a loading footer.
 * refreshData releases the adapter and, when asked, clears the list and requests page 1 from the
 * activity. setListdata turns a result into list items and appends them. When refreshData set
 * loadPending, that call also tries to take the first app task, or shows the usage permission
 * dialog if that task needs access.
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
import com.fc.seltetia.model.tagHighTaskListData;
import com.fc.seltetia.model.tagHighTaskListItem;
import com.fc.seltetia.model.tagNewPlayTaskListItem;
import com.fc.seltetia.ui.TaskListActivity;
import com.lingku.apploadlib.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ViewPageHighTask extends RelativeLayout {
    private TaskListAdapter adapter;
    private ListView listView;
    private ListViewBottomLoadingUI loadingUI;
    /**
     * Set by refreshData and cleared by the next setListdata or by resetState, so the automatic
     * take happens at most once per refresh.
     */
    private boolean loadPending;
    private TaskListActivity activity;

    /**
     * Builds no child views; only the TaskListActivity constructor inflates the page content.
     */
    public ViewPageHighTask(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPageHighTask(TaskListActivity act) {
        super(act);
        activity = act;
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tasklist_highpage, this);

        initViews();
    }

    private void initViews() {
        listView = (ListView) this.findViewById(R.id.downlist);
        // The footer is added before setAdapter, since ListView on older platform versions accepts
        // footers only before an adapter is set.
        loadingUI = new ListViewBottomLoadingUI(listView);
        adapter = new TaskListAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new ScrollListener());
    }

    public void clearList() {
        if (null != adapter) {
            adapter.clearItems();
        }
    }

    public void refreshItem(String appId) {
        if (null != adapter) {
            adapter.resetTaskState(appId);
        }
    }

    public void retryPendingTask() {
        if (null != adapter) {
            adapter.retryPendingTask();
        }
    }

    public void refreshData(boolean needLoadHighTask, boolean loadPending) {
        if (null != adapter) {
            // Released on every call, even when needLoadHighTask is false and nothing is reloaded.
            adapter.release();
        }
        if (needLoadHighTask) {
            this.loadPending = loadPending;
            clearList();
            activity.loadHighTasks(1, true);
        }
    }

    public void setListdata(tagHighTaskListData listData) {
        // The footer is hidden first, even when listData is null.
        hideLoadingUI();
        if (listData != null) {
            List<tagNewPlayTaskListItem> items = new ArrayList<tagNewPlayTaskListItem>();

            // The header item always comes first and carries the JtPreview and GePreview data.
            tagNewPlayTaskListItem headerItem = new tagNewPlayTaskListItem();
            headerItem.type = tagNewPlayTaskListItem.TYPE_OTHER;
            headerItem.jtInfo = listData.JtPreview;
            headerItem.verifyInfo = listData.GePreview;
            items.add(headerItem);

            if (listData.appList != null && listData.appList.size() > 0) {
                int len = listData.appList.size();
                for (int i = 0; i < len; i++) {
                    tagNewPlayTaskListItem newPlayTaskListItem = new tagNewPlayTaskListItem();
                    newPlayTaskListItem.type = tagNewPlayTaskListItem.TYPE_APP_TASK;
                    newPlayTaskListItem.highTaskListItem = listData.appList.get(i);
                    items.add(newPlayTaskListItem);
                }
            } else {
                // A single TYPE_EMPTY item stands in for the app tasks. With 0 apps and 2
                // recommendations the items are header, empty and two recommendations: four in
                // all.
                tagNewPlayTaskListItem newPlayTaskListItem = new tagNewPlayTaskListItem();
                newPlayTaskListItem.type = tagNewPlayTaskListItem.TYPE_EMPTY;
                items.add(newPlayTaskListItem);
            }

            if(listData.Tui != null && listData.Tui.size() > 0) {
                int len = listData.Tui.size();
                for (int i = 0; i < len; i++) {
                    tagNewPlayTaskListItem newPlayTaskListItem = new tagNewPlayTaskListItem();
                    newPlayTaskListItem.type = tagNewPlayTaskListItem.TYPE_RECOMMEND_TASK;
                    newPlayTaskListItem.recommendTaskItemData = listData.Tui.get(i);
                    // Only the first recommendation is flagged isFirst; the flag is set on the
                    // object held in listData.Tui.
                    if(i == 0) {
                        newPlayTaskListItem.recommendTaskItemData.isFirst = true;
                    }
                    items.add(newPlayTaskListItem);
                }
            }
            // addItems appends, which is why refreshData clears the list before loading.
            adapter.addItems(items);

            if (items.size() > 0) {
                refreshAdapterView();
            }
        }

        // Past this point the pending flag is consumed, even if listData turns out to have no app
        // tasks.
        if (null == adapter || !loadPending)
            return;

        loadPending = false;

        if (adapter.getCount() > 0 &&
                listData != null && listData.appList != null && listData.appList.size() > 0) {
            tagHighTaskListItem firstTask = listData.appList.get(0);
            // The first task is handled only when State is 0 and Quota is nonzero. If its JTType
            // needs usage access, the permission dialog is shown instead of grabbing the task.
            if (firstTask.State == 0 && firstTask.Quota != 0) {
                if (activity.needsUsageAccess(firstTask.JTType))
                    activity.showUsagePermissionDialog();
                else
                    adapter.grabTask(firstTask);
            }
        }
    }

    public void removeDownloadedTask(String appId) {
        if (null != adapter) {
            LogUtil.log("tag", "down task finish delete appid==" + appId);
            adapter.removeTask(appId);
        }
    }

    public void resetState() {
        loadPending = false;
        hideLoadingUI();
    }

    /**
     * 隐藏底部加载loading
     */
    private void hideLoadingUI() {
        loadingUI.hideLoading();
    }

    private void refreshAdapterView() {
        if (this.listView != null) {
            Refreshable.refreshChildren(this.listView);
        }
    }

    class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Children are refreshed only when scrolling stops, not on every scroll frame.
            if (scrollState == SCROLL_STATE_IDLE) {
                refreshAdapterView();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }
}
