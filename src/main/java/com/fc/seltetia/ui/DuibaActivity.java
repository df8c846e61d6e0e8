/*
 * Hosts a web store in a Tencent-SDK WebView and lets the page drive native navigation. Each
 * instance that has a URL pushes itself onto the shared static activityStack. Links carrying
 * marker words (dbnewopen, dbbackrefresh, dbbackrootrefresh, dbbackroot, dbback) open a child
 * page, return a URL to the parent, or pop back to the root. The duiba_app JavaScript bridge can
 * close every page, copy a code, or call the static refreshCallback. finishActivity,
 * finishUpperPages and finishAllPages remove pages from the stack as they finish them.
 */
package com.fc.seltetia.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.view.ViewTitle;
import com.brasarel.util.SystemUtil;
import com.brasarel.util.Toaster;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.List;
import java.util.Stack;

public class DuibaActivity extends ZKBaseActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child sends result 100 for dbbackrefresh. The parent loads the returned URL and clears
        // needRefresh, so onResume does not then reload the original intent URL.
        if (resultCode == 100 && data.getStringExtra("url") != null) {
            currentUrl = data.getStringExtra("url");
            webView.loadUrl(currentUrl);
            needRefresh = false;
        }
    }
    /**
     * Serves as the request code for child pages and as the result code for dbbackrefresh, so it
     * must stay equal to the literal 100 that onActivityResult checks.
     */
    private int requestCode = 100;

    /**
     * Marks the home page: onResume acts on needReload only when currentUrl contains this path
     * after index 0.
     */
    public static String homePath = "/chome/index";

    protected String currentUrl;
    protected WebView webView;
    /**
     * Set on the root page by dbbackrootrefresh, which makes onResume reload the root's original
     * intent URL.
     */
    protected boolean needRefresh = false;

    /**
     * Static, so one flag serves every instance, and the first resumed page whose URL holds
     * homePath consumes it.
     */
    public static  boolean needReload = false;

    private ViewTitle titleView;

    private static String userAgent;

    // 回调接口
    public interface RefreshCallback {
        void onLocalRefresh(WebView webView, String callbackName);
    }

    /**
     * Static hook that the page's localRefresh calls with the given name; while it is null, those
     * calls are dropped.
     */
    public static RefreshCallback refreshCallback ;

    /**
     * Exposed to page script as duiba_app. Bridge calls arrive on a background thread, so each
     * method posts its work to the WebView's thread.
     */
    class DuibaObject {
        @JavascriptInterface
        public void login() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    finishAllPages();
                }
            });
        }

        @JavascriptInterface
        public void copyCode(String str) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    SystemUtil.copyToClipboard(str, "已复制，券码为：" + str);
                }
            });

        }

        @JavascriptInterface
        public void localRefresh(final String types) {

            if (refreshCallback != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshCallback.onLocalRefresh(webView, types);
                    }
                });
            }

        }
    }



    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_duiba);
    }

    @Override
    protected void initView() {
        // The stack is created once and then shared by every instance that follows.
        currentUrl = getIntent().getStringExtra("url");

        if(activityStack == null){
            activityStack = new Stack<DuibaActivity>();
        }

        String color = getIntent().getStringExtra("titleBg");

        if(!TextUtils.isEmpty(color)){
            // titleBg carries a decimal int as text, as handleUrl writes it for child pages; when
            // it is absent, 0 selects the default title colour.
            titleBgColor = Integer.valueOf(color);
        }else{
            titleBgColor = 0;
        }

    }

    private int titleBgColor;
    @Override
    protected void initListener() {
        // Without a URL the page closes before it is pushed, so the stack never holds a page that
        // loaded nothing.
        if(TextUtils.isEmpty(currentUrl)){
            Toaster.getInstance().show("数据错误", Toast.LENGTH_SHORT);
            ActivityNavigator.finishActivity(DuibaActivity.this);
            return;
        }

        //增加到层级列表
        activityStack.push(this);

        titleView = (ViewTitle)findViewById(R.id.title);

        titleView.setTitleText(this, "");

        // Only positive values are applied as RGB. Zero or below, including any colour int with
        // the top bit set, uses R.color.title_bg.
        if(titleBgColor > 0){
            titleView.setBgColorRgb(titleBgColor);
        }else{
            titleView.setBgColor(R.color.title_bg);
        }

        webView = (WebView) findViewById(R.id.webView);

        configureWebView();
        webView.loadUrl(currentUrl);
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page content is switched on only for debuggable builds.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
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

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }

        settings.setSupportMultipleWindows(true);

        webView.setLongClickable(true);

        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        // Registered before initListener's first loadUrl, so scripts on the first page already see
        // duiba_app.
        webView.addJavascriptInterface(new  DuibaObject(), "duiba_app");
        // Built from the first WebView's default string and cached statically for every later
        // page.
        if(userAgent == null){
            userAgent = webView.getSettings().getUserAgentString() + " Duiba/1.0.8";
        }

        webView.getSettings().setUserAgentString(userAgent);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                titleView.setTitleText(DuibaActivity.this, title);
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url){
                return handleUrl(webView, url);
            }
        });
    }

    /**
     * Returning true tells the WebView not to load the URL itself. For http(s) links, two client
     * paths are consumed first and then the marker words are checked with contains, in order.
     * dbbackrootrefresh must come before dbbackroot, and dbbackroot before dbback, because each
     * longer marker contains the shorter one. Example: "...?dbbackroot=1" misses dbnewopen,
     * dbbackrefresh and dbbackrootrefresh, then matches dbbackroot.
     */
    protected boolean handleUrl(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // A URL equal to the current one loads in place, before any marker check.
        if(currentUrl.equals(url)){
            view.loadUrl(url);
        }else if (url.startsWith("tel:")) {

            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);

        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            if("/client/dbshare".equals(uri.getPath())){
                return true;
            }else if("/client/dblogin".equals(uri.getPath())){
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        finishAllPages();
                    }
                });
                return true;
            }

            // Opens a child page of the same class. The marker is replaced by "none" so the
            // child's own URL is not read as another open request, and the title colour is passed
            // on as text.
            if(url.contains("dbnewopen")){
                final Intent intent = new Intent();
                intent.setClass(this, this.getClass());
                intent.putExtra("url", url.replace("dbnewopen", "none"));
                intent.putExtra("titleBg", "" + titleBgColor);

                startActivityForResult(intent, requestCode);
                this.overridePendingTransition(R.anim.activity_zoom_in, 0);

            }else if(url.contains("dbbackrefresh")){
                String newUrl = url.replace("dbbackrefresh", "none");

                Intent intent = new Intent();
                intent.putExtra("url", newUrl);
                // The parent receives newUrl in onActivityResult and loads it there.
                setResult(requestCode, intent);

                finishActivity(this);
            }else if(url.contains("dbbackrootrefresh")){

                // At the root there is nothing above, so the page closes itself. Otherwise the
                // root is flagged to refresh and every page above it is popped.
                if(activityStack.size() == 1){
                    finishActivity(this);
                }else{
                    activityStack.get(0).needRefresh = true;
                    finishUpperPages();
                }

            }else if(url.contains("dbbackroot")){
                if(activityStack.size() == 1){
                    finishActivity(this);
                }else{
                    finishUpperPages();
                }
            }else if(url.contains("dbback")){
                finishActivity(this);
            }else if(url.endsWith(".apk") || url.contains(".apk?")){
                // APK links go to the system viewer instead of the WebView.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }else{
                view.loadUrl(url);
            }
        } else {

            // Other schemes open in an app if one resolves them. If none does, returning false
            // lets the WebView try the URL itself.
            PackageManager pm = getPackageManager();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);

            List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (resInfo.size() > 0) {
                startActivity(intent);
            } else {
                return false;
            }
        }
        return true;
    }

    private static Stack<DuibaActivity> activityStack;

    /**
     * Size is read once because each pop shrinks the stack. Every page is finished, the caller
     * included, followed by a toast. An empty stack does nothing and shows no toast.
     */
    public void finishAllPages(){
        if(activityStack != null){
            int size = activityStack.size();
            if(size > 0){
                for(int i = 0; i < size; i++){
                    DuibaActivity page =  activityStack.pop();
                    ActivityNavigator.finishActivity(page);
                }

                Toaster.getInstance().show("请重新进入福利商城", Toast.LENGTH_SHORT);

            }
        }
    }

    /**
     * Pops all but the bottom entry, so the root remains. Example: with size 4 the loop pops three
     * times, leaving index 0.
     */
    public void finishUpperPages() {
        int size = activityStack.size();
        for(int i=0; i<size - 1; i++){
            DuibaActivity page =  activityStack.pop();
            ActivityNavigator.finishActivity(page);
        }
    }

    /**
     * Removes the activity from the stack by identity, since Activity keeps Object.equals, and
     * then finishes it. A null argument is ignored.
     */
    public void finishActivity(Activity act) {
        if(act != null){
            activityStack.remove(act);
            ActivityNavigator.finishActivity(act);
        }
    }

    @Override
    public void onBack() {
        // Result 99 is not the 100 that onActivityResult accepts, so the parent keeps its page and
        // instead runs onDBNewOpenBack in onResume.
        setResult(99, new Intent());
        finishActivity(DuibaActivity.this);
    }

    @Override
    public void setNeedReload(boolean reload) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checks run in priority order: a root refresh reloads the intent URL, a pending home
        // reload refreshes the page, and otherwise the page is told it regained focus.
        if(needRefresh){
            currentUrl = getIntent().getStringExtra("url");
            webView.loadUrl(currentUrl);
            needRefresh = false;
        }else if(needReload && currentUrl.indexOf(homePath) > 0){
            webView.reload();
            needReload = false;
        }else{
            // evaluateJavascript exists from KITKAT on. Older versions run the same script through
            // a javascript: URL, and the result is ignored either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript("if(window.onDBNewOpenBack){onDBNewOpenBack()}", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object s) {
                        handleValue((String)s);
                    }

                    public void handleValue(String value) {
                    }
                });
            }else{
                webView.loadUrl("javascript:if(window.onDBNewOpenBack){onDBNewOpenBack()}");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through onBack so the stack entry and result code are handled, not just the
        // default finish.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
