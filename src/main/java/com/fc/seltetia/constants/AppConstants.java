/*
 * Static preference key names and the API root address, to which task-completion request paths are
 * appended.
 */
package com.fc.seltetia.constants;

public class AppConstants {
    public static String picTaskTipShowTimeKey = "picTaskTipShowTime";
    public static String zkuIdKey = "zkuid";
    public static String permissionGuideShownKey = "getPermission";
    // api请求根地址
    public static String apiBaseUrl = "https://api.taskapp.example/api/lee/v1/";
}
