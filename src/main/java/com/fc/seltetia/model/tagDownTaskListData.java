/*
 * Holds one page of task rows, plus paging counters, the current task, a tip block, a Tui list and
 * a reset.
 */
package com.fc.seltetia.model;

import java.util.ArrayList;
import java.util.List;

public class tagDownTaskListData {
    public int curPage;
    public int maxPage;
    public ArrayList<tagDownTaskListItem> appList;
    public tagDoingTask doingTask;
    public tagOpenUsageTask AccessPowerTip;
    public List<tagRecommendTaskItem> Tui;
    
    /**
     * Zeroes both page counters and empties appList in place; a null list stays null, and the
     * other fields keep their values.
     */
    public void ClearData() {
    	maxPage = 0;
    	curPage = 0;
    	if (appList != null) {
    		appList.clear();
    	}
    }
}
