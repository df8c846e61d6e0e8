/*
 * List adapter for picture tasks grouped by app. Each row shows the app, its first task with
 * either a reward or an in-progress label, and one ViewPicTaskItem for each further task. Pages
 * arrive through addItems, with curPage and maxPage only stored for callers, while markTaskDone
 * and reset change the data and then call notifyDataSetChanged. getView takes icons from
 * ImageLoader's cache; on a miss it stores the logo address in the icon's tag, and the holder's
 * refresh loads it, dropping the result if the row has since been bound to another position.
 */
package com.fc.seltetia.adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.seltetia.R;
import com.fc.seltetia.model.tagPicTaskListData.tagPicTaskListAppItem;
import com.fc.seltetia.model.tagPicTaskListData.tagPicTaskListPicItem;
import com.fc.seltetia.ui.PicTaskListAty;
import com.fc.seltetia.ui.jt.PicTaskGalleryAty;
import com.fc.seltetia.ui.jt.PicTaskInforActivity;
import com.fc.seltetia.ui.jt.PicTaskWebShotAty;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.view.Refreshable;
import com.fc.seltetia.view.ViewPicTaskItem;
import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;

import java.util.ArrayList;
import java.util.List;

public class PicTaskListAdapter extends BaseAdapter {
	/**
	 * Paging counters are only stored here; reset sets both to 0.
	 */
	private int curPage, maxPage;
	private PicTaskListAty activity;
	private List<tagPicTaskListAppItem> items = new ArrayList<tagPicTaskListAppItem>();

	class PicTaskHolder extends Refreshable {
		public RelativeLayout rowLayout;
		public TextView appNameView, taskNameView, rewardView, doingView;
		public ImageView iconView, dividerView;
		View spacerView;
		public LinearLayout awardLayout, itemsContainer;
		/**
		 * The position this row is currently bound to, compared against late image results.
		 */
		public int position;

