/*
 * A paged list of apps, each holding its own JTList of sub-items, with a reset method.
 */
package com.fc.seltetia.model;

import java.util.List;

public class tagPicTaskListData
{
    public int curPage;
    public int maxPage;
    public List<tagPicTaskListAppItem> appList;

    /**
     * Zeroes both page counters and clears appList in place; the inner JTList lists go with their
     * parents and are not cleared one by one.
     */
    public void ClearData()
    {
        maxPage = 0;
        curPage = 0;
        if (appList != null)
        {
            appList.clear();
        }
    }

    public static class tagPicTaskListAppItem
    {
        public String IDTask;
        public String AppName;
        public String Logo;
        public List<tagPicTaskListPicItem> JTList;
    }

    /**
     * Sub-item with an id, a title, an amount as text, and int Status and JTType.
     */
    public static class tagPicTaskListPicItem
    {
        public String IDJT;
        public String Title;
        public String Gold;
        public int Status;
        public int JTType;
    }
}
