/*
 * Connects a web page shown in a WebView to its hosting activity, in both directions. Most calls
 * from the page go through @JavascriptInterface methods that post a task to the Handler made in
 * the constructor, so the work runs on the thread that built this object. The static helpers take
 * the JsObject explicitly and act on its activity and webView; handleJump turns a parsed jump
 * request into an activity start, a dialog close or a page finish. Native code talks back by
 * loading javascript: URLs that call page functions with escaped string arguments. clickOnJump
 * keeps the last jump text and time so repeated taps are dropped.
 */
package cn.seltetia.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.model.tagJsJump;
import cn.seltetia.utils.ActivityUtils;
import cn.seltetia.view.ViewDialog;

import com.brasarel.event.EventCenter;
import com.brasarel.util.Logger;
import com.brasarel.util.ToastUtils;
import com.google.gson.Gson;
import com.tencent.smtt.sdk.WebView;
import com.tracker.sdk.core.ClickTracker;

public class JsObject {

    ZKBaseActivity activity;
    WebView webView;
    private String lastJumpUrl;
    private long lastClickTime;
    private Handler handler;

    public JsObject(ZKBaseActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.activity.setJsObject(this);
        // The no-argument Handler binds to the Looper of the constructing thread, so this object
        // must be built on a thread that has one, normally the UI thread.
        handler = new Handler();
    }

    /**
     * Broadcasts through EventCenter with fixed arguments and no payload.
     */
    static void postEvent() {
        EventCenter.getInstance().post(10, 0, null);
    }

