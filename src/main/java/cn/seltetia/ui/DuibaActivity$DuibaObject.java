package cn.seltetia.ui;

import android.webkit.JavascriptInterface;

 class DuibaActivity$DuibaObject {
    final DuibaActivity activity;

    DuibaActivity$DuibaObject(DuibaActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void localRefresh(String clickTracks) {
        if (DuibaActivity.jsBridge != null) {
            activity.webView.post(new LocalRefreshRunnable(this, clickTracks));
        }
    }

    @JavascriptInterface
    public void copyCode(String code) {
        activity.webView.post(new CopyCodeRunnable(this, code));
    }

    @JavascriptInterface
    public void login() {
        activity.webView.post(new LoginRunnable(this));
    }
}
