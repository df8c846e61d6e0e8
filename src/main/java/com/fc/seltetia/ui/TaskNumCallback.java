/*
 * Stores the task_num reply requested by TaskListActivity.fetchTaskNum. Parsed tips replace the
 * activity's taskTips and are cached as JSON under "taskTips", so refreshTaskTips can reuse them
 * for the rest of the day. The badges are then recomputed through updateRedTips. A reply that
 * fails to parse leaves the previous tips and badges unchanged.
 */
package com.fc.seltetia.ui;

import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.model.tagTaskListTips;
import com.fc.seltetia.utils.JsonParser;
import com.fc.seltetia.utils.PrefsHelper;
import com.google.gson.Gson;

import org.json.JSONObject;

class TaskNumCallback extends ZKBaseActivity.ApiCallback {
    final TaskListActivity taskList;
    TaskNumCallback(TaskListActivity taskList) {
        taskList.super();
        this.taskList = taskList;
    }

    @Override
    public void onSuccess(Object obj) {
        tagTaskListTips taskTips = JsonParser.fromJson((JSONObject) obj, tagTaskListTips.class);
        if (taskTips != null) {
            taskList.taskTips = taskTips;
            PrefsHelper.getInstance().putString("taskTips", new Gson().toJson(taskList.taskTips));
            taskList.updateRedTips();
        }
    }
}
