/*
 * Groups task rows with the current task, a tip block, a Tui list and two nested preview records.
 */
package com.fc.seltetia.model;

import java.util.ArrayList;
import java.util.List;

public class tagHighTaskListData
{
    public ArrayList<tagHighTaskListItem> appList;
    public tagDoingTask doingTask;
    public tagOpenUsageTask AccessPowerTip;
    public List<tagRecommendTaskItem> Tui;
    public tagVerifyInfo GePreview;
    public tagJTInfo JtPreview;

    /**
     * Empties appList in place; unlike the other list classes there are no page counters to reset,
     * and the preview objects are kept.
     */
    public void ClearData()
    {
        if (appList != null)
        {
            appList.clear();
        }
    }

    public static class tagVerifyInfo
    {
        public int GeNum;
        public boolean IsShow; //是否需要显示【验证】面板
    }

    /**
     * Two counts and an IsOpen switch, stored as an int rather than a boolean.
     */
    public static class tagJTInfo
    {
        public int AllNum;
        public int CanDoNum;
        public int IsOpen; //是否开启积天奖励
    }
}
