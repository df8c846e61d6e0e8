/*
 * Shows a web page with a configurable title bar, set up from intent extras. initView reads either
 * flat extras or a JSON "data" extra parsed into a tagJsJump. It fills the fields that initData
 * uses to build the title bar and the optional top-right button, and that initListener uses to
 * load the URL. Through base-class callbacks, the page can trigger a follow-up dialog after
 * loading, a delayed reload on resume and a changed title. Jumps from the top-right button open
 * other screens and may close this page or mark it for reload.
 */
package com.fc.seltetia.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.model.tagJsJump;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.JsonParser;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.ViewTitle;
import com.fc.seltetia.view.ViewWebNew;
import com.brasarel.util.Toaster;
import com.google.gson.Gson;

import org.json.JSONObject;

public class WebActivity extends ZKBaseActivity {
    private ViewTitle titleView;
    private String url;
    private String title;
    private tagJsJump jump;
    private ViewWebNew webView;
    private RelativeLayout rightTopLayout;
    private TextView rightTopButton;
    /**
     * A value of 1 makes every successful page load show the submit dialog.
     */
    private int doNext;
    private int titleBgColor;
    private int unableBack;
    /**
     * When 1, back first steps through web history before the page closes.
     */
    private int canGoBack;
    private int autoTitle;
    /**
     * Set only from flat extras; with JSON data it stays 0, so the close button and the slide-out
     * exit are off.
     */
    private int showClose;
    /**
     * Set by handleJump or by the page; the next onResume consumes it once.
     */
    private boolean needReload;
    /**
     * Time of the last onRefreshInterval call, in milliseconds, not the time of onPause.
     */
    private long pauseTime;
    private long refreshInterval;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setMemoryCheckEnabled(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        // doNext is read in both branches; the remaining fields come from one source or the other.
        doNext = getIntent().getIntExtra("doNext", 0);
        String data = getIntent().getStringExtra("data");
        if (TextUtils.isEmpty(data)) {
            url = getIntent().getStringExtra("url");
            title = getIntent().getStringExtra("title");
            autoTitle = getIntent().getIntExtra("autoTitle", 0);
            showClose = getIntent().getIntExtra("showClose", 0);
            // The flat form requires both url and title.
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) {
                finishWithDataError();
            }
        } else {
            try {
                JSONObject object = new JSONObject(data);
                // Any parse failure, including missing data inside the JSON, lands in the catch
                // and clears jump.
                jump = JsonParser.fromJson(object, tagJsJump.class);
                url = jump.data.url;
                title = jump.data.title;
                titleBgColor = jump.data.titleBgColor;
                unableBack = jump.data.unableBack;
                canGoBack = jump.data.canGoBack;
                autoTitle = jump.data.autoTitle;
            } catch (Exception e) {
                // With jump null, initData hides the top-right button and keeps the title bar.
                jump = null;
                finishWithDataError();
            }
        }
    }

    @Override
    public void onPageLoaded(boolean success, String url) {
        super.onPageLoaded(success, url);
        // With doNext == 1 the dialog cannot be dismissed by back or an outside touch. Confirming
        // runs onBack, which steps back in web history or closes the page.
        if (success) {
            // Example: with doNext set to 1, a page that loads successfully twice shows the dialog
            // twice.
            if (doNext == 1) {
                final DialogHelper dialog = new DialogHelper(this);
                dialog.show(2, new DialogListener() {
                    @Override
                    public void onConfirm() {
                        super.onConfirm();
                        dialog.dismiss();
                        onBack();
                    }
                });
                dialog.setTitle("提交成功，请等待审核！");
                dialog.setContent("");
                dialog.setButtonText("继续下一个任务");
                dialog.setCancelableOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.setButtonTextColor(Color.parseColor("#6447b5"));
                dialog.showDialog();
            }
        }
    }

    // Shows a data error toast and closes the page.
    private void finishWithDataError() {
        Toaster.getInstance().show("数据错误", Toast.LENGTH_SHORT);
        this.finish();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web);
        webView = (ViewWebNew) findViewById(R.id.viewWeb);
        titleView = (ViewTitle) findViewById(R.id.title);
        titleView.setTitleText(this, title);
        if (showClose == 1) {
            titleView.showCloseButton();
        }
        // 0 means no color was given, so the default title background is used.
        if (titleBgColor != 0) {
            titleView.setBgColorRgb(titleBgColor);
        } else {
            titleView.setBgColor(R.color.title_bg);
        }
        rightTopLayout = (RelativeLayout) findViewById(R.id.rtRL);
        rightTopButton = (TextView) findViewById(R.id.rtBtn);

        // The button appears only when the JSON form supplied a label; a click runs the nested
        // rightTopBtn jump.
        if (jump != null && !TextUtils.isEmpty(jump.data.rightTopBtnText)) {
            rightTopLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleJump(jump.data.rightTopBtn);
                }
            });
            rightTopButton.setText(jump.data.rightTopBtnText);
        } else {
            rightTopLayout.setVisibility(View.GONE);
        }

        if (jump != null && jump.data.noTitleBar == 1) {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores a null jump. Otherwise it opens the screen for the jump's type, then applies the
     * close or reload flag.
     */
    private void handleJump(tagJsJump jump) {
        if (jump == null) {
            return;
        }
        switch (jump.type) {
            case 0:
                break;
            case 1:
            case 2:
            case 3:
                Bundle bundle = new Bundle();
                // Example: type 2 gives disIndex "2", while types 1 and 3 give "0"; both values
                // are stored as strings.
                bundle.putString("disIndex", "" + (jump.type == 2 ? 2 : 0));
                if (jump.data != null && jump.data.titleBgColor != 0) {
                    bundle.putString("titleBg", "" + jump.data.titleBgColor);
                }
                ActivityNavigator.startActivityWithBundle(this, TaskListActivity.class, bundle);
                break;
            case 4:
                // Type 4 hands the URL to whatever app handles it; jump.data is read directly
                // here, so it must be present.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jump.data.url));
                startActivity(intent);
                break;
            case 6:
                bundle = new Bundle();
                // Only a positive color is passed on for this screen.
                if (jump.data != null && jump.data.titleBgColor > 0) {
                    bundle.putString("titleBg", jump.data.titleBgColor + "");
                }
                ActivityNavigator.startActivityWithBundle(this, SetActivity.class, bundle);
                break;
            case 7:
                bundle = new Bundle();
                // The whole jump is serialized back to JSON, and the new WebActivity parses it
                // again in its initView.
                bundle.putString("data", new Gson().toJson(jump));
                ActivityNavigator.startActivityWithBundle(this, WebActivity.class, bundle);
                break;
        }

        // Runs for every type, including 0 and unlisted types; closing takes priority over the
        // reload flag.
        if (jump.data != null) {
            if (jump.data.isCloseSelf == 1) {
                ActivityNavigator.finishActivity(this);
            } else if (jump.data.refreshFlag == 1) {
                setNeedReload(true);
            }
        }
    }

    @Override
    protected void initListener() {
        webView.loadUrl(this, url, 2);
    }

    @Override
    public void onTopTextChanged(String text) {
        // Page titles replace the fixed title only when autoTitle is 1.
        if (autoTitle == 1) {
            titleView.setTitle(text);
        }
    }

    @Override
    public void onBack() {
        // With canGoBack set to 1, the page stays open while web history remains. Once goBack
        // returns false, the view is released and the page closes as in the other branch.
        if (canGoBack == 1) {
            if (!webView.goBack()) {
                if (webView != null) {
                    webView.release();
                }
                if (showClose == 1) {
                    // A page opened with a close button leaves with the top-to-bottom animation.
                    ActivityNavigator.finishActivityWithAnim(this, R.anim.aty_top_to_bom);
                } else {
                    ActivityNavigator.finishActivity(this);
                }
            }
        } else {
            if (webView != null) {
                webView.release();
            }
            if (showClose == 1) {
                ActivityNavigator.finishActivityWithAnim(this, R.anim.aty_top_to_bom);
            } else {
                ActivityNavigator.finishActivity(this);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. With a close button it goes through onBack; otherwise the
        // web view handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (showClose == 1) {
                onBack();
            } else if (webView != null) {
                webView.callUserBack();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload only once the requested interval (in seconds) has passed.
        if (needReload && webView != null) {
            // Cleared before the time check, so a resume that comes too early drops the reload
            // instead of retrying it later.
            needReload = false;
            long currentTime = System.currentTimeMillis();
            // Uses whole seconds by integer division. Example: with an interval of 5 and 4900 ms
            // since the call, the result is 4, so there is no reload. With no interval set, both
            // values are 0 and any resume reloads.
            long diffTime = (currentTime - pauseTime) / 1000;
            if (diffTime >= refreshInterval) {
                resumeWebView();
            }
        }
    }

    @Override
    public void onRefreshInterval(int seconds) {
        super.onRefreshInterval(seconds);
        // This timestamp starts the wait.
        refreshInterval = seconds;
        pauseTime = System.currentTimeMillis();
    }

    @Override
    public void setNeedReload(boolean reload) {
        needReload = reload;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to the web view only once it exists.
        if (webView != null) {
            webView.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
