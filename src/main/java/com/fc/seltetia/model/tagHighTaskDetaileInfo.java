/*
 * Describes one task's detail: id and price text, timing ints, instruction strings, demo pictures,
 * and nested market and extra-field records. Nothing here reads, checks or defaults these fields,
 * so any string may be null.
 */
package com.fc.seltetia.model;

import java.util.List;

public class tagHighTaskDetaileInfo
{
    public String IDTask;
    public String IDJT;
    public String Logo;
    public String AppName;
    public String Gold;     //单价
    public String CredentialID;
    public String DoneScore;
    public String UrlDownload;
    public String NoticeMsg;    //通知
    public String Title;
    public int JTNum;
    public int OpenTime;
    public int TimeLimit;
    public String Toast;
    public String GoodContent;
    public String JTUrl_Allow;
    public String JTUrl_AD;
    public String SubmitTip;
    public String SearchKey;
    public String HelpUrl;
    public String Content;
    public String extraTaskTip;  //每一个都追加的提示语
    public tagPic DemoPic;

    /**
     * The element type is declared inside tagPicTaskDetaileInfo, so edits to that nested class
     * change this list as well.
     */
    public List<tagPicTaskDetaileInfo.TagModelVersion> limitList;

    public TagPlatformInfo MarketInfo;
    public List<String> ScreenshotsDir;
    public List<tagPic> DemoPicList;
    public List<TagExtraInfor> OtherInfo;
    public String Tips;//做法

    /**
     * One platform's package name, display name, download link, icon and an int JumpDetail switch.
     */
    public static class TagPlatformInfo
    {
        public String PackageName;
        public String Name;
        public String DownloadUrl;
        public String Icon;
        public int JumpDetail;
    }

    /**
     * One extra entry with a name, an int character limit, and tip, rule and Alter text; nothing
     * here enforces the limit.
     */
    public static class TagExtraInfor
    {
        public String Name;
        public int CharLimit;
        public String Tips;
        public String Rule;
        public String Alter;
    }
}
