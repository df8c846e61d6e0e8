/*
 * Lets the user attach screenshots and fill extra text fields for a task, then uploads them
 * together. The task arrives as JSON in the data extra and is parsed in initViews. initData
 * inflates the layout, and initListeners fills it from taskDetail, so it needs both earlier steps
 * to have run. One ViewChoicePicItem is built per screenshot slot and one ViewChoiceInforItem per
 * info field. submitScreenshots gathers their values into a single upload, and the submitting flag
 * keeps the page open while it runs.
 */
package cn.seltetia.ui;

import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.config.AppConfig;
import cn.seltetia.model.tagPic;
import cn.seltetia.model.tagPicTaskDetaileInfo;
import cn.seltetia.net.RequestManager;
import cn.seltetia.utils.ActivityUtils;
import cn.seltetia.utils.JsonUtils;
import cn.seltetia.view.ViewChoiceInforItem;
import cn.seltetia.view.ViewChoicePicItem;
import cn.seltetia.view.ViewTitle;

import com.brasarel.picViewer.PicInfo;
import com.brasarel.picViewer.PicViewer;
import com.brasarel.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoicePicActivity extends ZKBaseActivity {
    private ViewTitle titleView;

    private LinearLayout touchArea;
    private LinearLayout picContainer;
    private LinearLayout inforContainer;
    private TextView tipText;
    Button submitButton;
    /**
     * Set when an upload starts and cleared only through resetSubmitting; while it is true,
     * closePage does nothing.
     */
    boolean submitting;
    tagPicTaskDetaileInfo taskDetail;
    ViewChoicePicItem[] picItems;
    ViewChoiceInforItem[] inforItems;
    /**
     * Holds only demo pictures with an http source and a positive size, so its indexes can differ
     * from picItems indexes.
     */
    private List<PicInfo> picInfos;
    private PicViewer picViewer;

    // Uploads the chosen screenshots together with the extra info items
    static void submitScreenshots(ChoicePicActivity activity) {
        // The flag is set first, so closePage is blocked from this point until resetSubmitting is
        // called.
        activity.submitting = true;
        activity.submitButton.setBackgroundResource(2130837508);
        activity.submitButton.setText("提交截图中，请稍后");
        Map<String, Object> params = new HashMap<>();
        params.put("appId", activity.taskDetail.IDTask);
        params.put("taskId", activity.taskDetail.IDJT);
        // The token time is the current Unix time in whole seconds; for example, 1700000000123 ms
        // becomes "1700000000".
        params.put("tokenTime", String.valueOf(System.currentTimeMillis() / 1000L));
        params.put("conUsb", "0");
        List<String> picPaths = new ArrayList<>();
        if (activity.picItems != null) {
            // Paths are collected in slot order, one per item, including whatever getPicPath
            // returns for a slot with no picture chosen.
            for (ViewChoicePicItem item : activity.picItems) {
                picPaths.add(item.getPicPath());
            }
        }
        JSONArray otherInfo = new JSONArray();
        if (activity.inforItems != null) {
            for (ViewChoiceInforItem item : activity.inforItems) {
                // Inputs go into a JSON array in field order, so entry i answers
                // taskDetail.OtherInfo entry i.
                otherInfo.put(item.getInputText());
            }
        }
        params.put("OtherInfo", otherInfo);
        RequestManager.getInstance().uploadFiles(params, picPaths, "http://api.taskhub.example/api/lee/v1/gaoe/uploadlist",
                new UploadCallback(activity));
    }

    static void onSubmitSuccess(ChoicePicActivity activity) {
        ToastUtils.getInstance().show("提交成功，请等待审核！", 0);
        // RESULT_OK tells the starting activity the screenshots were submitted, whereas closePage
        // reports RESULT_CANCELED.
        activity.setResult(RESULT_OK);
        ActivityUtils.close(activity);
    }

    static void resetSubmitting(ChoicePicActivity activity) {
        // Only the flag is cleared; the button background and text set in submitScreenshots stay
        // as they are.
        activity.submitting = false;
    }

    @Override
    protected final void initViews() {
        String json = getIntent().getStringExtra("data");
        try {
            // On a parse failure taskDetail stays null, and initListeners then closes the page.
            taskDetail = JsonUtils.fromJson(new JSONObject(json), tagPicTaskDetaileInfo.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void initData() {
        // The layout is inflated here, so initListeners, which fills these containers, must run
        // after this method.
        setContentView(R.layout.activity_choice_pic);

        titleView = (ViewTitle) findViewById(R.id.title);
        titleView.attachTitle(this, "选择截图");

        touchArea = (LinearLayout) findViewById(R.id.touchLayout);
        picContainer = (LinearLayout) findViewById(R.id.picContainer);
        inforContainer = (LinearLayout) findViewById(R.id.inforContainer);

        tipText = (TextView) findViewById(R.id.submitTip);
        submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new SubmitClickListener(this));

        touchArea.setOnTouchListener(new TouchListener(this));
    }

    @Override
    protected final void initListeners() {
        int i = 0;
        int i2;
        // A null task, from a bad data extra, falls through to closePage at the bottom.
        if (taskDetail != null) {
            if (TextUtils.isEmpty(taskDetail.SubmitTip)) {
                // 8 is View.GONE, so the tip takes no space when the task has no tip text.
                tipText.setVisibility(8);
            } else {
                // SubmitTip is rendered as HTML rather than as plain text.
                tipText.setText(Html.fromHtml(taskDetail.SubmitTip));
            }
            picInfos = new ArrayList();
            // JTNum is the number of screenshot slots; a value of 0 or less hides the picture
            // container entirely.
            if (taskDetail.JTNum > 0) {
                this.picItems = new ViewChoicePicItem[taskDetail.JTNum];
                i2 = 0;
                while (i2 < taskDetail.JTNum) {
                    this.picItems[i2] = new ViewChoicePicItem(getApplicationContext());
                    String path = "";
                    // A slot gets a demo picture only when DemoPicList has an entry at the same
                    // index with a non-empty http source and a positive height and width;
                    // otherwise its path stays empty. For example, with JTNum 3 and only two valid
                    // demo pictures, slot 2 gets "" and picInfos holds 2 entries.
                    if (!(taskDetail.DemoPicList == null || taskDetail.DemoPicList.size() <= i2)) {
                        tagPic aPic = taskDetail.DemoPicList.get(i2);
                        if (!(aPic == null || TextUtils.isEmpty(aPic.Src) || aPic.High <= 0 || aPic.Width <= 0)) {
                            if (aPic.Src.startsWith("http")) {
                                path = aPic.Src;
                                PicInfo picInfo = new PicInfo();
                                picInfo.url = aPic.Src;
                                picInfo.height = aPic.High;
                                picInfo.width = aPic.Width;
                                picInfos.add(picInfo);
                            }
                        }
                    }
                    this.picItems[i2].setData(this, i2, path);
                    this.picContainer.addView(this.picItems[i2]);
                    i2++;
                }
            } else {
                this.picContainer.setVisibility(8);
            }
            // i2 is reused as the info field count, which is 0 when OtherInfo is null or empty.
            if (taskDetail.OtherInfo == null || taskDetail.OtherInfo.size() <= 0) {
                i2 = 0;
            } else {
                i2 = taskDetail.OtherInfo.size();
            }
            if (i2 > 0) {
                this.inforItems = new ViewChoiceInforItem[i2];
                while (i < i2) {
                    this.inforItems[i] = new ViewChoiceInforItem(getApplicationContext());
                    this.inforItems[i].setData(this, taskDetail.OtherInfo.get(i));
                    this.inforContainer.addView(this.inforItems[i]);
                    i++;
                }
                // Returning here skips closePage, which is reached only when taskDetail is null.
                return;
            }
            this.inforContainer.setVisibility(8);
            return;
        }
        closePage();
    }

    /**
     * Opens the viewer at the demo picture whose URL equals src, falling back to position 0 when
     * none matches. The viewer is created once, and later calls reuse it through show(position).
     */
    public final void showPicViewer(String src) {
        int position = 0;
        for (int i = 0; i < picInfos.size(); i++) {
            if (picInfos.get(i).url.equals(src)) {
                position = i;
                break;
            }
        }
        if (picViewer == null) {
            picViewer = new PicViewer(this, picInfos, position, AppConfig.shareDirectory, AppConfig.shareFileName);
        } else {
            picViewer.show(position);
        }
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final void closePage() {
        // While an upload runs the page stays open, so a back press during submission is
        // swallowed.
        if (!submitting) {
            setResult(RESULT_CANCELED);
            ActivityUtils.close(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is used as the slot index; codes at or beyond the slot count skip the
        // items and go only to the base class.
        if (picItems != null && requestCode < picItems.length) {
            picItems[requestCode].onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 4 is KEYCODE_BACK; every other key keeps the default handling.
        if (keyCode != 4) {
            return super.onKeyDown(keyCode, event);
        }
        // The picture viewer gets the back key first, and the page tries to close only if the
        // viewer does not consume it. The key is reported as handled either way.
        if (picViewer == null || !picViewer.handleBackKey()) {
            closePage();
        }
        return true;
    }
}
