package com.tbs.jsbridge;

import android.graphics.Bitmap;

import com.tencent.smtt.sdk.WebView;

/**
 * Stand-in for the JS bridge library com.tbs.jsbridge (not served): page-load listener of
 * {@link TbsBridgeWebView}. Page started, page finished, load error, and the URL override
 * (return true when the URL was handled).
 */
public class BridgeWebViewClientListener {

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
