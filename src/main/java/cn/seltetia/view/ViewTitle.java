/*
 * Title bar that inflates its layout into itself and wires the back button to a
 * TitleBackClickListener holding this view. One of the attach methods must run to store the owning
 * activity in the package-visible activity field. The other setters change the title text, back
 * label, back background and bar color.
 */
package cn.seltetia.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.seltetia.R;
import cn.seltetia.base.ZKBaseActivity;

public class ViewTitle extends RelativeLayout {

	private RelativeLayout titleBar;
	private LinearLayout backButton;
	private TextView titleText;
	private TextView backText;
	private TitleBackClickListener backClickListener;
	ZKBaseActivity activity;

	public ViewTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_title, this);

		backClickListener = new TitleBackClickListener(this);
		titleBar = (RelativeLayout) findViewById(R.id.titleBar);
		backButton = (LinearLayout) findViewById(R.id.titleBackButton);
		titleText = (TextView) findViewById(R.id.titleText);
		backText = (TextView) findViewById(R.id.titleBackText);
		backButton.setOnClickListener(backClickListener);
	}

	public final void setBackgroundRgb(int rgb) {
		// The argument packs each channel as three decimal digits, RRRGGGBBB. For example,
		// 255128000 gives r = 255128000 / 1000000 = 255, g = 255128 % 1000 = 128 and b = 0.
		int r = rgb / 1000000;
		int g = rgb / 1000 % 1000;
		int b = rgb % 1000;
		int color = Color.rgb(r, g, b);
		titleBar.setBackgroundColor(color);
	}

	public final void attachTitleRes(ZKBaseActivity activity,int title_id) {
		this.activity = activity;
		titleText.setText(title_id);
	}

	public final void attachTitle(ZKBaseActivity activity, String title) {
		this.activity = activity;
		// Null or empty titles become empty text so the field never shows stale content.
		if (TextUtils.isEmpty(title))
			title = "";
		titleText.setText(title);
	}

	public void setBackBgSelector(int res) {
		backButton.setBackgroundResource(res);
	}

	public void setBackText(String text) {
		backText.setText(text);
	}

	public void setBgColor(int color) {
		// Takes a color resource id, not a color value, unlike setBackgroundRgb.
		titleBar.setBackgroundColor(getContext().getResources().getColor(color));
	}

	public void setTitle(String title) {
		if (TextUtils.isEmpty(title))
			title = "";
		titleText.setText(title);
	}
}
