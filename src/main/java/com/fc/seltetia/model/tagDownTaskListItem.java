/*
 * Row record for one task list entry; int flags default to zero and strings to null until set.
 */
package com.fc.seltetia.model;

public class tagDownTaskListItem {
    public String IDTask;
    public String CredentialID;
    public String ADFee;
    public String Logo;
    public String AppName;
    public int State;
    public int CanSign;
    public int LastMore;
    public int Quota;
    public int CanJT;
    public boolean isFirst;        //自定义变量，表示是否是第一个
    public String UrlDownload;
}
