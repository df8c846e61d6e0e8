package cn.seltetia.ui;

import com.brasarel.d.Logger;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

class PicTaskWebShotAty$MyWebChromeClient extends WebChromeClient {
	final PicTaskWebShotAty activity;

	PicTaskWebShotAty$MyWebChromeClient(final PicTaskWebShotAty activity) {
		this.activity = activity;
	}

	// 载入过度条
	@Override
	public void onProgressChanged(final WebView view,final int newProgress) {
		super.onProgressChanged(view, newProgress);
		Logger.debug("tag", "newProgress===" + newProgress);
		activity.showDefaultLoading();
		activity.showLoading(newProgress);
		if (newProgress == 100) {
			activity.webView.postDelayed(new ShotReloadRunnable(this),1000);
		}
	}

	@Override
	public void onReceivedTitle(final WebView view,final String title) {
		super.onReceivedTitle(view, title);
	}
}
