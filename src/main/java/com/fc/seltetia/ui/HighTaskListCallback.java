/*
 * Handles the apptask/index reply requested by TaskListActivity.loadHighTasks. A reply that parses
 * sets the activity's doingTask and usage-access prompt, marks page 0 loaded (restarting its age
 * for refreshTab) and passes the data to highTaskPage. A reply that cannot be parsed shows a
 * toast.
 */
package com.fc.seltetia.ui;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.model.tagHighTaskListData;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.JsonParser;
import com.brasarel.request.HttpRequest;
import com.brasarel.util.Toaster;

import org.json.JSONObject;
import android.widget.Toast;

class HighTaskListCallback extends ZKBaseActivity.ApiCallback {
    final TaskListActivity taskList;
    final boolean refresh;

    HighTaskListCallback(TaskListActivity taskList, boolean refresh) {
        taskList.super();
        this.taskList = taskList;
        this.refresh = refresh;
    }

    @Override
    public void onSuccess(Object obj) {
        taskList.hideLoadingBar("apptask/index");
        tagHighTaskListData listdata = JsonParser.fromJson((JSONObject) obj, tagHighTaskListData.class);
        if (listdata != null) {
            taskList.doingTask = listdata.doingTask;
            taskList.updateOpenUsage(listdata.AccessPowerTip);
            taskList.markPageLoaded(0);
            taskList.highTaskPage.setListdata(listdata);
        } else {
            Toaster.getInstance().showRes(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
            // Only a request that is not a refresh resets the page state here; a refresh leaves
            // the already cleared list as it is.
            if (!refresh) {
                taskList.highTaskPage.resetState();
            }
        }
    }

    @Override
    public void onError(int retCode, String retDesc, HttpRequest request) {
        super.onError(retCode, retDesc, request);
        // Only refresh requests showed the loading bar, so only they hide it and offer a retry for
        // retCode 51; later-page requests reset the page's loading state instead.
        if (refresh) {
            taskList.hideLoadingBar("apptask/index");
            if (retCode == 51) {
                AppUtils.showNetRetryDialog("apptask/index", 3, taskList, request);
            }
        } else {
            taskList.highTaskPage.resetState();
        }
    }


}
