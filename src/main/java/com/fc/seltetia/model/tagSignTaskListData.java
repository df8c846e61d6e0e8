/*
 * A page of rows grouped by date, where each sub-list item has an int date and its own row list.
 */
package com.fc.seltetia.model;

import java.util.List;

public class tagSignTaskListData
{
	public int curPage;
	public int maxPage;
	public List<tagSignSubListItem> appList;
	public tagDoingTask doingTask;
	public tagOpenUsageTask AccessPowerTip;
	public int serverTime;

	/**
	 * Zeroes paging and clears appList in place; serverTime, doingTask and AccessPowerTip keep
	 * their values.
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

	public static class tagSignSubListItem
	{
		public int date;
		public List<tagSignTaskListItem> appSubList;
	}

	public static class tagSignTaskListItem
	{
		public String IDTask;
		public String CredentialID;
		public String SignFee;
		public String Logo;
		public String AppName;
		public int State;
		public boolean isFirst; //自定义变量，表示是否是第一个
		public String UrlDownload;
	}
}
