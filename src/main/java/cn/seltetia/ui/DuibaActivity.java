/*
 * Shows the page from the url extra in a WebView and turns marker words in followed links into
 * navigation between stacked instances of this activity. Every open instance is kept in the static
 * pageStack, pushed in initListeners and removed in closeActivity, so a link can open a child
 * page, close the current one, or close everything above the root. A child returns a replacement
 * URL through result code 100. onResume either reloads a flagged page or calls the page's own
 * hook. Page script calls into the app through DuibaObject.
 */
package cn.seltetia.ui;

import android.webkit.JavascriptInterface;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;

import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.utils.ActivityUtils;
import cn.seltetia.view.ViewTitle;

import com.brasarel.util.Logger;
import com.brasarel.util.ToastUtils;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.util.Stack;

public class DuibaActivity extends ZKBaseActivity {
    /**
     * Shared by all pages; localRefresh calls from the page are ignored while it is null.
     */
    public static JsBridge jsBridge;
    /**
     * Consumed by onResume of the first resumed page whose URL contains homePath past index 0;
     * that page reloads once and clears the flag.
     */
    public static boolean reloadOnResume = false;
    public static String homePath = "/chome/index";
    /**
     * Built once from the first WebView's default agent plus a suffix, then reused for every later
     * page.
     */
    private static String userAgent;
    /**
     * Open instances in opening order: index 0 is the root page and the top is the newest. The
     * stack is created lazily in initViews and is never reset.
     */
    private static Stack<DuibaActivity> pageStack;
    protected String url;
    /**
     * Set on the root page by dbbackrootrefresh so that its next onResume reloads the original url
     * extra.
     */
    protected Boolean needReload = Boolean.valueOf(false);
    protected Boolean loadFailed = Boolean.valueOf(false);
    protected WebView webView;
    ViewTitle titleView;
    /**
     * Parsed from the titleBg extra and passed on to child pages; a value of 0 or less selects the
     * default title colour resource.
     */
    private int titleBgColor;
    /**
     * Used both as the request code when starting child pages and as the result code a child sends
     * back, which is why onActivityResult checks for 100.
     */
    private int requestCode = 100;

    @Override
    protected final void initViews() {
        url = getIntent().getStringExtra("url");
        if (pageStack == null) {
            pageStack = new Stack();
        }
        String bg = getIntent().getStringExtra("titleBg");
        if (TextUtils.isEmpty(bg)) {
            titleBgColor = 0;
        } else {
            titleBgColor = Integer.valueOf(bg).intValue();
        }
    }

    @Override
    protected final void initData() {
        setContentView(R.layout.activity_duiba);
    }