    /**
     * Opens the target described by a jump request from the web page, then closes
     * or refreshes the current page if the request asks for it.
     */
    static void handleJump(JsObject object, ViewDialog dialog, tagJsJump jump) {
        // A null request does nothing at all, including the close or refresh step after the
        // switch.
        if (jump == null) {
            return;
        }
        switch (jump.type) {
            case -1:
                if (dialog != null) {
                    dialog.close();
                }
                ActivityUtils.finishActivity(object.activity);
                break;
            case 0:
                if (dialog != null) {
                    dialog.close();
                }
                break;
            case 1:
            case 2:
            case 3:
            case 10: {
                Bundle bundle = new Bundle();
                // disIndex mapping traced: type 10 gives "1", type 1 gives "0", types 2 and 3 pass
                // through as "2" and "3".
                if (jump.type == 10) {
                    bundle.putString("disIndex", "1");
                } else if (jump.type == 1) {
                    bundle.putString("disIndex", "0");
                } else {
                    bundle.putString("disIndex", String.valueOf(jump.type));
                }
                if (jump.data != null && jump.data.titleBgColor != 0) {
                    bundle.putString("titleBg", String.valueOf(jump.data.titleBgColor));
                }
                ActivityUtils.startActivity(object.activity, TaskListActivity.class, bundle);
                break;
            }
            case 4:
                // A missing data object or a URL no app can open throws here; the exception is
                // swallowed, so the jump silently does nothing.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jump.data.url));
                    object.activity.startActivity(intent);
                } catch (Exception e) {
                }
                break;
            case 5: {
                Bundle bundle = new Bundle();
                // The whole request is serialized under "data"; LargeTaskDetailActivity.initViews
                // parses it back with JsonUtils, reading data.url, title, titleBgColor and
                // largeTask.
                bundle.putString("data", new Gson().toJson(jump));
                ActivityUtils.startActivity(object.activity, WebActivity.class, bundle);
                break;
            }
            case 6: {
                Bundle bundle = new Bundle();
                // Only positive colors are passed here, while the other cases pass any non-zero
                // color.
                if (jump.data != null && jump.data.titleBgColor > 0) {
                    bundle.putString("titleBg", String.valueOf(jump.data.titleBgColor));
                }
                ActivityUtils.startActivity(object.activity, SetActivity.class, bundle);
                break;
            }
            case 11: {
                Bundle bundle = new Bundle();
                if (jump.data != null) {
                    if (jump.data.titleBgColor != 0) {
                        bundle.putString("titleBg", String.valueOf(jump.data.titleBgColor));
                    }
                    bundle.putString("url", jump.data.url);
                }
                ActivityUtils.startActivity(object.activity, DuibaActivity.class, bundle);
                break;
            }
            case 12: {
                Bundle bundle = new Bundle();
                bundle.putString("data", new Gson().toJson(jump));
                ActivityUtils.startActivity(object.activity, LargeTaskDetailActivity.class, bundle);
                break;
            }
            default:
                break;
        }
        // Runs after every type, including unknown ones that fall to default; isCloseSelf wins, so
        // refreshFlag is only looked at when the page is not being closed.
        if (jump.data != null) {
            if (jump.data.isCloseSelf == 1) {
                ActivityUtils.finishActivity(object.activity);
            } else if (jump.data.refreshFlag == 1) {
                object.activity.refresh();
            }
        }
    }

    static void loadPage(JsObject object, String url) {
        // A null or empty URL is ignored and the current page stays loaded.
        if (!TextUtils.isEmpty(url)) {
            object.webView.loadUrl(url);
        }
    }

    static void showRestoreSuccessDialog(JsObject object) {
        ViewDialog dialog = new ViewDialog(object.activity);
        // Back and outside taps are both disabled below, so the listener set for button 2 is the
        // only way the dialog is dismissed.
        dialog.setButtonListener(2, new RestoreDialogListener(object, dialog));
        dialog.setTitleText("\u627e\u56de\u5e10\u53f7\u6210\u529f");
        dialog.setContentText("\u8f6f\u4ef6\u9700\u8981\u91cd\u65b0\u767b\u5f55\u60a8\u627e\u56de\u7684\u8d5a\u5ba2\u53f7");
        dialog.setIconRes(2130837590);
        dialog.setButtonText("\u597d\u7684");
        dialog.setCancelOnBack(false);
        dialog.setCancelOnOutside(false);
        dialog.showDialog();
    }

    // Escapes a value placed inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        // Returning null makes the concatenating callers write the word null inside the quotes, so
        // the page receives the string 'null'.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped so the backslash added before each
        // quote is not doubled again; for example it's becomes it\'s and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public final void pushJump(String jumptype, String jumpExtra) {
        // Both arguments go into single-quoted literals, which is why escapeJs handles exactly
        // backslash and single quote.
        this.webView.loadUrl("javascript:selteTiaHelperTool.wPushJump('" + escapeJs(jumptype) + "','"
                + escapeJs(jumpExtra) + "')");
    }

    public final void shareResult(String shareid, String share_object, String result) {
        Logger.debug("tag", "share back to web: channel==" + share_object + ",result==" + result);
        this.webView.loadUrl("javascript:selteTiaHelperTool.shareResultJump('" + escapeJs(shareid) + "','"
                + escapeJs(share_object) + "','" + escapeJs(result) + "')");
    }

    /**
     * Example of the one-second filter: the same data at 0 ms and 600 ms drops the second call and
     * moves lastClickTime to 600, so a third at 1500 ms is also dropped; different data, or an
     * empty last value, always goes through.
     */
    @JavascriptInterface
    public void clickOnJump(String jumpData) {
        // Ignore the same jump repeated within one second.
        if (!TextUtils.isEmpty(this.lastJumpUrl) && this.lastJumpUrl.equals(jumpData) && System.currentTimeMillis() - this.lastClickTime < 1000) {
            this.lastClickTime = System.currentTimeMillis();
            return;
        }
        this.lastJumpUrl = jumpData;
        this.lastClickTime = System.currentTimeMillis();
        // Tracking happens on the calling thread before the jump task is queued.
        ClickTracker.track(jumpData);
        this.handler.post(new JumpTask(this, jumpData));
    }

    @JavascriptInterface
    public void clickOnShare(final String share_object) {
        Logger.debug("tag", "js to share type==" + share_object);
        this.handler.post(new ShareTask(this, share_object));
    }

    @JavascriptInterface
    public void clickOnShareBySys(final String share_object, final String shareid, final String picData, final String content) {
        Logger.debug(
                "tag",
                "clickOnShareBySys js to share type==" + share_object + "\nshareid==" + shareid + "\ncontent==" + content
                        + "\npicData==.....");
        // The log replaces picData with dots, but the full value is still handed to the task.
        this.handler.post(new SystemShareTask(this, share_object, shareid, picData, content));
    }

    @JavascriptInterface
    public void clickOnVersionUpdate() {
        this.handler.post(new VersionUpdateTask(this));
    }

    @JavascriptInterface
    public void exit() {
        // Unlike most bridge calls this one is not posted to the handler; closePage runs directly
        // on the thread that delivered the call.
        this.activity.closePage();
    }

    @JavascriptInterface
    public void onlineService(final String url) {
        Logger.debug("tag", "onlineService data==" + url);
        this.handler.post(new OnlineServiceTask(this, url));
    }

    @JavascriptInterface
    public void restoreSuccess() {
        this.handler.post(new RestoreSuccessTask(this));
    }

    @JavascriptInterface
    public void showDialog(final String jsonData) {
        Logger.debug("tag", "showDialog data==" + jsonData);
        this.handler.post(new ShowDialogTask(this, jsonData));
    }

    @JavascriptInterface
    public void showToast(final String message, final String isLong) {
        // Only the exact text "1" selects a long toast; null, empty or any other value gives a
        // short one.
        if (TextUtils.isEmpty(isLong) || !isLong.equals("1")) {
            ToastUtils.getInstance().show(message, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.getInstance().show(message, Toast.LENGTH_LONG);
        }
    }

    @JavascriptInterface
    @SuppressLint("NewApi")
    public void textCopy(String text, String msg) {
        try {
            // API 11 and later use the content ClipboardManager with the clip label "url"; older
            // versions use the text ClipboardManager.
            if (Build.VERSION.SDK_INT >= 11) {
                ((ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("url", text));
            } else {
                android.text.ClipboardManager clip = (android.text.ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clip != null) {
                    clip.setText(text);
                }
            }
            // Any exception in the copy ends the call silently, so the toast is skipped as well.
            if (!TextUtils.isEmpty(msg)) {
                ToastUtils.getInstance().show(msg, Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void tokenInvalid() {
        this.handler.post(new TokenInvalidTask(this));
    }

}
