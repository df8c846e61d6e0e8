/*
 * Header row with two task buttons whose roles depend on the data. When verifyInfo is shown,
 * signTaskText opens the review-progress web page and picTaskText becomes the deep-task button if
 * jtInfo is open. Otherwise picTaskText is hidden and signTaskText is restyled as the deep-task
 * button. bindJtTask shows a count badge at most once per calendar day. It records the time in
 * preferences when the user taps while the badge is showing.
 */
package com.fc.seltetia.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.model.tagHighTaskListData;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.PicTaskListAty;
import com.fc.seltetia.ui.TaskListActivity;
import com.fc.seltetia.ui.WebActivity;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.PrefsHelper;
import com.fc.seltetia.utils.TimeUtil;
import com.brasarel.util.Toaster;

import java.util.Locale;

public class ViewHeaderOtherTask extends LinearLayout {
    private TextView signTaskText;
    private TextView signTaskNumText;
    private TextView picTaskText;
    private TextView picTaskNumText;
    private ImageView divider;

    /**
     * Set by setData and read by the deep-task click handler to start the picture task list.
     */
    private TaskListActivity taskActivity;

    public ViewHeaderOtherTask(Context context) {
        super(context);
        inflate(context, R.layout.view_header_othertask, this);
        initViews();
    }

    private void initViews() {
        picTaskText = (TextView) this.findViewById(R.id.picTaskTV);
        picTaskNumText = (TextView) this.findViewById(R.id.picTaskNumTV);
        signTaskText = (TextView) this.findViewById(R.id.signTaskTV);
        signTaskNumText = (TextView) this.findViewById(R.id.signTaskNumTV);
        // Everything starts GONE, so setData only reveals what the data asks for.
        picTaskText.setVisibility(GONE);
        picTaskNumText.setVisibility(GONE);
        signTaskText.setVisibility(GONE);
        signTaskNumText.setVisibility(GONE);

        divider = (ImageView) this.findViewById(R.id.divider);
    }

    public void setDividerVisible(int visibility) {
        divider.setVisibility(visibility);
    }

    public void setData(final TaskListActivity taskListActivity,
                        tagHighTaskListData.tagVerifyInfo verifyInfo,
                        final tagHighTaskListData.tagJTInfo jtInfo) {
        this.taskActivity = taskListActivity;
        // A null verifyInfo or IsShow false takes the else branch.
        if (verifyInfo != null && verifyInfo.IsShow) {
            signTaskText.setVisibility(VISIBLE);
            signTaskNumText.setVisibility(VISIBLE);
            signTaskText.setBackgroundResource(R.drawable.bg_shape_signtask);
            signTaskText.setTextColor(Color.parseColor("#6447B5"));
            signTaskText.setText(String.format(Locale.getDefault(), "审核中（%d）", verifyInfo.GeNum));
            // Ends GONE: the review count is shown inside the label instead, so GeNum 3 appears in
            // its parentheses.
            signTaskNumText.setVisibility(GONE);
            signTaskText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", AppState.reviewProgressUrl);
                    bundle.putString("title", "审核进度");
                    ActivityNavigator.startActivityWithBundle(taskListActivity, WebActivity.class, bundle);
                }
            });

            // A null jtInfo or IsOpen 0 hides the deep-task button.
            if (jtInfo == null || jtInfo.IsOpen == 0) {
                picTaskText.setVisibility(GONE);
                picTaskNumText.setVisibility(GONE);
            } else {
                picTaskText.setVisibility(VISIBLE);
                // bindJtTask decides whether picTaskNumText is shown.
                bindJtTask(jtInfo, picTaskText, picTaskNumText);
            }
        } else {
            picTaskText.setVisibility(GONE);
            picTaskNumText.setVisibility(GONE);

            if (jtInfo == null || jtInfo.IsOpen == 0) {
                signTaskText.setVisibility(GONE);
                signTaskNumText.setVisibility(GONE);
            } else {
                signTaskText.setVisibility(VISIBLE);
                // Reusing signTaskText here means bindJtTask installs the deep-task click listener
                // on it.
                signTaskText.setBackgroundResource(R.drawable.bg_shape_pictask);
                signTaskText.setTextColor(Color.parseColor("#F48B7A"));
                signTaskText.setText("深度任务");
                bindJtTask(jtInfo, signTaskText, signTaskNumText);
            }
        }
    }

    private void bindJtTask(final tagHighTaskListData.tagJTInfo jtInfo,
                            final TextView textView,
                            final TextView numView) {
        // When AllNum is 0 or less the button only shows a toast.
        if (jtInfo.AllNum > 0) { // 可进行图片任务
            boolean showNumTip;
            if (jtInfo.CanDoNum > 0) {
                // Seconds since the epoch of the last tap made while the badge was showing; 0
                // means none yet.
                int lastTime = PrefsHelper.getInstance().getInt(AppConstants.picTaskTipShowTimeKey, 0);
                if (lastTime <= 0) {
                    showNumTip = true;
                } else {
                    // Compares day strings, not a 24-hour window. After a tap at 23:59, the badge
                    // returns at midnight if CanDoNum is still positive.
                    String curDay = TimeUtil.formatTime(System.currentTimeMillis() / 1000, "yyyy-MM-dd");
                    String preDay = TimeUtil.formatTime(lastTime, "yyyy-MM-dd");
                    if (curDay.equals(preDay)) {
                        showNumTip = false;
                    } else {
                        showNumTip = true;
                    }
                }
            } else {
                // A CanDoNum of 0 or less never shows the badge.
                showNumTip = false;
            }
            if (showNumTip) {
                numView.setVisibility(VISIBLE);
                numView.setBackgroundResource(R.drawable.bg_shape_task_num);
                numView.setText(String.valueOf(jtInfo.CanDoNum));
            } else {
                numView.setVisibility(GONE);
            }

            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The time is stored only when the badge was showing, so taps without a badge
                    // leave the stored day unchanged.
                    if (numView.getVisibility() == VISIBLE) {
                        // The seconds value is turned into a string and parsed back as an int for
                        // storage.
                        PrefsHelper.getInstance().putInt(AppConstants.picTaskTipShowTimeKey,
                                Integer.valueOf(System.currentTimeMillis() / 1000 + ""));
                    }
                    ActivityNavigator.startActivityWithBundle(taskActivity, PicTaskListAty.class, null);
                    // Hidden at once to match the day just recorded.
                    numView.setVisibility(GONE);
                }
            });
        } else {// 不可进行图片任务
            numView.setVisibility(GONE);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toaster.getInstance().show("暂无可进行的深度任务", Toast.LENGTH_SHORT);
                }
            });
        }
    }
}