    @Override
    protected final void initListeners() {
        if (TextUtils.isEmpty(url)) {
            ToastUtils.getInstance().show("数据错误", 0);
            ActivityUtils.close(this);
            return;
        }
        // The page is pushed only after the url check, so a page closed for a missing url never
        // enters the stack.
        pageStack.push(this);
        titleView = (ViewTitle) findViewById(R.id.title);
        titleView.attachTitle(this, "");
        if (titleBgColor > 0) {
            titleView.setBackgroundRgb(titleBgColor);
        } else {
            titleView.setBgColor(R.color.duiba_title_bg);
        }
        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // Flag bit 2 is ApplicationInfo.FLAG_DEBUGGABLE, so content debugging is turned on only in
        // debuggable builds on API 19 and above.
        if (Build.VERSION.SDK_INT >= 19 && (getApplicationInfo().flags & 2) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSaveFormData(true);
        settings.setSavePassword(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        settings.setSupportZoom(true);
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT > 8) {
            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }
        settings.setSupportMultipleWindows(true);
        webView.setLongClickable(true);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        // Page script reaches DuibaObject as window.duiba_app; bridge calls arrive on a background
        // thread, which is why its methods post their work to the WebView.
        webView.addJavascriptInterface(new DuibaObject(this), "duiba_app");
        if (userAgent == null) {
            userAgent = webView.getSettings().getUserAgentString() + " Duiba/1.0.8";
        }
        webView.getSettings().setUserAgentString(userAgent);
        webView.setWebChromeClient(new DuibaChromeClient(this));
        webView.setWebViewClient(new DuibaWebViewClient(this));
        webView.loadUrl(url);
    }

    /**
     * Decides how a URL the page navigates to is handled. Returning true means it was handled
     * here, and false leaves it to the WebView. The checks run in order, and the first match wins.
     */
    protected final boolean shouldOverrideUrl(WebView view, String url) {
        Logger.d("tag", "url==" + url);
        Uri uri = Uri.parse(url);
        // The page's own URL is loaded again directly.
        if (this.url.equals(url)) {
            view.loadUrl(url);
        } else if (url.startsWith("tel:")) {
            startActivity(new Intent("android.intent.action.DIAL", uri));
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // For http(s) URLs the path is checked before the markers: /client/dbshare is
            // swallowed, and /client/dblogin posts a login runnable to the WebView.
            if ("/client/dbshare".equals(uri.getPath())) {
                return true;
            }
            if ("/client/dblogin".equals(uri.getPath())) {
                webView.post(new DbLoginRunnable(this));
            } else if (url.contains("dbnewopen")) {
                // Open the link in a new page of this activity
                Intent intent = new Intent();
                intent.setClass(this, getClass());
                // The marker is replaced with none so the child does not open yet another page for
                // the same URL, and the child inherits this page's title colour.
                intent.putExtra("url", url.replace("dbnewopen", "none"));
                intent.putExtra("titleBg", String.valueOf(titleBgColor));
                startActivityForResult(intent, requestCode);
                overridePendingTransition(2130968578, 0);
            } else if (url.contains("dbbackrefresh")) {
                // Order matters here: dbbackrefresh, dbbackrootrefresh and dbbackroot all contain
                // dbback, and dbbackrootrefresh contains dbbackroot, so the longer markers are
                // tested first. This branch hands the cleaned URL to the parent as result 100 and
                // closes this page.
                Intent intent = new Intent();
                intent.putExtra("url", url.replace("dbbackrefresh", "none"));
                setResult(requestCode, intent);
                closeActivity(this);
            } else if (url.contains("dbbackrootrefresh")) {
                // With only one page open, this page simply closes. Otherwise the root is marked
                // to reload from its url extra on resume, and every page above it is closed.
                if (pageStack.size() == 1) {
                    closeActivity(this);
                } else {
                    pageStack.get(0).needReload = Boolean.valueOf(true);
                    closePagesAboveRoot();
                }
            } else if (url.contains("dbbackroot")) {
                if (pageStack.size() == 1) {
                    closeActivity(this);
                } else {
                    closePagesAboveRoot();
                }
            } else if (url.contains("dbback")) {
                closeActivity(this);
            } else if (url.endsWith(".apk") || url.contains(".apk?")) {
                // APK links go to the system as a view intent instead of being loaded.
                startActivity(new Intent("android.intent.action.VIEW", uri));
            } else {
                // Any other web URL is loaded in this same page.
                view.loadUrl(url);
            }
        } else {
            PackageManager packageManager = getPackageManager();
            Intent it = new Intent("android.intent.action.VIEW");
            it.setData(uri);
            // Other schemes open in another app only if one resolves the intent; 65536 is
            // MATCH_DEFAULT_ONLY. With no match, returning false leaves the URL to the WebView.
            if (packageManager.queryIntentActivities(it, 65536).size() <= 0) {
                return false;
            }
            startActivity(it);
        }
        return true;
    }

    public static void closeAllPages() {
        if (pageStack != null) {
            // The size is read once because pop shrinks the stack; pages close top first, and the
            // toast shows only when at least one page was open.
            int size = pageStack.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    ActivityUtils.close(pageStack.pop());
                }
                ToastUtils.getInstance().show("请重新进入福利商城", 0);
            }
        }
    }

    private static void closeActivity(Activity activity) {
        if (activity != null) {
            // Removes this exact instance wherever it sits, so a page that is not on top can still
            // leave the stack.
            pageStack.remove(activity);
            ActivityUtils.close(activity);
        }
    }

    // Closes every page above the root one
    private static void closePagesAboveRoot() {
        int size = pageStack.size();
        // Pops size - 1 times; for example, with 4 pages it closes 3 and leaves the root at index
        // 0.
        for (int i = 0; i < size - 1; i++) {
            ActivityUtils.close(pageStack.pop());
        }
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final void closePage() {
        // Result 99 is not the 100 that makes a parent load a new URL, so a plain close changes
        // nothing in the parent.
        setResult(99, new Intent());
        closeActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a child's dbbackrefresh result, code 100 with a url, replaces this page's url and
        // loads it. Clearing needReload stops the onResume that follows from reloading the old url
        // extra.
        if (resultCode == 100 && data.getStringExtra("url") != null) {
            url = data.getStringExtra("url");
            webView.loadUrl(url);
            needReload = Boolean.valueOf(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the page instead of moving back through WebView history.
        if (keyCode != 4) {
            return super.onKeyDown(keyCode, event);
        }
        closePage();
        return true;
    }

    @Override
    @SuppressLint({"NewApi"})
    protected void onResume() {
        super.onResume();
        // The three cases are exclusive: a pending reload from the url extra, a one-time home page
        // reload, or else the page's onDBNewOpenBack hook is called if the page defines it.
        if (needReload.booleanValue()) {
            url = getIntent().getStringExtra("url");
            webView.loadUrl(url);
            needReload = Boolean.valueOf(false);
        } else if (reloadOnResume && url.indexOf(homePath) > 0) {
            webView.reload();
            reloadOnResume = false;
        } else if (Build.VERSION.SDK_INT >= 19) {
            // evaluateJavascript exists from API 19; older versions run the same snippet through a
            // javascript: URL.
            webView.evaluateJavascript("if(window.onDBNewOpenBack){onDBNewOpenBack()}", new JsResultCallback(this));
        } else {
            webView.loadUrl("javascript:if(window.onDBNewOpenBack){onDBNewOpenBack()}");
        }
    }

    /**
     * Exposed to page script; each method only posts a runnable to the WebView, so the real work
     * runs on the UI thread.
     */
    static class DuibaObject {
        final DuibaActivity activity;

        DuibaObject(DuibaActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void localRefresh(String clickTracks) {
            // Calls made before jsBridge is set are dropped.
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
}
