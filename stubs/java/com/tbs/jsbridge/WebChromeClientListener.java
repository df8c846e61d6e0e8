package com.tbs.jsbridge;

import android.net.Uri;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * Stand-in for the JS bridge library com.tbs.jsbridge (not served): chrome listener of
 * {@link TbsBridgeWebView}. Page title, load progress, and the two file choosers (the second
 * returns true when it took the callback).
 */
public class WebChromeClientListener {

    public void onReceivedTitle(WebView view, String title) {
    }

    public void onProgressChanged(WebView view, int progress) {
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
    }

    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams params) {
        return false;
    }
}
