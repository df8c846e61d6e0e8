/*
 * Wraps the embedded web view with a close button, a progress area and file-upload support. init
 * configures the settings and installs the page client, chrome client, download and long-click
 * listeners, each given this view. load() must follow, since it records the activity and pageType
 * those listeners read, registers the two JavaScript bridges and starts loading. File-chooser
 * requests arrive from MyWebChromeClient, which stores a callback and chooserMode before calling
 * openImageChooser. The host activity must forward results to onActivityResult so the pending
 * callback gets answered.
 */
package cn.seltetia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.seltetia.R;
import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.ui.JsObject;
import cn.seltetia.ui.JsXyou;
import cn.seltetia.ui.crop.CropOptions;
import cn.seltetia.ui.crop.CropResult;
import cn.seltetia.utils.ImageChooser;

import com.brasarel.util.Logger;
import com.brasarel.util.ToastUtils;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

import java.util.Locale;

public class ViewWeb extends RelativeLayout {
	WebView webView;
	private TextView closeText;
	LinearLayout progressLayout;

	String title;
	String url;
	int pageType;

	public ImageChooser imageChooser;
	ValueCallback<Uri> fileCallback;
	ValueCallback<Uri[]> filesCallback;
	CropResult cropResult;
	int chooserMode;
	boolean loaded;

	ZKBaseActivity activity;

	public ViewWeb(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ViewWeb(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ViewWeb(Context context) {
		super(context);
		init(context);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@SuppressWarnings("deprecation")
	private void init(Context context) {
		inflate(context, R.layout.layout_webview, this);

		webView = (WebView) findViewById(R.id.webView);
		closeText = (TextView) findViewById(R.id.closeText);
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);

		closeText.setOnClickListener(new WebCloseClickListener(this));
		webView.requestFocus();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setCacheMode(-1);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// Appends a marker to the default user agent string rather than replacing it.
		webView.getSettings().setUserAgentString(
				webView.getSettings().getUserAgentString() + ";Seltetia");
		webView.setWebViewClient(new WebViewClientImpl(this));
		webView.setWebChromeClient(new MyWebChromeClient(this));

		webView.setDownloadListener(new WebDownloadListener(this));
		webView.getView().setOnLongClickListener(new WebLongClickListener(this));
	}

	// Detects URLs that ask to launch another app through the platformapi/startapp scheme
	static boolean isStartAppUrl(String url) {
		String lowerUrl = url.toLowerCase(Locale.getDefault());
		return lowerUrl.contains("platformapi/startapp")
				|| Build.VERSION.SDK_INT > 23 && lowerUrl.contains("platformapi")
				&& lowerUrl.contains("startapp");
	}

	static void showChooseImageFailed() {
		ToastUtils.getInstance().show("选择图片失败", 0);
	}

	@SuppressWarnings("deprecation")
	final void openImageChooser() {
		// The chooser is created lazily and reused, built with the activity set by load(), so this
		// must not run before load().
		if (imageChooser == null) {
			imageChooser = new ImageChooser(activity);
		}
		// Output is cropped to size 200 at the path from ImageChooser.getOutputPath(), and the
		// result returns through ImageCropCallback.
		CropOptions options = new CropOptions();
		options.type = 0;
		options.outputSize = 200;
		options.outputPath = ImageChooser.getOutputPath();
		options.crop = true;
		imageChooser.prepare(options, new ImageCropCallback(this));
		imageChooser.show();
	}

	public final void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only request codes with all four bits of 0x000f0000 set count as chooser results; other
		// codes are ignored here.
		if ((requestCode & 0x000f0000) == 0x000f0000) {
			if (resultCode == Activity.RESULT_OK) {
				if (imageChooser != null) {
					imageChooser.onActivityResult(requestCode, data);
				}
			} else {
				Logger.debug("tag", "未选择图片");
				// On cancel, mode 1 receives null and other modes receive an empty array, so the
				// page's pending request is released either way.
				if (chooserMode == 1)
					fileCallback.onReceiveValue(null);
				else
					filesCallback.onReceiveValue(new Uri[] {});
			}
		}
	}

	public final void load(ZKBaseActivity activity, String url, int pageType) {
		this.pageType = pageType;
		this.activity = activity;
		this.url = url;
		// Types 1 and 3 start without the default loading indicator, the same split
		// MyWebChromeClient applies to progress updates.
		if (pageType != 1 && pageType != 3) {
			// 1-不需要进度条
			this.activity.showDefaultLoading();
		}
		// The bridges are added before loadUrl so they exist when the first page's scripts run.
		webView.addJavascriptInterface(new JsObject(activity, webView),
				"seltetia");
		webView.addJavascriptInterface(new JsXyou(activity, webView),
				"xyouAndroid");
		Logger.debug("tag", "loadUrl==" + url);
		webView.loadUrl(url);
	}

	public final boolean goBack() {
		boolean goboack = false;
		// Returns true only when history existed and a step back was taken, leaving the caller to
		// handle back otherwise.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			goboack = true;
		}
		return goboack;
	}

	public final void reload() {
		if (webView != null) {
			webView.reload();
		}
	}

	public static void noop() {
	}
}
