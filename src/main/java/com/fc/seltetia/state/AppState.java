/*
 * Process-wide mutable statics shared across the app. For example, the foreground detector reads
 * closeDialogReasons and reads and writes currentAppPackage.
 */
package com.fc.seltetia.state;

import com.fc.seltetia.model.tagLargeHB;
import com.fc.seltetia.model.tagLoginInfor;
import com.fc.seltetia.model.tagWeChatService;

import java.util.HashMap;
import java.util.List;

/**
 * 全局状态
 */
public class AppState {

    /**
     * Starts empty. In detection mode 4 it holds "unknown" after a matching close-dialog broadcast
     * and this app's package once the app is resumed long enough.
     */
    public static String currentAppPackage = "";

    public static List<String> screenshotDirs;

    public static long pageRefreshSeconds = 100;

    public static boolean isLoggedIn = false;


    public static HashMap<String, String> settingsMap = new HashMap<>();


    public static List<String> closeDialogReasons;// 服务端下发的关闭系统对话框原因

    public static int screenshotTimeLimit;


    public static String imei;
    public static String reviewProgressUrl;


    public static int screenWidth = 0;
    public static int screenHeight;


    public static boolean deviceInLimitList = false;

    public static tagLoginInfor loginInfo;
    public static tagLargeHB largeHbInfo;
    public static tagWeChatService weChatService;

    public static int titleBarColor = 0;


}
