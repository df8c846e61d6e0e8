/*
 * Settings for one large task: ids, APK link, package and name, several int switches, and the
 * string list fileUniqueVal.
 */
package com.fc.seltetia.model;

import java.util.List;

public class tagLargeTaskDetaileInfo
{
    public String appId;
    public String apkUrl;
    public int Disabled;
    public String appPackage; //包名
    public String appName; //软件名称
    public int downType; //下载方式
    public int showRefresh; //显示刷新
    public int RefreshTime; //刷新时间
    public int fileUniqueOpen; //是否唯一性文件任务
    public List<String> fileUniqueVal;
}
