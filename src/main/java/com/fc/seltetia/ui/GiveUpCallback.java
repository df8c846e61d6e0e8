/*
 * Handles the server reply to a give-up request sent by TaskListActivity.giveUpTask. Success
 * clears MonitorAppMgr's tasks and the activity's doingTask, refreshes the task's row on the page
 * chosen by type, then retries on the page chosen by tab. Errors hide the "giveup" loading bar,
 * and retCode 51 also opens the network retry dialog.
 */
package com.fc.seltetia.ui;

import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.dotask.MonitorAppMgr;
import com.fc.seltetia.utils.AppUtils;
import com.brasarel.request.HttpRequest;

class GiveUpCallback extends ZKBaseActivity.ApiCallback {
    final TaskListActivity taskList;
    /**
     * Server-side task type: 2 refreshes the row on signTaskPage, anything else the row on
     * highTaskPage.
     */
    final int type;
    final String taskId;
    /**
     * Caller's tab: 2 calls signTaskPage.retryClickedTask, anything else
     * highTaskPage.retryPendingTask; it is independent of type.
     */
    final int tab;

    GiveUpCallback(TaskListActivity taskList, int type, String taskId, int tab) {
        taskList.super();
        this.taskList = taskList;
        this.type = type;
        this.taskId = taskId;
        this.tab = tab;
    }

    @Override
    public void onError(int retCode, String retDesc, HttpRequest request) {
        super.onError(retCode, retDesc, request);
        taskList.hideLoadingBar("giveup");
        if (retCode == 51) {
            AppUtils.showNetRetryDialog("giveup", 1, taskList, request);
        }
    }

    @Override
    public void onSuccess(Object obj) {
        taskList.hideLoadingBar("giveup");
        MonitorAppMgr.getInstance().clearAllTasks();
        taskList.doingTask = null;
        if (type == 2) {
            if (taskList.signTaskPage != null) {
                taskList.signTaskPage.refreshItem(taskId);
            }
        } else {
            if (taskList.highTaskPage != null) {
                taskList.highTaskPage.refreshItem(taskId);
            }
        }
        if (tab == 2) {
            if (taskList.signTaskPage != null) {
                taskList.signTaskPage.retryClickedTask();
            }
        } else {
            if (taskList.highTaskPage != null) {
                taskList.highTaskPage.retryPendingTask();
            }
        }
    }


}
