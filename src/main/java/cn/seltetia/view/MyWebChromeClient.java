/*
 * Relays events from the embedded web view back into its owning ViewWeb and that view's activity.
 * Loading progress drives either a hidden-indicator path or a visible progress display, chosen by
 * owner.pageType. Page titles are forwarded to the activity. Every file-chooser request, old or
 * new style, stores its callback on the owner, sets chooserMode and opens the image chooser, so
 * that ViewWeb.onActivityResult knows which callback to answer.
 */
package cn.seltetia.view;

import android.net.Uri;

import com.brasarel.util.Logger;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

class MyWebChromeClient extends WebChromeClient {
	final ViewWeb owner;

	MyWebChromeClient(ViewWeb webView) {
		owner = webView;
	}

	public void onProgressChanged(WebView view, int progress) {
		super.onProgressChanged(view, progress);
		Logger.debug("tag", "web progress==" + progress);
		// pageType 1 gets no loading feedback at all, 3 hides the indicator until completion, and
		// any other value shows the progress percentage.
		if (owner.pageType != 1) {
			if (owner.pageType == 3) {
				owner.activity.onVisibilityChanged(false);
				if (progress == 100) {
					// The one-second delay keeps the indicator in place briefly after the page
					// reports 100.
					owner.webView.postDelayed(new HideLoadingTask(this), 1000);
				}
			} else {
				owner.activity.showDefaultLoading();
				owner.activity.showLoading(progress);
				if (progress == 100) {
					owner.webView.postDelayed(new HideProgressTask(this), 1000);
				}
			}
		}
	}

	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		owner.activity.onJsMessage(title);
	}

	public boolean onShowFileChooser(WebView webView,
			ValueCallback<Uri[]> filePathCallback,
			WebChromeClient.FileChooserParams fileChooserParams) {

		owner.filesCallback = filePathCallback;
		// Mode 2 tells ViewWeb to answer filesCallback with a Uri array, while mode 1 uses the
		// single-Uri fileCallback.
		owner.chooserMode = 2;

		owner.openImageChooser();
		// Returning true claims the request, so the stored callback must later be answered by the
		// owner.
		return true;
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		this.openFileChooser(uploadMsg, "");
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		owner.fileCallback = uploadMsg;
		owner.chooserMode = 1;

		owner.openImageChooser();
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg,
			String acceptType, String capture) {
		this.openFileChooser(uploadMsg, acceptType);
	}
}
