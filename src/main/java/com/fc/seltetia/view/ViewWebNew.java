/*
 * Hosts an X5 bridge web view inside a RelativeLayout and connects it to a ZKBaseActivity host.
 * initView inflates the layout, configures the settings and installs the page, chrome, download
 * and long-press listeners. loadUrl then stores the host activity and page type, starts the load
 * and registers the named JS bridge handlers. Because the listeners and handlers call into
 * activity, loadUrl must run before any page callback or bridge call arrives. Shared fields track
 * the load-error flag, the page type and the pending file-chooser callback. Native-to-page calls
 * go through callHandler, and release unregisters the network receiver that was registered during
 * construction.
 */
package com.fc.seltetia.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKApplication;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.model.tagJsDialog;
import com.fc.seltetia.model.tagJsJump;
import com.fc.seltetia.model.tagLargeHB;
import com.fc.seltetia.model.tagWeChatService;
import com.fc.seltetia.ui.DuibaActivity;
import com.fc.seltetia.ui.LargeTaskDetailActivity;
import com.fc.seltetia.ui.MainActivityNew;
import com.fc.seltetia.ui.PicTaskListAty;
import com.fc.seltetia.ui.SetActivity;
import com.fc.seltetia.ui.TaskListActivity;
import com.fc.seltetia.ui.WebActivity;
import com.fc.seltetia.ui.crop.CropCallback;
import com.fc.seltetia.ui.crop.CropConfig;
import com.fc.seltetia.ui.crop.CropResult;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.ImagePicker;
import com.fc.seltetia.utils.JsonParser;
import com.fc.seltetia.utils.PrefsHelper;
import com.brasarel.event.MessageCenter;
import com.brasarel.util.Toaster;
import com.google.gson.Gson;
import com.lingku.apploadlib.log.LogUtil;
import com.tbs.jsbridge.TbsBridgeWebView;
import com.tbs.jsbridge.BridgeHandler;
import com.tbs.jsbridge.BridgeWebViewClientListener;
import com.tbs.jsbridge.CallBackFunction;
import com.tbs.jsbridge.DefaultHandler;
import com.tbs.jsbridge.WebChromeClientListener;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于腾讯X5内核的web视图，并注册与H5交互的JS桥接方法
 */

public class ViewWebNew extends RelativeLayout {
    /**
     * The bridge-capable X5 web view found in the inflated layout. Every public method delegates
     * to it.
     */
    private TbsBridgeWebView webView;
    /**
     * Overlay holding the refresh button. It is shown instead of the web view when a load finished
     * with an error.
     */
    private LinearLayout webReloadLayout;
    /**
     * Created lazily on the first file-chooser request and reused afterwards. handleActivityResult
     * forwards picker results to it only when it is non-null.
     */
    public ImagePicker photoPicker;
    /**
     * Host screen that receives page, bridge and jump events. It is assigned only in loadUrl, so
     * it stays null until the first load.
     */
    private ZKBaseActivity activity;
    /**
     * Selects which callback answers the pending chooser: 1 means uriCallback (single Uri), and
     * any other value means uriArrayCallback (Uri array).
     */
    private int chooserMode;
    /**
     * Single-Uri chooser callback saved by chooseFile. It must be answered exactly once, with a
     * Uri or with null.
     */
    private ValueCallback<Uri> uriCallback;
    /**
     * Array chooser callback saved by chooseFiles. It is answered with a one-element array on
     * success or an empty array on failure.
     */
    private ValueCallback<Uri[]> uriArrayCallback;
    /**
     * Last crop outcome from the picker. Only status 1 is treated as success, and filePath is then
     * read from it.
     */
    private CropResult cropResult;
    /**
     * Set by onReceivedError and read in onPageFinished to decide between the page and the reload
     * overlay. The refresh button and a new reload request clear it before loading again.
     */
    private boolean loadError;
    /**
     * Page kind passed to loadUrl. Values 1, 2 and 4 report a successful load to the host, 4 also
     * enables the jump-browser marker and the progress bar, and 1 and 3 skip the initial progress
     * dialog.
     */
    private int pageType;
    /**
     * Guards release so that unregisterReceiver runs at most once. Unregistering a receiver that
     * is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered;
    /**
     * Registered for connectivity changes during construction. It only logs the active network
     * name, or the lack of one, and changes no state.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits this receiver to CONNECTIVITY_ACTION. The comparison
            // repeats that check before the service is queried.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.d("mark", "网络状态已经改变");
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when no network is active, so the null test
                // must come before isAvailable.
                if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                    LogUtil.log("tag", "当前网络名称：" + activeNetworkInfo.getTypeName());
                } else {
                    LogUtil.log("tag", "没有可用网络");
                }
            }
        }
    };

    /**
     * All three constructors finish in initView, so the view is fully wired whether it is built in
     * code or inflated from XML.
     */
    public ViewWebNew(Context context) {
        super(context);
        initView(context);
    }

