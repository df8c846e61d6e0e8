/*
 * Row view for one picture task, showing the app icon and name, the task title and either a reward
 * amount or an in-progress label. setData fills the row from a tagPicTaskListPicItem. For items
 * whose Status is not 1, it attaches a click handler that opens one of three screens chosen by
 * JTType. That handler passes the app id and the item's IDJT.
 */
package com.fc.seltetia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.model.tagPicTaskListData;
import com.fc.seltetia.ui.PicTaskListAty;
import com.fc.seltetia.ui.jt.PicTaskGalleryAty;
import com.fc.seltetia.ui.jt.PicTaskInforActivity;
import com.fc.seltetia.ui.jt.PicTaskWebShotAty;
import com.fc.seltetia.utils.ActivityNavigator;
import com.brasarel.cache.ImageLoader;

public class ViewPicTaskItem extends RelativeLayout {

	private RelativeLayout rootLayout;

	private LinearLayout awardLayout;
	private ImageView icon;
	private TextView titleView, goldView, appNameView, doingView;
	private Context context;

	public ViewPicTaskItem(Context context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tasklist_picpage_item_taskitem, this);
		bindViews();
	}

	public ViewPicTaskItem(Context context, AttributeSet attrs) {
		// Inflates nothing and binds no views, so setData needs a row built with the Context
		// constructor.
		super(context, attrs);
	}

	private void bindViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.rl);
		titleView = (TextView) findViewById(R.id.taskName);
		awardLayout = (LinearLayout) findViewById(R.id.award);
		goldView = (TextView) findViewById(R.id.rmb);
		appNameView = (TextView) findViewById(R.id.appName);
		doingView = (TextView) findViewById(R.id.taskDoing);
		icon = (ImageView) findViewById(R.id.icon);
	}

	public void setIcon(Bitmap bitmap) {
		icon.setScaleType(ImageView.ScaleType.FIT_XY);
		icon.setImageBitmap(bitmap);
	}

	public void setData(final String appId, final tagPicTaskListData.tagPicTaskListPicItem item, String appName, String iconUrl) {
		// Only an already cached bitmap is shown here; otherwise the icon keeps its current image
		// until setIcon supplies one.
		Bitmap bitmap = ImageLoader.getInstance().getBitmap(iconUrl);
		if (bitmap != null) icon.setImageBitmap(bitmap);
		appNameView.setText(appName);
		titleView.setText(item.Title);
		// Status 1 shows the in-progress label instead of the reward and makes the row unclickable
		// with no background.
		if (item.Status == 1) {
			awardLayout.setVisibility(INVISIBLE);
			doingView.setVisibility(VISIBLE);
			rootLayout.setBackgroundResource(0);
			rootLayout.setClickable(false);
		} else {
			awardLayout.setVisibility(VISIBLE);
			doingView.setVisibility(GONE);
			goldView.setText(item.Gold);
			rootLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The launched screen receives the app id as appId and the item's IDJT as
					// taskId.
					Bundle b = new Bundle();
					b.putString("appId", appId);
					b.putString("taskId", item.IDJT);
					// JTType 1, 2 and 3 each open a different screen; any other value does
					// nothing.
					switch (item.JTType) {
					case 1:
						// The cast requires the row to have been built with a PicTaskListAty as
						// its context.
						ActivityNavigator.startActivityWithBundle((PicTaskListAty) context, PicTaskInforActivity.class, b);
						break;
					case 2:
						ActivityNavigator.startActivityWithBundle((PicTaskListAty) context, PicTaskGalleryAty.class, b);
						break;
					case 3:
						ActivityNavigator.startActivityWithBundle((PicTaskListAty) context, PicTaskWebShotAty.class, b);
						break;
					}
				}
			});
		}
	}
}
