/*
 * Minimal page bridge exposing one close call that asks the host activity to close the page.
 */
package com.fc.seltetia.ui;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.fc.seltetia.base.ZKBaseActivity;
import com.tencent.smtt.sdk.WebView;

/**
 * js对象
 * 
 */
public class JsXyou {
	private Handler handler;
	private ZKBaseActivity activity;
	private WebView webView;

	public JsXyou(ZKBaseActivity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
		handler = new Handler();
	}

	@JavascriptInterface
	public void close() {
		// Runs closePage on whichever thread the script call arrives on.
		activity.closePage();
	}
}