		@Override
		public void refresh() {
			if (iconView != null) {
				Object tag = iconView.getTag();
				if (tag instanceof String) {
					String imageId = tag.toString();
					// Only tags containing "http" are loaded; getView sets an empty tag when the
					// icon is already shown or the app has no logo.
					if (imageId.indexOf("http") != -1) {
						ImageRequest request = new ImageRequest(imageId, position, 0, 0, 0);
						ImageLoader.getInstance().load(request, new LoadCallback() {
							@Override
							public void onLoadProgress(ImageRequest request, int percent) {
							}

							@Override
							public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
								// request.position is the position when the load started, so a row
								// rebound since then drops the bitmap. Every child of
								// itemsContainer is cast to ViewPicTaskItem and gets the same
								// icon, so the container must hold only those views.
								if (bitmap != null && position == request.position) {
									iconView.setScaleType(ImageView.ScaleType.FIT_XY);
									iconView.setImageBitmap(bitmap);
									int size = itemsContainer.getChildCount();
									for (int i = 0; i < size; ++i) {
										ViewPicTaskItem item = (ViewPicTaskItem) itemsContainer.getChildAt(i);
										item.setIcon(bitmap);
									}
								}
							}

							@Override
							public void onLoadFailed(ImageRequest request, int errorCode) {
							}
						});
					}
				}
			}
		}
	}

	public PicTaskListAdapter(PicTaskListAty activity) {
		this.activity = activity;
	}

	public int getCount() {
		return this.items != null ? this.items.size() : 0;
	}

	/**
	 * Returns null for a null or empty list, but a position past the end still throws.
	 */
	public Object getItem(int position) {
		if (this.items != null && this.items.size() > 0) {
			return this.items.get(position);
		}
		return null;
	}

	public int getMaxPage() {
		return this.maxPage;
	}

	public void setMaxPage(int maxPage) {
		this.maxPage = maxPage;
	}

	public int getCurPage() {
		return this.curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}

	/**
	 * Appends when both lists exist. A null newItems clears the current list and sets items to
	 * null, so getCount returns 0. When items is null, newItems is adopted by reference.
	 */
	public void addItems(List<tagPicTaskListAppItem> newItems) {
		if (items != null && newItems != null)
			items.addAll(newItems);
		else {
			if (items != null)
				items.clear();
			items = newItems;
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Apps are searched in order for a matching IDTask and, within each, a task with a matching
	 * IDJT. The first match gets Status 1, which getView shows with the doing label instead of the
	 * reward, and the search stops. Nothing changes when there is no match.
	 */
	public void markTaskDone(String iDTask, String iDJT) {
		if (items == null || items.size() == 0)
			return;
		for (tagPicTaskListAppItem app : items) {
			if (app.IDTask.equals(iDTask)) {
				for (tagPicTaskListPicItem item : app.JTList) {
					if (item.IDJT.equals(iDJT)) {
						item.Status = 1;
						this.notifyDataSetChanged();
						return;
					}
				}
			}
		}
	}

	public void reset() {
		if (items != null)
			items.clear();
		maxPage = curPage = 0;
		this.notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PicTaskHolder holder;
		if (convertView == null) {
			holder = new PicTaskHolder();
			convertView = View.inflate(activity, R.layout.tasklist_picpage_item, null);
			holder.itemsContainer = (LinearLayout) convertView.findViewById(R.id.LL);
			holder.spacerView = convertView.findViewById(R.id.viewSpacer);
			holder.awardLayout = (LinearLayout) convertView.findViewById(R.id.award);
			holder.dividerView = (ImageView) convertView.findViewById(R.id.divider);
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			holder.appNameView = (TextView) convertView.findViewById(R.id.appName);
			holder.taskNameView = (TextView) convertView.findViewById(R.id.taskName);
			holder.rewardView = (TextView) convertView.findViewById(R.id.rmb);
			holder.doingView = (TextView) convertView.findViewById(R.id.taskDoing);
			holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rl);
			convertView.setTag(holder);
		} else {
			holder = (PicTaskHolder) convertView.getTag();
		}
		// Set before binding so a pending icon load for the previous position is ignored.
		holder.position = position;
		// Only the first row shows the top spacer; every other row shows the divider instead.
		if (position == 0) {
			holder.spacerView.setVisibility(View.VISIBLE);
			holder.dividerView.setVisibility(View.GONE);
		} else {
			holder.spacerView.setVisibility(View.GONE);
			holder.dividerView.setVisibility(View.VISIBLE);
		}
		final tagPicTaskListAppItem app = items.get(position);
		// The first task fills the row and the rest become child views below, so JTList must hold
		// at least one entry.
		final tagPicTaskListPicItem pic = app.JTList.get(0);

		holder.appNameView.setText(app.AppName);
		holder.taskNameView.setText(pic.Title);

		// 状态
		if (pic.Status == 1) {
			holder.awardLayout.setVisibility(View.INVISIBLE);
			holder.doingView.setVisibility(View.VISIBLE);
			// setOnClickListener in the other branch makes the row clickable again, so a recycled
			// row switches back when its task is unfinished.
			holder.rowLayout.setClickable(false);
		} else {
			holder.awardLayout.setVisibility(View.VISIBLE);
			holder.doingView.setVisibility(View.GONE);

			holder.rewardView.setText(pic.Gold);
			// Each bind attaches a new listener that captures this row's app and first task. The
			// bundle carries appId and taskId, and JTType 1, 2 or 3 opens PicTaskInforActivity,
			// PicTaskGalleryAty or PicTaskWebShotAty; any other type does nothing.
			holder.rowLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("appId", app.IDTask);
					b.putString("taskId", pic.IDJT);
					switch (pic.JTType) {
					case 1:
						ActivityNavigator.startActivityWithBundle(activity, PicTaskInforActivity.class, b);
						break;
					case 2:
						ActivityNavigator.startActivityWithBundle(activity, PicTaskGalleryAty.class, b);
						break;
					case 3:
						ActivityNavigator.startActivityWithBundle(activity, PicTaskWebShotAty.class, b);
						break;
					}
				}
			});
		}
		if (!TextUtils.isEmpty(app.Logo)) {
			// A cache hit sets an empty tag so refresh skips the row, while a miss shows the
			// default icon and stores the logo address for refresh to load.
			Bitmap bitmap = ImageLoader.getInstance().getBitmap(app.Logo);
			if (bitmap != null) {
				holder.iconView.setTag("");
				holder.iconView.setImageBitmap(bitmap);
			} else {
				holder.iconView.setImageResource(R.drawable.taojin_icon_def_app);
				holder.iconView.setTag(app.Logo);
			}
		} else {
			holder.iconView.setImageResource(R.drawable.taojin_icon_def_app);
			holder.iconView.setTag("");
		}
		// Child views are rebuilt on every bind because a recycled row still holds the previous
		// app's tasks.
		holder.itemsContainer.removeAllViews();
		int size = app.JTList.size();
		// Starting at 1 skips the task already shown in the row, so an app with three tasks adds
		// two child views.
		for (int i = 1; i < size; ++i) {
			ViewPicTaskItem item = new ViewPicTaskItem(this.activity);
			// Each child also gets the logo address, and refresh overwrites the child icons once
			// the logo loads.
			item.setData(app.IDTask, app.JTList.get(i), app.AppName, app.Logo);
			holder.itemsContainer.addView(item);
		}
		return convertView;
	}
}
