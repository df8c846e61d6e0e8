/*
 * A tab strip with up to four tabs, t1 to t4, each made of a title and an indicator. setData binds
 * the click listener and the title resources and hides tabs beyond the number of titles. Clicks
 * are mapped to indices 0 to 3 and passed to OnTitleClickListener. setSelectedTab moves the
 * selected state, text color and visible indicator from the old tab to the new one. setData must
 * run first, because clicks use listener and selection uses titleResIds.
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

public class ViewPagerTitle extends LinearLayout implements View.OnClickListener{
	
	private int selectedColor,normalColor;
	private RelativeLayout[] tabViews;
	private OnTitleClickListener listener;
	private int[] titleResIds;
	private Context context;
	/**
	 * -1 means no tab has been selected yet, so the first setSelectedTab has no old tab to reset.
	 */
	private int selectedIndex = -1;
	
	public ViewPagerTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_pager_title, this);
		this.context = context;
		this.normalColor = this.context.getResources().getColor(2131099648);
		this.selectedColor = this.context.getResources().getColor(2131099648);
		tabViews = new RelativeLayout[]{(RelativeLayout)findViewById(R.id.t1),(RelativeLayout)findViewById(R.id.t2),(RelativeLayout)findViewById(R.id.t3),(RelativeLayout)findViewById(R.id.t4)};
	}
	
	/**
	 * The indicator is always painted with selectedColor; between selected and normal tabs only
	 * its visibility and the text color differ.
	 */
	private void updateTab(int index, int titleResId, int textColor, int indicatorVisibility)
	{
		ImageView indicatorView = (ImageView)this.tabViews[index].findViewById(R.id.indicator);
		TextView titleView = (TextView)this.tabViews[index].findViewById(R.id.textView);
		indicatorView.setBackgroundColor(this.selectedColor);
		indicatorView.setVisibility(indicatorVisibility);
		titleView.setText(titleResId);
		titleView.setTextColor(textColor);
	}
	
	public final void setSelectedTab(int index){
		// Selecting the current tab again returns early; index must lie within both titleResIds
		// and the four tab views.
		if (index == this.selectedIndex) return;
		if (this.selectedIndex != -1) {
			this.tabViews[this.selectedIndex].setSelected(false);
			updateTab(this.selectedIndex, this.titleResIds[this.selectedIndex], this.normalColor, View.INVISIBLE);
		}
		this.tabViews[index].setSelected(true);
		updateTab(index, this.titleResIds[index], this.selectedColor, View.VISIBLE);
		this.selectedIndex = index;
	}

	@Override
	public void onClick(View v) {
		// Only tabs set up by setData get this listener, so a click always maps to an index that
		// has a title.
		switch (v.getId()) {
		case R.id.t1:
			this.listener.onTitleClick(0);
			break;
		case R.id.t2:
			this.listener.onTitleClick(1);
			break;
		case R.id.t3:
			this.listener.onTitleClick(2);
			break;
		case R.id.t4:
			this.listener.onTitleClick(3);
			break;
		default:
			break;
		}
	}
	
	public void setData(final OnTitleClickListener listener,final int[] titleResIds){
		this.listener = listener;
		this.titleResIds = titleResIds;
		int l = titleResIds.length;
		// For example, with two titles, t1 and t2 get the listener and normal styling while t3 and
		// t4 become GONE; titles beyond the fourth are ignored.
		for(int i=0;i<tabViews.length;i++){
			if(i >= l) tabViews[i].setVisibility(View.GONE);
			else {
				tabViews[i].setOnClickListener(this);
				updateTab(i, this.titleResIds[i], this.normalColor, View.INVISIBLE);
			}
		}
	}

}
