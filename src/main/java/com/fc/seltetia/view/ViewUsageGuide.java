/*
 * Guide overlay that shows how to grant usage access. It picks one of two picture-and-text layouts
 * from the device manufacturer once, at construction, and fills in the app's name. showGuide
 * displays the overlay and makes a tap on the picture open the settings through the task-list
 * activity. hideGuide simply hides the overlay.
 */
package com.fc.seltetia.view;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.ui.TaskListActivity;
import com.fc.seltetia.utils.AppUtils;

public class ViewUsageGuide extends RelativeLayout {
    private LinearLayout guideBg;
    private View whiteSpace;
    private LinearLayout oppoGuideLayout;
    private LinearLayout otherGuideLayout;
    private TextView oppoAppNameText;
    private TextView otherAppNameText;

    public ViewUsageGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_usage_guide, this);
        initViews();
    }

    private void initViews() {
        guideBg = (LinearLayout) findViewById(R.id.guideBg);
        whiteSpace = findViewById(R.id.whiteSpace);
        oppoGuideLayout = (LinearLayout) findViewById(R.id.usageLL1);
        otherGuideLayout = (LinearLayout) findViewById(R.id.usageLL2);
        oppoAppNameText = (TextView) findViewById(R.id.name1);
        otherAppNameText = (TextView) findViewById(R.id.name2);

        // Only a manufacturer equal to "oppo", ignoring case, gets the first layout. Every other
        // or empty value gets the second.
        String manufacturer = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(manufacturer) && manufacturer.equalsIgnoreCase("oppo")) {
            guideBg.setBackgroundResource(R.drawable.oppo_pic);
            // The white spacer is removed for the first layout and kept for the second.
            whiteSpace.setVisibility(View.GONE);
            oppoGuideLayout.setVisibility(VISIBLE);
            otherGuideLayout.setVisibility(GONE);
            oppoAppNameText.setText(AppUtils.getAppName(getContext()));
        } else {
            guideBg.setBackgroundResource(R.drawable.xiaomi_pic);
            whiteSpace.setVisibility(View.VISIBLE);
            oppoGuideLayout.setVisibility(GONE);
            otherGuideLayout.setVisibility(VISIBLE);
            otherAppNameText.setText(AppUtils.getAppName(getContext()));
        }
    }

    /**
     * Sets a new click listener on every call. Tapping the picture opens the usage-access settings
     * through the given activity, then hides the guide.
     */
    public void showGuide(final TaskListActivity activity) {
        setVisibility(VISIBLE);
        guideBg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openUsageAccessSettings();
                hideGuide();
            }
        });
    }

    /**
     * Only hides the overlay; the click listener set by showGuide stays attached.
     */
    public void hideGuide() {
        setVisibility(GONE);
    }
}
