/*
 * Title bar with a text title, a back area and a hidden close area. Both the back and close areas
 * call onBack on the activity passed to setTitleRes or setTitleText. Until one of those is called,
 * clicks do nothing. The background can be set from a color resource or from a packed decimal RGB
 * number.
 */
package com.fc.seltetia.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;

public class ViewTitle extends RelativeLayout {
    private ZKBaseActivity activity;
    /**
     * One shared listener handles both the back and close areas, telling them apart by view id.
     */
    private BackClickListener clickListener;

    private RelativeLayout titleBgLayout;
    private LinearLayout backLayout;
    private TextView titleText;
    private TextView backText;

    private RelativeLayout closeLayout;

    public ViewTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_title, this);
        initViews();
    }

    private void initViews() {
        clickListener = new BackClickListener();
        titleBgLayout = (RelativeLayout) findViewById(R.id.title_bg);
        backLayout = (LinearLayout) findViewById(R.id.back);
        titleText = (TextView) findViewById(R.id.titleTxt);
        backText = (TextView) findViewById(R.id.backTv);

        // The close area starts hidden and appears only after showCloseButton().
        closeLayout = (RelativeLayout) findViewById(R.id.closeImageView);
        closeLayout.setVisibility(GONE);

        backLayout.setOnClickListener(clickListener);
        closeLayout.setOnClickListener(clickListener);
    }

    /**
     * Besides setting the title, this records the activity that back and close clicks will act on.
     */
    public void setTitleRes(ZKBaseActivity activity, int titleId) {
        this.activity = activity;
        titleText.setText(titleId);
    }

    public void setTitleText(ZKBaseActivity activity, String pageName) {
        this.activity = activity;
        if (TextUtils.isEmpty(pageName)) {
            pageName = "";
        }
        titleText.setText(pageName);
    }

    /**
     * Unlike the two setters above, this one leaves the stored activity unchanged.
     */
    public void setTitle(String pageName) {
        if (TextUtils.isEmpty(pageName)) {
            pageName = "";
        }
        titleText.setText(pageName);
    }

    public void showCloseButton() {
        closeLayout.setVisibility(VISIBLE);
        // INVISIBLE rather than GONE, so the back area keeps its space in the layout.
        backLayout.setVisibility(INVISIBLE);
    }

    public void setBgColor(int colorResId) {
        int color = getContext().getResources().getColor(colorResId);
        titleBgLayout.setBackgroundColor(color);
    }

    /**
     * Expects three decimal digits per channel, not hex. For example, 255128064 gives r=255, g=128
     * and b=64.
     */
    public void setBgColorRgb(int colorRgb) {
        int r = colorRgb / 1000000;
        int g = colorRgb / 1000 % 1000;
        int b = colorRgb % 1000;
        int color = Color.rgb(r, g, b);

        titleBgLayout.setBackgroundColor(color);
    }

    public void setBackBgSelector(int resId) {
        backLayout.setBackgroundResource(resId);
    }

    public void setBackText(String backText) {
        this.backText.setText(backText);
    }

    class BackClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.back || id == R.id.closeImageView) {
                if (activity != null) {
                    activity.onBack();
                }
            }
        }
    }
}
