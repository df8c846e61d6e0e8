/*
 * Detail of one picture task: ids, texts, a time limit, demo pictures and a list of model-version
 * limits.
 */
package com.fc.seltetia.model;

import java.util.List;

public class tagPicTaskDetaileInfo
{
    public String IDTask;
    public String IDJT;
    public String Logo;
    public String AppName;
    public String Gold;
    public String CredentialID;
    public String UrlDownload;
    public String NoticeMsg;    //通知
    public String Title;
    public int TimeLimit;
    public String JTUrl_Allow;
    public String JTUrl_AD;
    public String SubmitTip;
    public String HelpUrl;
    public String Content;

    public List<TagModelVersion> limitList;
    public List<tagPic> DemoPicList;
    public List<String> ScreenshotsDir;
    public tagPic DemoPic;

    /**
     * A pair of model and version strings; tagHighTaskDetaileInfo uses this type for its own limit
     * list too.
     */
    public static class TagModelVersion
    {
        public String model;
        public String version;
    }
}
