/*
 * Wraps a Tencent X5 WebView with a reload panel and routes its events to a ZKBaseActivity. setUp
 * must run before anything else: it stores the activity, page mode and URL, registers two
 * JavaScript bridges and starts the load, and every listener below reads that activity field when
 * it fires. The WebViewClient records a failed load in errorFlag and errorUrl so onPageFinished
 * can swap the page for the reload panel, whose refresh button retries errorUrl. File-chooser
 * requests from the page go through ImagePicker with cropping, and the result returns through the
 * callback that chooserType selects, which needs the host activity to forward its results to
 * handleActivityResult.
 */
package com.fc.seltetia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.ui.JsBridge;
import com.fc.seltetia.ui.XyouJsBridge;
import com.fc.seltetia.ui.crop.CropCallback;
import com.fc.seltetia.ui.crop.CropOptions;
import com.fc.seltetia.ui.crop.CropResult;
import com.fc.seltetia.utils.ImagePicker;
import com.brasarel.util.ToastUtil;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.util.Locale;

/**
 * Webview类
 */
public class ViewWeb extends RelativeLayout {
    private WebView webView;
    public ImagePicker imagePicker;
    private CropResult cropResult;
    private LinearLayout reloadLayout;
    private TextView refreshView;

    /**
     * Set by setUp. Modes 1 and 3 never show the loading overlay, mode 1 marks the page ready when
     * a load finishes cleanly, mode 3 drives readiness from progress, and any other value shows
     * loading progress.
     */
    private int pageMode = 0;
    private boolean errorFlag;//检测网页是否加载出错
    private String errorUrl;//如果出错，记录出错url
    private String url;
    private ZKBaseActivity activity;
    /**
     * Only one of the two callbacks is answered per request: chooserType 1 uses this single-Uri
     * callback and 2 uses the Uri-array one below.
     */
    private ValueCallback<Uri> filePathCallback;
    private ValueCallback<Uri[]> filePathCallbacks;
    private int chooserType;

    public ViewWeb(Context context) {
        super(context);
        initView(context);
    }

    public ViewWeb(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ViewWeb(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Runs from every constructor while activity is still null, so the listeners installed here
     * depend on setUp having run before they fire.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initView(Context context) {
        inflate(context, R.layout.view_web, this);
        webView = (WebView) findViewById(R.id.webView);
        refreshView = (TextView) findViewById(R.id.refresh);
        reloadLayout = (LinearLayout) findViewById(R.id.web_reload);

        refreshView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before the retry, so if the retry fails again
                // onReceivedError sets it back before onPageFinished reads it.
                errorFlag = false;
                reloadLayout.setVisibility(INVISIBLE);
                if (pageMode != 1 && pageMode != 3) {
                    activity.showLoading();
                }
                // Retries the URL that failed rather than the one given to setUp.
                webView.loadUrl(errorUrl);
            }
        });

