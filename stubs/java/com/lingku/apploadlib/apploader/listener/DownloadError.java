package com.lingku.apploadlib.apploader.listener;

/**
 * Stand-in for the app loader library com.lingku.apploadlib (not served): why a download failed,
 * handed to {@link DownloadListener#onError}.
 */
public class DownloadError {

    /** The connection failed, broke off or the server answered with an error status. */
    public static final int ERROR_NETWORK = 1;
    /** Downloads are limited to Wi-Fi and the device is not on Wi-Fi. */
    public static final int ERROR_WIFI_ONLY = 2;
    /** The file could not be written. */
    public static final int ERROR_STORAGE = 3;

    private final int code;
    private final String message;

    public DownloadError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
