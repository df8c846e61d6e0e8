/*
 * Tab strip with four fixed slots, each holding a label, a selection indicator and a small count
 * badge. setData assigns labels and click listeners and hides unused slots. selectTab restyles the
 * old and new slots, and clicks are reported back as slot indexes through TabClickListener.
 * setData has to run before selectTab, because selectTab reads the labels that setData stores.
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

/**
 * <h3>
 * ViewPager的标题栏
 * </h3>
 */
public class ViewPagerTitle extends LinearLayout implements View.OnClickListener {
	private Context context;
	private int normalColor, selectedColor;
	private RelativeLayout[] tabItems;
	/**
	 * -1 means no tab is selected yet, so the first selectTab call has nothing to deselect.
	 */
	private int selectedIndex = -1;
	private int[] tabTextIds;
	private TabClickListener listener;
	private TextView[] tipViews;

	public ViewPagerTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.viewpager_page_title, this);
		this.context = context;
		initViews();
	}

	/**
	 * Restyles one slot in place: indicator color and visibility, label text and label color.
	 */
	private void updateItem(int idx, int tabTextId, int textColor, int ivVisibility) {
		ImageView selectedIv = (ImageView) tabItems[idx].findViewById(R.id.item_selected);
		TextView itemTv = (TextView) tabItems[idx].findViewById(R.id.item_text);
		selectedIv.setBackgroundColor(selectedColor);
		selectedIv.setVisibility(ivVisibility);
		itemTv.setText(tabTextId);
		itemTv.setTextColor(textColor);
	}

	private void initViews() {
		normalColor = context.getResources().getColor(R.color.title_bg);
		selectedColor = context.getResources().getColor(R.color.title_bg);
		// The layout has exactly four slots; setData, onClick and the badge arrays all rely on
		// this fixed count.
		tabItems = new RelativeLayout[] { (RelativeLayout) findViewById(R.id.page_title_item_1), (RelativeLayout) findViewById(R.id.page_title_item_2), (RelativeLayout) findViewById(R.id.page_title_item_3),
				(RelativeLayout) findViewById(R.id.page_title_item_4) };
		tipViews = new TextView[] { (TextView) tabItems[0].findViewById(R.id.tip), (TextView) tabItems[1].findViewById(R.id.tip), (TextView) tabItems[2].findViewById(R.id.tip),
				(TextView) tabItems[3].findViewById(R.id.tip) };
		// Every badge starts hidden and empty until setRedTips or setSignTips sets it.
		tipViews[0].setVisibility(GONE);
		tipViews[0].setText("");

		tipViews[1].setVisibility(GONE);
		tipViews[1].setText("");

		tipViews[2].setVisibility(GONE);
		tipViews[2].setText("");

		tipViews[3].setVisibility(GONE);
		tipViews[3].setText("");
	}

	public void setRedTips(int idx, int tipCount) {
		// Counts are capped for display, so 150 shows as 99; zero or a negative count hides the
		// badge.
		if (tipCount > 99) tipCount = 99;
		if (tipCount > 0) {
			tipViews[idx].setText(String.valueOf(tipCount));
			tipViews[idx].setVisibility(VISIBLE);
		} else {
			tipViews[idx].setVisibility(GONE);
		}
	}

	/**
	 * Same capping as setRedTips but always on slot index 2, with the badge background chosen by
	 * hasSignedToday.
	 */
	public void setSignTips(int tipCount, boolean hasSignedToday) {
		if (tipCount > 99) tipCount = 99;
		if (tipCount > 0) {
			tipViews[2].setText(String.valueOf(tipCount));
			tipViews[2].setVisibility(VISIBLE);
			if (hasSignedToday) {
				tipViews[2].setBackgroundResource(R.drawable.bg_shape_page_title_tip);
			} else {
				tipViews[2].setBackgroundResource(R.drawable.bg_shape_page_title_tip_gray);
			}
		} else {
			tipViews[2].setVisibility(GONE);
		}
	}

	public void setData(TabClickListener listener, int[] tabTextIds) {
		this.listener = listener;
		this.tabTextIds = tabTextIds;
		int tabCount = tabTextIds.length;
		// Slots past the number of labels are hidden and get no click listener; with three labels,
		// slot index 3 is hidden.
		for (int i = 0; i < 4; i++) {
			if (i >= tabCount) {
				tabItems[i].setVisibility(GONE);
			} else {
				tabItems[i].setOnClickListener(this);
				updateItem(i, this.tabTextIds[i], normalColor, ImageView.INVISIBLE);
			}
		}
	}

	/**
	 * Reselecting the current tab does nothing; otherwise the previous slot is reset before the
	 * new one is highlighted.
	 */
	public void selectTab(int newIdx) {
		if (newIdx != selectedIndex) {
			if (selectedIndex != -1) {
				tabItems[selectedIndex].setSelected(false);
				updateItem(selectedIndex, tabTextIds[selectedIndex], normalColor, ImageView.INVISIBLE);
			}
			tabItems[newIdx].setSelected(true);
			updateItem(newIdx, tabTextIds[newIdx], selectedColor, ImageView.VISIBLE);
			selectedIndex = newIdx;
		}
	}

	@Override
	public void onClick(View v) {
		// Maps the clicked slot's id back to its index; click listeners exist only on the slots
		// setData wired up.
		switch (v.getId()) {
		case R.id.page_title_item_1:
			listener.onTabClick(0);
			break;
		case R.id.page_title_item_2:
			listener.onTabClick(1);
			break;
		case R.id.page_title_item_3:
			listener.onTabClick(2);
			break;
		case R.id.page_title_item_4:
			listener.onTabClick(3);
			break;
		}
	}
}