        webView.requestFocus();
        //设置WebView属性，能够执行Javascript脚本
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // -1: LOAD_DEFAULT
        webView.getSettings().setCacheMode(-1);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Keeps the default user agent and appends a marker to it.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + ";Seltetia");

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // 2: MIXED_CONTENT_COMPATIBILITY_MODE (http pictures, no http scripts)
            webView.getSettings().setMixedContentMode(2);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String s) {
                super.onPageFinished(view, s);
                activity.hideLoading();
                // For a failed load onReceivedError has already set errorFlag, so the page is
                // hidden behind the reload panel and marked not ready.
                if (errorFlag) {
                    new StringBuilder("web onPageFinished errorFlag==").append(errorFlag);
                    activity.setPageReady(false);
                    reloadLayout.setVisibility(VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                } else {
                    if (pageMode == 1) {
                        activity.setPageReady(true);
                    }
                    reloadLayout.setVisibility(GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView webView, int i, String s, String s1) {
                super.onReceivedError(webView, i, s, s1);
                new StringBuilder("errorCode：").append(i).append(",onReceivedError：").append(s);
                errorUrl = s1;
                errorFlag = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                boolean ret = false;
                // These schemes go to the system as ACTION_VIEW; if no app handles them
                // startActivity throws and returning false leaves the URL to the WebView.
                if (url.startsWith("weixin://") || url.startsWith("sms:")) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        activity.startActivity(intent);
                        ret = true;
                    } catch (Exception e) {
                        ret = false;
                    }
                } else if (url.toLowerCase(Locale.getDefault()).contains("platformapi/startapp") || (android.os.Build.VERSION.SDK_INT > 23 && url.toLowerCase().contains("platformapi") && url.toLowerCase().contains("startapp"))) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory("android.intent.category.BROWSABLE");
                        intent.setComponent(null);
                        activity.startActivity(intent);
                        ret = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // False lets the WebView load every other URL itself.
                return ret;
            }
        });
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setDownloadListener(new FileDownloadListener());
        // The hit-test result of the long press goes to the activity, and its return value decides
        // whether the press is consumed.
        webView.getView().setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = webView.getHitTestResult();
                return activity.onWebLongClick(result);
            }
        });

    }

    final class FileDownloadListener implements DownloadListener {

        public FileDownloadListener() {
        }

        @Override
        public void onDownloadStart(String url, String s1, String s2, String s3, long l) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }

    }

    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
            activity.showTitle(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Example for mode 0: progress 40 shows the overlay at 40, and progress 100 hides it
            // 1000 ms later. In mode 3 each update marks the page not ready until 1000 ms after
            // progress reaches 100.
            if (pageMode != 1) {
                if (pageMode == 3) {
                    activity.setPageReady(false);
                    if (newProgress == 100) {
                        webView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.setPageReady(true);
                            }
                        }, 1000);
                    }
                } else {
                    activity.showLoading();
                    activity.setLoadingProgress(newProgress);
                    if (newProgress == 100) {
                        webView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideLoading();
                            }
                        }, 1000);
                    }
                }
            }
        }

        /**
         * Both shorter overloads end in the two-argument one, which saves the single-Uri callback
         * and ignores the accept type and capture hint.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            filePathCallback = uploadMsg;
            chooserType = 1;
            startFileChooser();
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // Returning true promises the WebView that this callback will be answered, which
            // startFileChooser or handleActivityResult always does.
            filePathCallbacks = filePathCallback;
            chooserType = 2;
            startFileChooser();
            return true;
        }
    }


    /**
     * The picker is created once and reused. Each request asks for a crop with mode 0 and size 200
     * into a fresh output from createOutput, then registers the result callback with prepare
     * before start launches the picker.
     */
    private void startFileChooser() {
        if (imagePicker == null) {
            imagePicker = new ImagePicker(activity);
        }
        CropOptions op = new CropOptions();
        op.mode = 0;
        op.size = 200;
        op.output = ImagePicker.createOutput();
        op.enableCrop = true;

        imagePicker.prepare(op, new CropCallback() {
            @Override
            public void onResult(CropResult result) {
                cropResult = result;
                // Status 1 means success, and the cropped file's path becomes a file Uri. Any
                // other status shows a toast and answers with null or an empty array so the page's
                // pending chooser is released.
                if (result.status == 1) {
                    Uri uri = Uri.fromFile(new File(cropResult.path));

                    if (chooserType == 1)
                        filePathCallback.onReceiveValue(uri);
                    else {
                        filePathCallbacks.onReceiveValue(new Uri[]{uri});
                    }


                } else {
                    ToastUtil.getInstance().show("选择图片失败", 0);
                    if (chooserType == 1)
                        filePathCallback.onReceiveValue(null);
                    else
                        filePathCallbacks.onReceiveValue(new Uri[]{});
                }
            }
        });

        imagePicker.start();

    }

    public static void doNothing() {
    }

    /**
     * 设置初始化界面
     *
     * @param activity
     * @param url
     */
    public final void setUp(ZKBaseActivity activity, String url, int pageMode) {
        // The activity must be stored before showLoading and before the load starts, since every
        // WebView callback uses it.
        this.pageMode = pageMode;
        this.activity = activity;
        this.url = url;
        if (pageMode != 1 && pageMode != 3) {
            this.activity.showLoading();
        }
        // Bridges are registered before loadUrl so the first page can reach them under the names
        // seltetia and xyouAndroid.
        webView.addJavascriptInterface(new JsBridge(activity, webView), "seltetia");
        webView.addJavascriptInterface(new XyouJsBridge(activity, webView), "xyouAndroid");
        webView.loadUrl(url);
    }

    public final boolean goBack() {

        // True tells the caller the back press was used for page history; false means there was no
        // history to go back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public final void reload() {

        if (webView != null) {
            webView.reload();
        }
    }

    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {

        // request codes of the image picker carry 0xf0000 in their high bits
        if ((requestCode & 0xf0000) == 983040) {
            if (resultCode == Activity.RESULT_OK) {
                if (imagePicker != null) {
                    imagePicker.onActivityResult(requestCode, data);
                }
            } else {

                if (chooserType == 1)
                    filePathCallback.onReceiveValue(null);
                else {
                    filePathCallbacks.onReceiveValue(new Uri[]{});
                }

            }

        }

    }
}
