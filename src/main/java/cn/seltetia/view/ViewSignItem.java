/*
 * Shows one day's entry in a sign-in list, built from a tagSignItem. The constructor inflates the
 * layout and resolves two colors. setData writes the day label, optionally hides the icon for
 * detail screens, then picks one of three visual states from item.State.
 */
package cn.seltetia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.seltetia.R;
import cn.seltetia.model.tagSignTaskDetailInfo;

public class ViewSignItem extends RelativeLayout {

	private TextView dayText;
	private LinearLayout feeLayout;
	private TextView feeText;
	private TextView signedLabel;
	private ImageView icon;
	private int defaultColor;
	private int signedColor;

	public ViewSignItem(Context context) {
		this(context, null);
	}

	public ViewSignItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_sign_item, this);
		dayText = (TextView) findViewById(R.id.dayText);
		feeLayout = (LinearLayout) findViewById(R.id.signFeeLayout);
		feeText = (TextView) findViewById(R.id.goldText);
		signedLabel = (TextView) findViewById(R.id.signedLabel);
		icon = (ImageView) findViewById(R.id.signIcon);
		defaultColor = getResources().getColor(R.color.SlateGray);
		signedColor = getResources().getColor(R.color.FireBrick);
	}

	public void setData(tagSignTaskDetailInfo.tagSignItem item, boolean isDetail) {
		dayText.setText("第" + item.SignDay + "天签到");
		// The icon is hidden for detail rows but never made visible again here, so a reused view
		// keeps it hidden.
		if (isDetail) {
			icon.setVisibility(View.GONE);
		}

		// State 0 shows the fee still to earn, 1 shows the signed label in the highlight color,
		// and 2 and -1 show neither. Any other value matches no case and leaves the views as the
		// previous bind set them.
		switch (item.State) {
		case 0:
			dayText.setTextColor(defaultColor);
			feeLayout.setVisibility(View.VISIBLE);
			// SignFee is passed to setText as is, so its type decides whether it is shown as text
			// or used as a resource id.
			feeText.setText(item.SignFee);
			signedLabel.setVisibility(View.GONE);
			break;

		case 1:
			dayText.setTextColor(signedColor);
			feeLayout.setVisibility(View.GONE);
			signedLabel.setVisibility(View.VISIBLE);
			break;
		case 2:
		case -1:
			dayText.setTextColor(defaultColor);
			feeLayout.setVisibility(View.GONE);
			signedLabel.setVisibility(View.GONE);
			break;
		}
	}
}
