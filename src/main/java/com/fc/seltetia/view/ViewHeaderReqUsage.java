/*
 * Header banner that shows an HTML tip for the usage-access task and sends taps on its request
 * button to the activity's usage guide. setShow keeps the show flag and the view's visibility
 * together. isShow reports the flag, not the view's real visibility.
 */
package com.fc.seltetia.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.model.tagOpenUsageTask;
import com.fc.seltetia.ui.TaskListActivity;

public class ViewHeaderReqUsage extends LinearLayout {
    private TextView tipText;
    private TextView reqView;
    private boolean show;


    public ViewHeaderReqUsage(Context context) {
        this(context, null);
    }

    public ViewHeaderReqUsage(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_header_requsage, this);
        initViews();
    }

    private void initViews() {
        tipText = (TextView) findViewById(R.id.text);
        reqView = (TextView) findViewById(R.id.req);
    }

    public void setData(final TaskListActivity taskActivity, tagOpenUsageTask usageTask) {
        // HasReward 1 selects NoRewardTip and any other value selects RewardTip; both are parsed
        // as HTML.
        if (usageTask.HasReward == 1) {
            tipText.setText(Html.fromHtml(usageTask.NoRewardTip));
        } else {
            tipText.setText(Html.fromHtml(usageTask.RewardTip));
        }
        reqView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                taskActivity.showUsageGuide();
            }
        });
    }

    /**
     * Returns the text after HTML parsing, with tags removed.
     */
    public String getText() {
        return tipText.getText().toString();
    }


    public boolean isShow() {
        return show;
    }


    public void setShow(boolean show) {
        this.show = show;
        // GONE rather than INVISIBLE, so the hidden banner takes no space.
        if (show) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }
}
