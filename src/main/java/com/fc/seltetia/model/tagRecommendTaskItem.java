/*
 * Recommendation entry with the older Des and Amount text beside DesNew and AmountNew, plus
 * download settings and int switches.
 */
package com.fc.seltetia.model;

import java.util.List;

public class tagRecommendTaskItem {
	public String IDTask;
	public String Logo;
	public String AppName;
	public String Des;               //旧版任务描述
	public String Amount;
	public String Url;
	public boolean isFirst; //自定义变量，表示是否是第一个
	public String DesNew;/*----new----*/
	public String AmountNew;
	public String ApkUrl;
	public String AppPackage;

	public int DownType; //下载方式
	public int Disabled; //删除任务
	public int FileUniqueOpen; //是否唯一性文件任务
	public List<String> FileUniqueVal;

}
