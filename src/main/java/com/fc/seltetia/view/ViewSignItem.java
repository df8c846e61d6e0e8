/*
 * Renders one row of a daily sign-in list. The row shows a day label and, depending on the item's
 * state, either a fee, a "doing" marker or neither. setData applies one item's values to views
 * bound when the row is created.
 */
package com.fc.seltetia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.model.tagSignTaskDetailInfo;

public class ViewSignItem extends RelativeLayout {
    private int grayColor;
    private int blackColor;

    private TextView dayIndexText;
    private LinearLayout goldLayout;
    private TextView rmbText;

    private TextView doingText;

    private ImageView dividerView;

    public ViewSignItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor inflates the row layout and binds the views that setData uses.
     */
    public ViewSignItem(Context context) {
        super(context);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.signlist_item, this);
        initViews();
    }

    private void initViews() {
        dayIndexText = (TextView) findViewById(R.id.dayIndex);
        goldLayout = (LinearLayout) findViewById(R.id.gold);
        rmbText = (TextView) findViewById(R.id.rmb);
        doingText = (TextView) findViewById(R.id.doing);
        dividerView = (ImageView) findViewById(R.id.divider);

        // Resolved once here so that setData only switches between the two cached values.
        grayColor = getResources().getColor(R.color.gray_12);
        blackColor = getResources().getColor(R.color.black);
    }

    /**
     * last hides the divider. Passing false leaves the divider's current visibility as it is.
     */
    public void setData(tagSignTaskDetailInfo.tagSignItem data, boolean last) {
        dayIndexText.setText("第" + data.SignDay + "天签到");
        if (last) {
            dividerView.setVisibility(View.GONE);
        }
        switch (data.State) {
            // State 0 shows the fee in gray.
            case 0:
                dayIndexText.setTextColor(grayColor);
                goldLayout.setVisibility(View.VISIBLE);
                rmbText.setText(data.SignFee);
                doingText.setVisibility(View.GONE);
                break;
            // State 1 is drawn in black with the "doing" marker and no fee.
            case 1:
                dayIndexText.setTextColor(blackColor);
                goldLayout.setVisibility(View.GONE);
                doingText.setVisibility(View.VISIBLE);
                break;
            // States -1 and 2 both show only the gray day label.
            case -1:
            case 2:
                dayIndexText.setTextColor(grayColor);
                goldLayout.setVisibility(View.GONE);
                doingText.setVisibility(View.GONE);
                break;
            // Any other state leaves colors and visibilities as they were.
            default:
                break;
        }
    }
}
