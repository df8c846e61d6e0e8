/*
 * Detail record for one task; Gold and DoneScore are strings, so any arithmetic on them needs
 * parsing first.
 */
package com.fc.seltetia.model;

public class tagDownTaskDetailInfo {
	public String IDTask;
	public String CredentialID;
	public String Logo;
	public String AppName;
	public String DoneScore;
	public String Gold;
	public String UrlDownload;
	public int RequestTime;
	public String extraTaskTip;   //每一个都追加的提示语
	public String stepTips;//任务做法
	public String Content;
}
