/*
 * Static helpers that read device identity and display facts: model, OS release, serial, telephony
 * ids, ANDROID_ID, MAC address and screen size. The methods share no state; getToken is the only
 * one that goes through DeviceId, whose cached UUID it hashes. The IMEI and MAC readers each try
 * several sources in order, and the MAC reader falls back to an empty string. The screen methods
 * read the activity's default display.
 */
package com.brasarel.util;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceInfo {

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * A null telephony id is returned as an empty string.
     */
    public static String getDeviceId(Context context){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String strDeviceID = tm.getDeviceId();
        if (strDeviceID == null) {
            strDeviceID = "";
        }
        return strDeviceID;
    }

    /**
     * On API 26 and up it asks for the default IMEI, then slot 0, then slot 1 when the phone
     * reports more than one slot. On API 21 to 25 the same chain runs through reflection, with
     * getPhoneCount also reflected below API 23. Below API 21 nothing is queried and the empty
     * string is returned. Any exception is swallowed and whatever was assigned so far is returned.
     */
    public static String getImei(Context context) {
        String deviceId = "";
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                deviceId = mTelephonyMgr.getImei();
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = mTelephonyMgr.getImei(0);
                    if (TextUtils.isEmpty(deviceId) && mTelephonyMgr.getPhoneCount() > 1) {
                        deviceId = mTelephonyMgr.getImei(1);
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                deviceId = (String) mTelephonyMgr.getClass().getMethod("getImei").invoke(mTelephonyMgr);
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = getImeiBySlot(context, 0);
                    if (TextUtils.isEmpty(deviceId)) {
                        int numOfSim = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                ? (int) mTelephonyMgr.getClass().getMethod("getPhoneCount").invoke(mTelephonyMgr)
                                : mTelephonyMgr.getPhoneCount();
                        if (numOfSim > 1) {
                            deviceId = getImeiBySlot(context, 1);
                        }
                    }
                }
            }
        }
        catch (Exception e) {

        }
        return deviceId;
    }

    /**
     * Calls getImei(int) by reflection, and any failure, such as the method being absent, leaves
     * the empty string.
     */
    public static String getImeiBySlot(Context context, int slotID) {
        String imei = "";
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = (String) mTelephonyMgr.getClass().getMethod("getImei", int.class).invoke(mTelephonyMgr, slotID);
        } catch (Exception e) {
            //ignore;
        }
        return imei;
    }

    /**
     * A null subscriber id is returned as an empty string.
     */
    public static String getImsi(Context context){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = tm.getSubscriberId();
        if (imsi == null) {
            imsi = "";
        }
        return imsi;
    }

    public static String getAndroidId(Context context){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceExtra(Context context){
        return Build.VERSION.RELEASE;
    }

    public static String getSerialNumber(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            return Build.getSerial();
        }

        return android.os.Build.SERIAL;
    }

    /**
     * From API 23 the MAC is read from the interface files. An empty or missing Wi-Fi MAC gives
     * "".
     */
    public static String getMacAddress(Context context) {
        String macAddr = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            macAddr = readMacAddress();
        } else {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
            if (null != wifiInfo) {
                macAddr = wifiInfo.getMacAddress();
                if (TextUtils.isEmpty(macAddr)) {
                    macAddr = "";
                }
            }
        }
        return macAddr;
    }

    /***
     * 读取wlan0的mac地址，读取失败时改读eth0的地址
     */
    private static String readMacAddress() {
        String macStr = "";
        try {
            // Runs cat as a child process and reads its output. The loop ends either on the first
            // line, trimmed, or when readLine returns null at the end of output.
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            for (; null != macStr; ) {
                macStr = input.readLine();
                if (macStr != null) {
                    macStr = macStr.trim();// 去空格
                    break;
                }
            }
            input.close();
            pp.destroy();

        } catch (Exception e) {
        }
        //如果接口调用问题,使用备用方案 此方案无法获得wifi对应的mac地址,因此硬件有限制
        if (macStr == null || "".equals(macStr)) {
            try {
                // The eth0 value is upper-cased and cut to 17 characters, the length of a
                // colon-separated six-byte MAC, which drops the trailing newline. The wlan0 value
                // keeps its case. A missing file or shorter text lands in the catch and gives the
                // empty string.
                return readFile("/sys/class/net/eth0/address").toUpperCase(Locale.getDefault()).substring(0, 17);
            } catch (Exception e) {
                return "";
            }
        }
        return macStr;
    }



    /**
     * Reads the whole file as text in the platform default charset.
     */
    private static String readFile(String fileName) throws Exception {
        FileReader reader = new FileReader(fileName);
        String res = readAll(reader);
        reader.close();
        return res;
    }

    private static String readAll(Reader reader) throws Exception {
        StringBuilder sb = new StringBuilder();
        char[] arr = new char[4 * 1024];
        int numChars;

        // read returns -1 at the end of the stream, which ends the loop. Each pass appends only
        // the chars actually read, up to 4096.
        while ((numChars = reader.read(arr, 0, arr.length)) >= 0) {
            sb.append(arr, 0, numChars);
        }

        return sb.toString();
    }

    /**
     * Builds a DeviceId, which fills its shared cached UUID on first use, and returns the MD5 hex
     * of that UUID.
     */
    public static String getToken(Context context) {
        return new DeviceId(context).getDeviceIdMd5();
    }

    /***
     * 获取手机分辨率
     * @return int[];分别表示宽度、高度、与真实高度不同时的可用高度
     */
    public static int[] getScreenSize(Activity activity) {
        int screenWidth = 0;
        int screenHeight = 0;
        int addition = 0;

        int currentApiVersion = Build.VERSION.SDK_INT;

        // 获取屏幕尺寸
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // On API 14 to 16 the raw height comes from the hidden getRawHeight method, falling back
        // to the metrics height. Below API 14 the plain metrics values stand and the third element
        // stays 0.
        if (currentApiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && currentApiVersion < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //为了兼容API<17的手机高度取。
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                screenHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                screenHeight = metrics.heightPixels;
            }
        } else if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // API>=17的手机可以取到有虚拟按键的手机高度
            DisplayMetrics realMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
            // When the real height differs, the usable height becomes the third element. For
            // example, usable 1920 and real 2040 give {width, 2040, 1920}, while equal heights
            // give 0.
            if (screenHeight != realMetrics.heightPixels) {
                addition = screenHeight;
            }
            screenWidth = realMetrics.widthPixels;
            screenHeight = realMetrics.heightPixels;
        }
        return new int[]{screenWidth, screenHeight, addition};
    }


    /***
     * 获取手机屏幕尺寸
     */
    public static String getScreenInches(Activity activity){
        String size = "";
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Computes the diagonal in inches from pixels over dpi on each axis. For example, 1080/400
        // = 2.7 and 1920/400 = 4.8 give sqrt(7.29 + 23.04) ≈ 5.507, formatted as 5.51 with the
        // default locale's decimal separator.
        double x =Math.pow(metrics.widthPixels/metrics.xdpi,2);
        double y = Math.pow(metrics.heightPixels/metrics.ydpi,2);
        double screenInches = Math.sqrt(x+y);//屏幕尺寸

        //四舍五入保留两位小数
        size = String.format("%.2f", screenInches);

        return size;
    }
}
