package com.fc.seltetia.dotask;

/**
 * One monitored "use the app for a while" task, as MonitorAppMgr counts it and AppMonitorDao keeps
 * it (table app_monitor_info). The screens fill it in when a task starts:
 * appId = the task id (IDTask); taskType = the kind (1 try-app, 2 sign, 4 market download,
 * 5 market download + screenshot, 6 market comment; 0 is never counted); taskAward = Gold;
 * score = DoneScore; packageName = the app whose time in front is counted; totalSeconds = the
 * required seconds (RequestTime / OpenTime); progress = seconds counted so far;
 * recordTime = start time in ms; postStatus = 1 once the task is done and reported (0 before).
 */
public class DoTaskRecord {

    public String appId;
    public String appName;
    public int taskType;
    public String taskAward;
    public String score;
    public String packageName;
    // the market task's credential, as the screens set it
    public String credentialId;
    public int progress;
    public int totalSeconds;
    public long recordTime;
    public int postStatus;
    /**
     * An app that must have been in front once before progress counts (empty: none).
     */
    public String pfPkg;
    public boolean pfOpenFlag;
}
