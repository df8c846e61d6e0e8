/*
 * Handles the shendu/list reply requested by TaskListActivity.loadSignTasks. A reply that parses
 * also sets the activity's serverTime, then updates doingTask and the usage-access prompt, marks
 * page 2 loaded and hands the data to signTaskPage.onDataLoaded. Parse failures and errors follow
 * the same refresh split as the high-task callback.
 */
package com.fc.seltetia.ui;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.model.tagSignTaskListData;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.JsonParser;
import com.brasarel.request.HttpRequest;
import com.brasarel.util.Toaster;

import org.json.JSONObject;
import android.widget.Toast;

class SignTaskListCallback extends ZKBaseActivity.ApiCallback {
    final TaskListActivity taskList;
    final boolean refresh;
    SignTaskListCallback(TaskListActivity taskList, boolean refresh) {
        taskList.super();
        this.taskList = taskList;
        this.refresh = refresh;
    }

    @Override
    public void onError(int retCode, String retDesc, HttpRequest request) {
        super.onError(retCode, retDesc, request);
        // A refresh request showed the "shendu/list" loading bar, so it is hidden here and retCode
        // 51 offers a retry; a paging request only resets the page state.
        if (refresh) {
            taskList.hideLoadingBar("shendu/list");
            if (retCode == 51) {
                AppUtils.showNetRetryDialog("shendu/list", 3, taskList, request);
            }
        } else {
            taskList.signTaskPage.resetState();
        }
    }

    @Override
    public void onSuccess(Object obj) {
        taskList.hideLoadingBar("shendu/list");
        tagSignTaskListData listdata = JsonParser.fromJson((JSONObject) obj, tagSignTaskListData.class);
        if (listdata != null) {
            // serverTime is set only here and is read back through TaskListActivity.getServerTime.
            taskList.serverTime = listdata.serverTime;
            taskList.doingTask = listdata.doingTask;
            taskList.updateOpenUsage(listdata.AccessPowerTip);
            taskList.markPageLoaded(2);
            taskList.signTaskPage.onDataLoaded(listdata);
        } else {
            Toaster.getInstance().showRes(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
            if (!refresh) {
                taskList.signTaskPage.resetState();
            }
        }
    }
}
