/*
 * Detail of one task, carrying a SignDetail list of per-day entries.
 */
package com.fc.seltetia.model;

import java.util.List;

public class tagSignTaskDetailInfo {
	public String IDTask;
	public String CredentialID;
	public String Logo;
	public String AppName;
	public String DoneScore;
	public String Gold;
	public String UrlDownload;
	public String finishStep;
	public int RequestTime;

	public List<tagSignItem> SignDetail;

	/**
	 * One entry: int SignDay and State, with the fee kept as text.
	 */
	public static class tagSignItem
	{
		public int SignDay;
		public String SignFee;
		public int State;
	}
}