    public ViewWebNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ViewWebNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflates the layout into this view and configures the web view before any URL is loaded. The
     * network receiver is registered on the given context, and release later unregisters it
     * through getContext().
     */
    private void initView(Context context) {

        inflate(context, R.layout.view_web_new, this);

        webView = findViewById(R.id.webView);

        TextView reload = findViewById(R.id.refresh);
        webReloadLayout = findViewById(R.id.web_reload);
        // The refresh button clears loadError before reloading. Otherwise onPageFinished would see
        // the stale flag and show the overlay again even after a successful retry.
        reload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                loadError = false;
                webReloadLayout.setVisibility(INVISIBLE);
                webView.reload();
            }
        });


        // Gives the web view focus so page inputs can receive key events without a first tap.
        webView.requestFocus();
        WebSettings webSetting = webView.getSettings();

        webSetting.setJavaScriptEnabled(true);  // 支持js
        webSetting.setAllowFileAccess(false);   // 不允许文件访问

        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT); // 设置缓存模式(默认)
        webSetting.setDomStorageEnabled(true);  // 开启 DOM storage API

        webSetting.setUseWideViewPort(true);    // 将图片调整到适合webview大小

        webSetting.setDatabaseEnabled(true);    // 开启数据库存储 API
        webSetting.setAppCacheEnabled(true);    // 缓存 html

        // 缩小内容以适应屏幕
        webSetting.setLoadWithOverviewMode(true);


        // Appends app markers to the default user agent so pages can detect they run inside this
        // app. The original agent string is kept as the prefix.
        webSetting.setUserAgentString(webSetting.getUserAgentString() + ";seltetiaApp;zkv6");

        LogUtil.log("tag", "UA:" + webView.getSettings().getUserAgentString());
        // Mixed-content settings exist only from API 21. Compatibility mode lets a secure page
        // load some insecure resources instead of blocking all of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // https页面可加载http图片，不加载http脚本
            webSetting.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // On API 18 and below the platform web view adds these named bridge objects on its own.
        // They are removed here so that only the bridge registered by this class answers page
        // calls.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }

        // 监听
        webView.setBridgeWebViewClientListener(new BridgeWebViewClientListener() {
            @Override
            public void onPageStarted(WebView viewWeb, String url, Bitmap favicon) {
                super.onPageStarted(viewWeb, url, favicon);
                LogUtil.log("tag", "web onPageStarted url==" + url);
            }

            // Chooses between the page and the reload overlay using loadError, which
            // onReceivedError sets before the finish event for the same load. A failure always
            // hides the web view and reports false; a success reports true only for page types 1,
            // 2 and 4.
            @Override
            public void onPageFinished(WebView viewWeb, String url) {
                super.onPageFinished(viewWeb, url);
                LogUtil.log("tag", "web onPageFinished url==" + url);

                // Any progress dialog shown by loadUrl or onProgressChanged is closed here on both
                // outcomes.
                activity.dismissProgress();
                if (loadError) {
                    activity.onPageLoaded(false, url);
                    webReloadLayout.setVisibility(VISIBLE);
                    webView.setVisibility(INVISIBLE);
                } else {

                    if (pageType == 1 ||
                            pageType == 2 ||
                            pageType == 4) {
                        activity.onPageLoaded(true, url);
                    }

                    webReloadLayout.setVisibility(GONE);
                    webView.setVisibility(VISIBLE);
                }

            }

            @Override
            public void onReceivedError(WebView viewWeb, int errorCode, String description, String failingUrl) {
                super.onReceivedError(viewWeb, errorCode, description, failingUrl);
                LogUtil.log("tag", "errorCode：" + errorCode + ",onReceivedError：" + description);
                loadError = true;
            }

            // Returning false lets the web view load the URL itself; returning true means this
            // method handled it. http and https URLs stay in the view unless a type-4 page marks
            // them for the external browser. Every other scheme is handed to the system and is
            // never loaded in the view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView viewWeb, String url) {
                if (url.startsWith("http")) {

                    if (pageType == 4) {

                        boolean jumpFlag = false;
                        if (url.contains("%jumpbrowser%")) {
                            url = url.replace("%jumpbrowser%", "");
                            jumpFlag = true;
                        } else if (url.contains("%25jumpbrowser%25")) {
                            url = url.replace("%25jumpbrowser%25", "");
                            jumpFlag = true;
                        }

                        // 带跳转标记的链接交给外部浏览器打开
                        if (jumpFlag) {
                            // A failed start (no handling activity or an unparseable URI) is
                            // swallowed. True is still returned, so the page does not navigate
                            // either way.
                            try {
                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                activity.startActivity(intent);
                            } catch (Exception e) {

                            }

                            return true;
                        }
                    }
                    return false;
                } else {
                    try {
                        final Intent intent;
                        // Lower-casing with the default locale makes the scheme checks below
                        // case-insensitive. The original url, not the lowered one, is what gets
                        // parsed.
                        String lowerUrl = url.toLowerCase(Locale.getDefault());
                        if (lowerUrl.startsWith("android-app://")) {
                            // URI_ANDROID_APP_SCHEME exists only from API 22. Older versions fall
                            // back to the intent: URI parser.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
                            } else {
                                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            }
                            // Adding the browsable category and clearing the explicit component
                            // and selector leave only the action, data and categories to choose
                            // the target. Only activities that accept browsable intents can then
                            // match.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);

                            intent.setComponent(null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                intent.setSelector(null);
                            }

                        } else if (lowerUrl.startsWith("intent")) {
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                            intent.addCategory(Intent.CATEGORY_BROWSABLE);

                            intent.setComponent(null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                intent.setSelector(null);
                            }
                        } else {
                            // Any other scheme, for example tel: or a custom app scheme, becomes a
                            // plain ACTION_VIEW on the parsed URI.
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        }

                        // Intents without a scheme are dropped. FLAG_ACTIVITY_NEW_TASK is needed
                        // because the start goes through the Application context, not an Activity.
                        if (!TextUtils.isEmpty(intent.getScheme())) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.getApplication().startActivity(intent);
                        }
                    } catch (Exception e) {
                        LogUtil.log("tag", "shouldOverrideUrlLoading()-->" + e.getMessage());
                    }

                    // True is returned even when parsing or starting failed, so the web view never
                    // tries to render a non-http URL itself.
                    return true;
                }
            }


        });


        // Fallback for bridge messages whose handler name has not been registered.
        webView.setDefaultHandler(new DefaultHandler());

        webView.setWebChromeClientListener(new WebChromeClientListener() {
            @Override
            public void onReceivedTitle(WebView viewWeb, String title) {
                super.onReceivedTitle(viewWeb, title);
                LogUtil.log("tag", "web onReceivedTitle==" + title);
                // Forwards each document title to the host, which can show it as the screen
                // heading.
                activity.onTopTextChanged(title);
            }

            @Override
            public void onProgressChanged(WebView viewWeb, int progress) {
                super.onProgressChanged(viewWeb, progress);
                LogUtil.log("tag", "web progress==" + progress);

                // Only type-4 pages drive the host's progress bar. It is re-shown on every update
                // and dismissed one second after reaching 100, which briefly leaves the full bar
                // visible.
                if (pageType == 4) {
                    activity.showProgress();
                    activity.setLoadingProgress(progress);

                    if (progress == 100) {
                        webView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.dismissProgress();
                            }
                        }, 1000);
                    }
                }
            }

            // File-chooser entry for older web view versions, which take a single-Uri callback. It
            // is routed to mode 1.
            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                super.openFileChooser(valueCallback, acceptType, capture);
                chooseFile(valueCallback);
            }

            // Newer file-chooser entry with an array callback. Returning true commits this class
            // to answering the callback later, from the crop result or handleActivityResult.
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> uriValueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                chooseFiles(uriValueCallback);
                return true;
            }
        });

        webView.setDownloadListener(new FileDownloadListener());

        // Long-press is resolved by the host from the hit-test result. Its boolean decides whether
        // the long press is consumed.
        webView.getView().setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                return activity.handleHitTest(hitTestResult);
            }
        });

        // 监听网络变化，release()时注销
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        receiverRegistered = true;
    }

    /**
     * True unless the most recent load reported an error that has not yet been cleared by the
     * refresh button or a new reload request.
     */
    public boolean hasNoLoadError() {
        return !loadError;
    }

    /**
     * Registers every page-callable native handler by name. It runs after each loadUrl and
     * reloadPage, so the handlers use whatever activity and pageType were current at that time.
     * Most handlers parse the data argument as JSON and catch malformed input by logging it,
     * without sending a response.
     */
    private void registerJsHandlers() {
        webView.registerHandler("isZkWebReady", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js isZkWebReady()");
                // The ready signal is forwarded only when the host is MainActivityNew. For any
                // other host it is logged and ignored.
                if (activity instanceof MainActivityNew) {
                    MainActivityNew mainActivity = (MainActivityNew) activity;
                    mainActivity.onWebReady();
                }
            }
        });

        webView.registerHandler("onVersionUpdate", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onVersionUpdate()");
                activity.checkForUpdate();
            }
        });

        webView.registerHandler("onExit", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onExit()");

                activity.onBack();
            }
        });

        // 显示web定义的弹框
        webView.registerHandler("onShowDialog", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onShowDialog()");
                showJsDialog(data, response);
            }
        });

        // 打开微信
        webView.registerHandler("onOpenWechat", new BridgeHandler() {
            // Replies "1" before launching the package when it is installed, or "0" when it is
            // not, so the page learns the outcome without waiting for the launch.
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onOpenWechat()");
                boolean isInstall = AppUtils.isPackageInstalled(activity, "com.tencent.mm");
                if (isInstall) {
                    response.onCallBack("1");
                    AppUtils.launchApp(activity, "com.tencent.mm");
                } else {
                    response.onCallBack("0");
                }
            }
        });

        // 打开QQ
        webView.registerHandler("onOpenQQ", new BridgeHandler() {
            // Installation decides the reply ("1" or "0"). When installed, the JSON "url" field is
            // opened with ACTION_VIEW, and optString yields an empty string if the field is
            // missing.
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onOpenQQ() data:" + data);
                boolean isInstall = AppUtils.isPackageInstalled(activity, "com.tencent.mobileqq");
                if (isInstall) {
                    response.onCallBack("1");
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        String url = jsonObject.optString("url");

                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    response.onCallBack("0");
                }
            }
        });

        // 前端跳转
        webView.registerHandler("onJump", new BridgeHandler() {
            // Converts the page's JSON into a tagJsJump and runs it through handleJump with no
            // dialog to dismiss. Malformed JSON leaves the screen unchanged.
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onJump():" + data);

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    tagJsJump jsJump = JsonParser.fromJson(jsonObject, tagJsJump.class);
                    handleJump(null, jsJump);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // 显示提示
        webView.registerHandler("onShowToast", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onShowToast(" + data + ")");
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String msg = jsonObject.optString("msg");
                    // optInt returns 0 when "time" is missing or not a number. An empty message
                    // shows nothing.
                    int time = jsonObject.optInt("time");
                    if (!TextUtils.isEmpty(msg)) {
                        Toaster.getInstance().show(msg, time);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // web通知 android恢复数据成功
        webView.registerHandler("onRestoreSuccess", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                // Posts a message with what=10 to the app-wide MessageCenter. There is no reply to
                // the page.
                MessageCenter.getInstance().post(10, 0, 0, null);
            }
        });


        // 复制文本到剪贴板
        webView.registerHandler("onTextCopy", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onTextCopy(" + data + ")");
                // The reply is copyToClipboard's result as text, "1" after copying or "0" for an
                // empty message or a failure.
                int res = copyToClipboard(data);
                response.onCallBack(res + "");
            }
        });

        // onShare
        webView.registerHandler("onShare", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onShare(" + data + ")");
                activity.share(data, response);
            }
        });

        // web通知没有大额数据
        webView.registerHandler("onNoLargeData", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onNoLargeData()");

                activity.onNoLargeData();

            }
        });


        // web通知显示下载按钮
        webView.registerHandler("onShowDownloadBtn", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onShowDownloadBtn()");

                activity.onShowDownloadButton();
            }
        });


        // web通知android重新加载web页面
        webView.registerHandler("onWebReload", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onWebReload()");
                // Reloads the current page and re-registers all handlers through reloadPage.
                reloadPage();
            }
        });
        // android读取js存储的值
        webView.registerHandler("onGetConfig", new BridgeHandler() {
            // Reads a value that onSetConfig stored under the "web_" prefix. The reply is "" when
            // the key is empty or nothing is stored. Malformed JSON sends no reply at all.
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onGetConfig() data==" + data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String key = jsonObject.optString("key");

                    if (!TextUtils.isEmpty(key)) {
                        response.onCallBack(PrefsHelper.getInstance().getString("web_" + key, ""));
                    } else {
                        response.onCallBack("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // android存储js传来的值
        webView.registerHandler("onSetConfig", new BridgeHandler() {
            // Stores the value under "web_" plus the key, which keeps page settings separate from
            // other preferences. An empty key or an empty value is ignored, so a stored value
            // cannot be overwritten with an empty string this way.
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onSetConfig() data==" + data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String key = jsonObject.optString("key");
                    String value = jsonObject.optString("value");

                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        PrefsHelper.getInstance().putString("web_" + key, value);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // android判断是否是x5内核
        webView.registerHandler("onIsX5", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onIsX5()");
                // Replies "1" only when the X5 extension object is present, meaning the X5 kernel
                // renders the page. It replies "0" for the system web view or a missing view.
                if (webView != null) {

                    // 是否使用腾讯x5内核
                    if (webView.getX5WebViewExtension() != null) {
                        // 使用腾讯X5内核
                        response.onCallBack("1");
                    } else {
                        // 使用非腾讯X5内核(原生webView)
                        response.onCallBack("0");
                    }
                } else {
                    response.onCallBack("0");
                }
            }
        });

        // android退出应用程序
        webView.registerHandler("onExitApp", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onExitApp()");

                activity.onExitApp();
            }
        });

        // android显示web加载动画
        webView.registerHandler("onShowLoading", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onShowLoading()");

                // These defaults are passed to setLoading when the data is not valid JSON.
                boolean interceptV = true;
                boolean interceptH = false;

                try {
                    JSONObject jsonObject = new JSONObject(data);

                    int iv = jsonObject.optInt("interceptPage", 1);
                    int ih = jsonObject.optInt("interceptPage", 0);

                    interceptV = iv == 1;
                    interceptH = ih == 1;

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                activity.setLoading(interceptV, interceptH);
            }
        });

        // android隐藏web加载动画
        webView.registerHandler("onHideLoading", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onHideLoading()");

                activity.hideLoading();
            }
        });

        // web通知显示LargeHB
        webView.registerHandler("onShowLargeHB", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onShowLargeHB()");

                activity.loadBgImage(true);
            }
        });

        // web下发LargeHB数据并加载图片
        webView.registerHandler("onLoadLargeHB", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onLoadLargeHB():" + data);

                // The parsed data is stored in AppState before the activity loads the images,
                // since those loads read the shared AppState.largeHbInfo.
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        AppState.largeHbInfo = JsonParser.fromJson(jsonObject, tagLargeHB.class);

                        activity.loadJeImage();

                        activity.loadBgImage(false);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        //onAddWechatFriendData
        webView.registerHandler("onAddWechatFriendData", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onAddWechatFriendData():" + data);

                // As with onLoadLargeHB, the shared AppState.weChatService must be set before
                // loadWeChatIcon reads it. Empty data leaves both untouched.
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        AppState.weChatService = JsonParser.fromJson(jsonObject, tagWeChatService.class);

                        activity.loadWeChatIcon();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        webView.registerHandler("onSetStatusBarColor", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction response) {
                LogUtil.log("tag", "js onSetStatusBarColor():" + data);

                // Color.parseColor throws on strings it cannot parse, for example "blue1". The
                // broad catch keeps such input from reaching the bridge thread, and the status bar
                // is left unchanged.
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        String statusBarColor = jsonObject.optString("statusBarColor", "");

                        if(!TextUtils.isEmpty(statusBarColor)){
                            activity.setStatusBarColor(Color.parseColor(statusBarColor));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Reloads the page without touching loadError and then registers the handlers again, the same
     * pairing loadUrl uses after a fresh load.
     */
    public void reloadPage() {
        webView.reload();
        registerJsHandlers();
    }

    /**
     * Copies the JSON "msg" field and returns 1 on success or 0 when the message is empty or
     * anything throws. API 11 and later use ClipData with the plain-text label "url"; older
     * versions use the text-only clipboard service.
     */
    private int copyToClipboard(String data) {

        try {
            JSONObject jsonObject = new JSONObject(data);
            String msg = jsonObject.optString("msg");

            if (TextUtils.isEmpty(msg)) {
                return 0;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboardManager = (ClipboardManager)
                            activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("url", msg);
                    clipboardManager.setPrimaryClip(clipData);
                } else {

                    android.text.ClipboardManager clipboardManager =
                            (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

                    if (clipboardManager != null) {
                        // 将数据放入到粘贴板上
                        clipboardManager.setText(msg);
                    }
                }
            }
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Builds a native dialog from the page's JSON and answers the bridge with the button pressed:
     * "0" for the left or single button and "1" for the right one. The pressed button's btnAction
     * is then handed to handleJump. Any exception, including a bad button color, ends in the catch
     * before showDialog, so no dialog appears.
     */
    private void showJsDialog(String data, final CallBackFunction response) {
        try {
            JSONObject jsonObject = new JSONObject(data);

            final tagJsDialog dialogData = JsonParser.fromJson(jsonObject, tagJsDialog.class);

            if (dialogData != null) {

                final DialogHelper dialog = new DialogHelper(activity);

                // show sets up the layout for the type and the listener before the title, content
                // and buttons are filled in. The dialog becomes visible only at showDialog at the
                // end.
                dialog.show(dialogData.type, new DialogListener() {
                    @Override
                    public void onLeftClick() {
                        // Each button closes the dialog, replies to the page, then runs its
                        // action. handleJump may dismiss the same dialog again for types 0 and -1.
                        dialog.dismiss();
                        response.onCallBack("0");
                        handleJump(dialog, dialogData.leftBtn.btnAction);
                    }

                    @Override
                    public void onRightClick() {
                        dialog.dismiss();
                        response.onCallBack("1");
                        handleJump(dialog, dialogData.rightBtn.btnAction);
                    }

                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        response.onCallBack("0");
                        handleJump(dialog, dialogData.oneBtn.btnAction);
                    }

                    @Override
                    public void onCancel() {
                        // With backEnable other than 1, the back key leaves the dialog open.
                        // Together with setCancelable(false) below, the page then keeps control of
                        // how it closes.
                        if (dialogData.backEnable == 1) {
                            dialog.dismiss();
                        }
                    }
                });

                if (dialogData.backEnable == 1) {
                    dialog.setCancelable(true);
                } else {
                    dialog.setCancelable(false);
                }
                dialog.setCancelableOnTouchOutside(false);

                dialog.setTitle(dialogData.title);
                dialog.setContent(dialogData.content);

                // contentGravity 1 maps to left and every other value to center, for example 2 or
                // 0 both give Gravity.CENTER.
                int contentGravity = Gravity.CENTER;

                if (dialogData.contentGravity == 2) {
                    contentGravity = Gravity.CENTER;
                } else if (dialogData.contentGravity == 1) {
                    contentGravity = Gravity.LEFT;
                }

                // When there is no content text, the gravity is applied to the title instead, so a
                // title-only dialog can still be left-aligned.
                if (TextUtils.isEmpty(dialogData.content)) {
                    dialog.setTitleGravity(contentGravity);
                } else {
                    dialog.setContentGravity(contentGravity);
                }

                // Type 1 fills the two-button layout from leftBtn and rightBtn, and type 2 fills
                // the single button from oneBtn. Button colors are only parsed when non-empty.
                // Other types keep the layout's default buttons.
                switch (dialogData.type) {
                    case 1: {
                        dialog.setLeftButtonText(dialogData.leftBtn.btnText);
                        if (!TextUtils.isEmpty(dialogData.leftBtn.btnTextColor)) {
                            dialog.setLeftButtonTextColor(Color.parseColor(dialogData.leftBtn.btnTextColor));
                        }
                        dialog.setRightButtonText(dialogData.rightBtn.btnText);
                        if (!TextUtils.isEmpty(dialogData.rightBtn.btnTextColor)) {
                            dialog.setRightButtonTextColor(Color.parseColor(dialogData.rightBtn.btnTextColor));
                        }
                        break;
                    }
                    case 2: {
                        if (!TextUtils.isEmpty(dialogData.oneBtn.btnTextColor)) {
                            dialog.setButtonTextColor(Color.parseColor(dialogData.oneBtn.btnTextColor));
                        }
                        dialog.setButtonText(dialogData.oneBtn.btnText);
                        break;
                    }
                }


                dialog.showDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures a crop target and launches the image picker. The result arrives either through
     * onCropResult or, when the user backs out, through handleActivityResult. Both paths answer
     * whichever callback chooserMode selects, so the web view is never left waiting.
     */
    private void openFileChooser() {
        if (photoPicker == null) {
            photoPicker = new ImagePicker(activity);
        }

        CropConfig cropConfig = new CropConfig();
        cropConfig.mode = 0;
        cropConfig.maxSize = 200;
        // A fresh temp file name for each pick keeps a new crop from reusing an earlier result's
        // file.
        cropConfig.fileName = ImagePicker.createTempFileName();

        photoPicker.setCropTarget(cropConfig, new CropCallback() {
            @Override
            public void onCropResult(CropResult result) {
                cropResult = result;

                if (cropResult.status == 1) {
                    Uri uri = Uri.fromFile(new File(cropResult.filePath));

                    if (chooserMode == 1) {
                        uriCallback.onReceiveValue(uri);
                    } else {
                        uriArrayCallback.onReceiveValue(new Uri[]{uri});
                    }
                } else {
                    showPickError();

                    if (chooserMode == 1) {
                        uriCallback.onReceiveValue(null);
                    } else {
                        uriArrayCallback.onReceiveValue(new Uri[0]);
                    }

                }
            }
        });

        photoPicker.pickImage();
    }

    private void showPickError() {
        Toaster.getInstance().show("选择图片失败", Toast.LENGTH_SHORT);
    }

    /**
     * Downloads are not saved by the app. The URL is handed to an external handler through
     * ACTION_VIEW.
     */
    private class FileDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
    }

    /**
     * Saves the single-Uri callback and switches to mode 1 before the picker starts, so the result
     * path knows which callback to answer.
     */
    private void chooseFile(ValueCallback<Uri> callback) {
        uriCallback = callback;
        chooserMode = 1;
        openFileChooser();
    }

    /**
     * Saves the array callback and switches to mode 2 before the picker starts. The single-Uri
     * callback field is left as it was.
     */
    private void chooseFiles(ValueCallback<Uri[]> callback) {
        uriArrayCallback = callback;
        chooserMode = 2;
        openFileChooser();
    }

    /**
     * Removes session and persistent cookies, then the web view's form data, back history and
     * cache, including files on disk since clearCache gets true. createInstance must run first on
     * older versions, where CookieSyncManager.getInstance fails without it.
     */
    public void clearWebData() {
        CookieSyncManager.createInstance(ZKApplication.getInstance().getApplicationContext());
        CookieManager cm = CookieManager.getInstance();

        // From API 21 flush writes the cookie removal to storage. Older versions use the sync
        // manager to do the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cm.removeSessionCookies(null);
            cm.removeAllCookie();
            cm.flush();
        } else {
            cm.removeSessionCookies(null);
            cm.removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }

        webView.clearFormData();
        webView.clearHistory();
        webView.clearCache(true);

    }

    /**
     * @param pageType 进入当前页面的类型
     */
    public void loadUrl(ZKBaseActivity activity, String url, int pageType) {

        // pageType and activity are stored before the load starts, because page callbacks and
        // bridge handlers read them as soon as events arrive.
        this.pageType = pageType;
        this.activity = activity;

        // Page types 1 and 3 load without the progress dialog. For every other type,
        // onPageFinished dismisses the dialog.
        if (pageType != 1 && pageType != 3) {
            this.activity.showProgress();
        }

        // Registers this view with the host so the host can call back into it, for example for
        // goBack or the call* methods.
        activity.setWebView(this);

        LogUtil.log("tag", "loadUrl==" + url);
        webView.loadUrl(url);
        // 注册 Javascript 调用的方法
        registerJsHandlers();
    }

    /**
     * Returns true only when web history existed and one step back was taken. A false result lets
     * the caller handle back itself, for example by closing the screen.
     */
    public boolean goBack() {
        boolean isReturn = false;

        if (webView != null && webView.canGoBack()) {
            isReturn = true;
            webView.goBack();
        }

        return isReturn;
    }

    public boolean canGoBack() {
        boolean isCan = false;

        if (webView != null && webView.canGoBack()) {
            isCan = true;
        }

        return isCan;
    }

    public String getUrl() {
        return webView.getUrl();
    }

    /**
     * Asks the page's isZKWeb handler to respond. The callback treats any reply as readiness and
     * casts activity to MainActivityNew, so this method is meant for that host only.
     */
    public void callIsZkWeb() {
        if (webView != null) {
            LogUtil.log("viewWeb", "java call isZKWeb()");
            webView.callHandler("isZKWeb", "", new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                    LogUtil.log("viewWeb", "isZKWeb() onCallBack data:" + data);

                    ((MainActivityNew) activity).onWebReady();
                }
            });
        }
    }

    /**
     * Sends the page a userBack event with empty data. The reply is ignored.
     */
    public void callUserBack() {
        if (webView != null) {
            LogUtil.log("viewWeb", "java call userBack()");
            webView.callHandler("userBack", "", new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                }
            });
        }
    }

    // 把推送跳转数据发给web
    public void pushJump(String data) {
        // Forwards the push payload unchanged to the page's userPushJump handler. The page's reply
        // is ignored.
        if (webView != null) {
            LogUtil.log("viewWeb", "java call pushJump() data:" + data);
            webView.callHandler("userPushJump", data, new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                }
            });
        }
    }

    // 跳转收徒
    public void callJumpRecruit() {
        // Asks the page to open its recruit view through the jumpRecruit handler. No data is sent
        // and no reply is used.
        if (webView != null) {
            LogUtil.log("viewWeb", "java call jumpShouTu()");
            webView.callHandler("jumpRecruit", "", new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                }
            });
        }
    }

    // 显示加好友弹框
    public void callShowAddFriend() {
        // Asks the page to show its add-friend dialog. No data is sent and no reply is used.
        if (webView != null) {
            LogUtil.log("viewWeb", "java call showAddFriend()");
            webView.callHandler("showAddFriendDialog", "", new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                }
            });
        }
    }

    // 通知web刷新
    public void callRefresh() {
        // Asks the page to refresh its own data through the refresh handler. Unlike reloadPage,
        // the document is not reloaded.
        if (webView != null) {
            LogUtil.log("viewWeb", "java call webRefresh()");
            webView.callHandler("refresh", "", new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                }
            });
        }
    }

    /**
     * Must be called from the host's onActivityResult. Only request codes with every bit of
     * 0xf0000 set are handled, for example 0xf0003 passes and 0x10003 does not. A non-OK result
     * answers the pending chooser with null or an empty array, so a cancelled pick still
     * completes.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // 只处理图片选择器发起的请求
        if ((requestCode & 0xf0000) == 0xf0000) {
            if (resultCode == Activity.RESULT_OK) {
                // 调起系统相册及裁剪
                if (photoPicker != null)
                    photoPicker.onActivityResult(requestCode, data);
            } else {
                LogUtil.log("tag", "未选择图片");
                // 未选择图片
                if (chooserMode == 1) {
                    uriCallback.onReceiveValue(null);
                } else {
                    uriArrayCallback.onReceiveValue(new Uri[0]);
                }
            }
        }
    }

    /**
     * Runs a jump action from the page or a dialog button: first the type-specific navigation,
     * then the data flags. isCloseSelf == 1 finishes the host, which takes priority over
     * refreshFlag; otherwise refreshFlag == 1 marks the host for reload. A null action does
     * nothing.
     */
    private void handleJump(DialogHelper dialogHelper, tagJsJump jsJump) {
        if (jsJump != null) {
            switch (jsJump.type) {
                case 0: {

                    if (dialogHelper != null) {
                        dialogHelper.dismiss();
                    }
                    break;
                }
                case -1: {

                    if (dialogHelper != null) {
                        dialogHelper.dismiss();
                    }

                    activity.onBack();
                    break;

                }
                case 1:
                case 2:
                case 10:
                case 13: {
                    // Types 1, 2, 10 and 13 all open TaskListActivity and differ only in disIndex:
                    // 1 and 10 give "0", 13 gives "1", and 2 gives "2".
                    Bundle bundle = new Bundle();
                    if (jsJump.type == 10) {
                        bundle.putString("disIndex", "0");
                    } else if (jsJump.type == 13) {
                        bundle.putString("disIndex", "1");
                    } else if (jsJump.type == 1) {
                        bundle.putString("disIndex", "0");
                    } else {
                        bundle.putString("disIndex", "2");
                    }

                    // A positive titleBgColor is passed on as text and also stored in AppState as
                    // a real color via toColor. Zero or negative resets the shared color to 0, so
                    // a previous screen's color does not carry over.
                    if (jsJump.data != null && jsJump.data.titleBgColor > 0) {
                        bundle.putString("titleBg", "" + jsJump.data.titleBgColor);

                        AppState.titleBarColor = toColor(jsJump.data.titleBgColor);
                    } else {
                        AppState.titleBarColor = 0;
                    }
                    ActivityNavigator.startActivityWithBundle(activity, TaskListActivity.class, bundle);

                    break;
                }
                case 3: {
                    ActivityNavigator.startActivityWithBundle(activity, PicTaskListAty.class, null);
                    break;
                }
                case 4: {
                    try {
                        // Opens data.url externally. Any failure, including data being null, is
                        // swallowed by the empty catch.
                        Uri uri = Uri.parse(jsJump.data.url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(intent);
                    } catch (Exception e) {

                    }
                    break;
                }
                case 6: {
                    Bundle bundle = new Bundle();
                    if (jsJump.data != null && jsJump.data.titleBgColor > 0) {
                        bundle.putString("titleBg", "" + jsJump.data.titleBgColor);

                        AppState.titleBarColor = toColor(jsJump.data.titleBgColor);
                    } else {
                        AppState.titleBarColor = 0;
                    }
                    ActivityNavigator.startActivityWithBundle(activity, SetActivity.class, bundle);
                    break;
                }
                case 7: {
                    Bundle bundle = new Bundle();

                    // Types 7 and 12 pass the whole action as JSON under "data", so the target
                    // screen receives every field of the action, not just the URL.
                    Gson gson = new Gson();
                    bundle.putString("data", gson.toJson(jsJump));

                    ActivityNavigator.startActivityWithBundle(activity, WebActivity.class, bundle);
                    break;
                }
                case 11: {
                    Bundle bundle = new Bundle();
                    if (jsJump.data != null) {
                        // Unlike types 1 to 13 above, any non-zero color is forwarded here, and
                        // AppState.titleBarColor is left untouched.
                        if (jsJump.data.titleBgColor != 0) {
                            bundle.putString("titleBg", "" + jsJump.data.titleBgColor);
                        }
                        bundle.putString("url", jsJump.data.url);
                    }
                    ActivityNavigator.startActivityWithBundle(activity,
                            DuibaActivity.class, bundle);
                    break;
                }
                case 12: {

                    Bundle bundle = new Bundle();

                    Gson gson = new Gson();
                    bundle.putString("data", gson.toJson(jsJump));

                    ActivityNavigator.startActivityWithBundle(activity,
                            LargeTaskDetailActivity.class, bundle);
                    break;
                }

            }

            if (jsJump.data != null) {
                if (jsJump.data.isCloseSelf == 1) {
                    ActivityNavigator.finishActivity(activity);
                } else if (jsJump.data.refreshFlag == 1) {
                    activity.setNeedReload(true);

                    // Only type 12 reads largeTask, so RefreshTime is used only for that type.
                    if (jsJump.type == 12) {
                        activity.onRefreshInterval(jsJump.data.largeTask.RefreshTime);
                    }
                }
            }
        }
    }

    /**
     * 颜色处理：把 RRRGGGBBB 形式的十进制数转换为颜色值
     *
     * @param packedRgb
     * @return
     */
    public int toColor(int packedRgb) {
        // Splits the decimal number into three-digit groups. For example 255128000 gives red
        // 255128000/1000000 = 255, green (255128000/1000)%1000 = 128 and blue 255128000%1000 = 0,
        // that is rgb(255, 128, 0). Groups above 255 are passed to Color.rgb unchanged.
        int red, green, blue;

        red = packedRgb / 1000000;
        green = (packedRgb / 1000) % 1000;
        blue = packedRgb % 1000;

        return Color.rgb(red, green, blue);
    }

    // 是否是腾讯X5内核
    public boolean isX5Core() {
        // Same test as the onIsX5 handler: true only when the X5 extension object exists.
        boolean flag = false;

        if (webView != null && webView.getX5WebViewExtension() != null) {
            flag = true;
        }

        return flag;
    }

    /**
     * Must be called when the host is torn down, because the receiver is held by the context it
     * was registered on. The flag makes repeated calls harmless.
     */
    public void release() {
        if (receiverRegistered) {
            receiverRegistered = false;
            getContext().unregisterReceiver(networkReceiver);
        }
    }

}
