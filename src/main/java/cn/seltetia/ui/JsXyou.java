/*
 * Exposes one JavaScript bridge call that lets a web page close the hosting activity's page.
 */
package cn.seltetia.ui;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import cn.seltetia.base.ZKBaseActivity;

import com.brasarel.util.Logger;
import com.tencent.smtt.sdk.WebView;

public class JsXyou {

    private ZKBaseActivity activity;
    private WebView webView;
    private Handler handler;

    public JsXyou(ZKBaseActivity activity, WebView webview) {
        this.activity = activity;
        this.webView = webview;
        handler = new Handler();
    }

    /**
     * Logs the call, then invokes closePage directly on the bridge's calling thread.
     */
    @JavascriptInterface
    public void close() {
        Logger.debug("tag", "JsXyou close()");
        this.activity.closePage();
    }
}
