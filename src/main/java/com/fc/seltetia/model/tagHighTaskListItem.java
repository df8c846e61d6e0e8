/*
 * Task row with the same base fields as tagDownTaskListItem, plus market icon and type, JTNum,
 * JTType, a description and an int NeedVerify.
 */
package com.fc.seltetia.model;

public class tagHighTaskListItem
{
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
    public String MarketIcon;
    public int AppMarketType;
    public int JTNum;
    public int JTType;

    public String Desc;

    public int NeedVerify;
}
