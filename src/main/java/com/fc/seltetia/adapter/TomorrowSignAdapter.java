/*
 * Backs a list of sign-in tasks grouped by day, flattening each day's sub-list into one run of
 * rows where the first row of a day shows that day's title bar. Pages from the server are merged
 * into the groups by date, and removals or state resets change items in place and then refresh the
 * list. getCount must run before getView, because it sets the current server day and the
 * first-of-day flags that getView reads. Tapping a row either opens the running task, claims it
 * through the rob request, or shows a hint for a day that has not opened yet.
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
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.model.tagSignTaskListData.tagSignSubListItem;
import com.fc.seltetia.model.tagSignTaskListData.tagSignTaskListItem;
import com.fc.seltetia.ui.SignTaskInforActivity;
import com.fc.seltetia.ui.TaskListActivity;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.TimeUtil;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.Refreshable;
import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;
import com.brasarel.util.Toaster;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**  
 * @Title: 待签到数据adapter
 * @Package com.fc.seltetia.adapter
 */  

public class TomorrowSignAdapter extends BaseAdapter {
	/**
	 * Groups keyed by date; a group whose sub-list is null or empty adds no rows to the flat list.
	 */
	private List<tagSignSubListItem> items = new ArrayList<tagSignSubListItem>();
	/**
	 * Only stored and returned here, and reset to 0 by clearItems.
	 */
	private int maxPage;
	/**
	 * Server day as a formatted string, rewritten on every getCount and compared in getView
	 * against each row's formatted day.
	 */
	private String today;
	/**
	 * Highest page merged so far; appendPage drops any page at or below it, and clearItems sets it
	 * back to 0 so page 1 is accepted again.
	 */
	private int page;
	/**
	 * Row and task kept while the give-up dialog is open, so retryClickedItem can replay the claim
	 * later.
	 */
	private View clickedView; //点击的item
	private tagSignTaskListItem clickedItem;
    protected TaskListActivity activity;
    
	public TomorrowSignAdapter(TaskListActivity activity) {
		this.activity = activity;
	}

	public void showNoDataIfEmpty() {
		if (getCount() == 0) {
			activity.showSignNoData();
		}
	}

	@Override
	public int getCount() {
		// Refreshed on each count so the today check in getView follows the server clock rather
		// than the device clock.
		today = TimeUtil.formatTime(activity.getServerTime(),"yyyy年MM月dd日");
		int count = 0;
		if (items != null) {
			int subsize = items.size();
			int subcount = 0;
			for (int i = 0; i < subsize; i++) {
				tagSignSubListItem subItem = items.get(i);
				// Empty or null groups are skipped here and in getDateAt and getItem, so all three
				// map positions the same way.
				if (subItem.appSubList != null && (subcount = subItem.appSubList.size()) > 0) {
					count += subcount;
					//同一天第一个item
					subItem.appSubList.get(0).isFirst = true;
				} 
			}
		}
		return count;
	}

	public int getMaxPage() {
		return maxPage;
	}

	public void setMaxPage(int maxPage) {
		this.maxPage = maxPage;
	}

	/**
	 * Walks the groups adding their sizes until the position falls inside one, then returns that
	 * group's date; a position past the end gives 0.
	 */
	public int getDateAt(int position) {
		if (items != null) {
			int subsize = items.size();
			int subcount = 0;
			int totalcount = 0;
			for (int i = 0; i < subsize; i++) {
				tagSignSubListItem subItem = items.get(i);
				if (subItem.appSubList != null && (subcount = subItem.appSubList.size()) > 0) {
					totalcount += subcount;
					if (position < totalcount) {
						return subItem.date;
					}
				} 
			}
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (items != null) {
			int subsize = items.size();
			int subcount = 0;
			int totalcount = 0;
			for (int i = 0; i < subsize; i++) {
				tagSignSubListItem subItem = items.get(i);
				if (subItem.appSubList != null && (subcount = subItem.appSubList.size()) > 0) {
					totalcount += subcount;
					if (position < totalcount) {
						// Converts the flat position to an index in the group. With group sizes 2
						// and 3, position 3 fails against total 2, passes against total 5, and
						// gives index 3 - (5 - 3) = 1, the second item of the second group.
						return subItem.appSubList.get(position - (totalcount - subcount));
					}
				} 
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is only the flat position, so it changes whenever rows before it are removed or
		// merged.
		return position;
	}
	
	public int getPage() {
		return page;
	}

	public void appendPage(List<tagSignSubListItem> appSubList, int page) {
		// A page number not above the current one is ignored, so a repeated or out-of-order page
		// response adds nothing twice.
		if (this.page >= page) {
			return;
		}
		if (items == null) {
			items = appSubList;
			this.page = page;
			notifyDataSetChanged();
		} else if (appSubList != null) {
			int size = appSubList.size();
			boolean find;
			int findSize;
			for (int i = 0; i < size; i++) {
				tagSignSubListItem subItem = appSubList.get(i);
				find = false;
				findSize = items.size();
				for (int j = 0; j < findSize; j++) {
					tagSignSubListItem perApp = items.get(j);
					// A group with the same date as an existing one is merged into it instead of
					// being added, so one day keeps one title bar; the first item of the existing
					// group stays first.
					if (subItem.date == perApp.date) {
						if (perApp.appSubList == null) {
							perApp.appSubList = subItem.appSubList;
						} else if (subItem.appSubList != null) {
							perApp.appSubList.addAll(subItem.appSubList);
						}
						find = true;
						break;
					}
				}
				if (!find) {
					items.add(subItem);
				}
			}
			// When appSubList is null nothing is merged and the page number is left unchanged.
			this.page = page;
			notifyDataSetChanged();
		}
	}

	public void clearItems() {
		if(items != null){
			items.clear();
		}
		page = 0;
		maxPage = 0;
		notifyDataSetChanged();
	}

	//重新抢刚才点击的项目 
	public void retryClickedItem() {
		// Both fields are set only by the click listener when another task is running, so this
		// does nothing before such a click.
		if (clickedView != null && clickedItem != null) {
			robTask(clickedView, clickedItem, false);
		}
	}
	
	//签当天删除项目
	public void removeTask(String taskID) {
		if (items != null) {
			int subsize = items.size();
			int subcount = 0;
			boolean find = false;
			for (int i = 0; i < subsize; i++) {
				tagSignSubListItem subItem = items.get(i);
				if (subItem.appSubList != null && (subcount = subItem.appSubList.size()) > 0) {
					// Only the first match in each group is removed, because the inner loop stops;
					// later groups are still searched.
					for (int j = 0; j < subcount; j++) {
						if (subItem.appSubList.get(j).IDTask.equals(taskID)) {
							subItem.appSubList.remove(j);
							find = true;
							break;
						}
					}
				} 
			}
			if(find){
				notifyDataSetChanged();
			}
			// Runs even when nothing was removed, so the empty state appears once the last row is
			// gone.
			showNoDataIfEmpty();
		}
	}
	
	//重置该任务任务状态
	public void resetTaskState(String taskID){
		if(items != null){
			int subsize = items.size();
			int subcount = 0;
			for(int i = 0 ; i < subsize ; i++){
				tagSignSubListItem subItem = items.get(i);
				if(subItem.appSubList != null && (subcount = subItem.appSubList.size()) > 0){
					for(int j = 0 ; j < subcount ; j++){
						if(subItem.appSubList.get(j).IDTask.equals(taskID)){
							// State 1 is treated as a running task by getView and the click
							// listener, so 0 turns the row back into a claimable one.
							subItem.appSubList.get(j).State = 0;
							notifyDataSetChanged();
							break;
						}
					}
				} 
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		String tmpHeadUrl;
		// Looked up before the view is reused; getCount must already have run so that today and
		// isFirst are set.
		tagSignTaskListItem item = (tagSignTaskListItem) getItem(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(activity, R.layout.tasklist_signpage_tomorrowsignitem, null);
			viewHolder.titleLayout = (RelativeLayout) convertView.findViewById(R.id.titleRL);
			viewHolder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rl);
			viewHolder.windowLayout = (RelativeLayout) convertView.findViewById(R.id.window);
			viewHolder.goldLayout = (LinearLayout) convertView.findViewById(R.id.gold);
			viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.dividerView = (ImageView) convertView.findViewById(R.id.divider);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
			viewHolder.signTodayView = (TextView) convertView.findViewById(R.id.signToday);
			viewHolder.signOtherDayView = (TextView) convertView.findViewById(R.id.signOtherDay);
			viewHolder.rmbView = (TextView) convertView.findViewById(R.id.rmb);
			viewHolder.taskDoingView = (TextView) convertView.findViewById(R.id.taskDoing);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.item = item;
		//赚客费用
		viewHolder.rmbView.setText(item.SignFee);
		//同一天第一个item展示标题栏
		if(item.isFirst){
			viewHolder.titleLayout.setVisibility(View.VISIBLE);
			viewHolder.dividerView.setVisibility(View.GONE);
		} else {
			viewHolder.titleLayout.setVisibility(View.GONE);
			viewHolder.dividerView.setVisibility(View.VISIBLE);
		}
		long itemdate = getDateAt(position);
		String itemdateStr = TimeUtil.formatTime(itemdate, "yyyy年MM月dd日");
		// The window layout is hidden by default and shown again only for days other than today.
		viewHolder.windowLayout.setVisibility(View.GONE);
		//今日签到任务
		if (today.equals(itemdateStr)) {
			//隐藏金币
			viewHolder.goldLayout.setVisibility(View.GONE);
			//隐藏taskDoing
			viewHolder.taskDoingView.setVisibility(View.GONE);
			//显示 
			if (item.State == 1) {
				viewHolder.taskDoingView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.goldLayout.setVisibility(View.VISIBLE);
			}
			// An empty row tag makes a click claim the task; a non-empty tag is shown as a toast
			// instead.
			viewHolder.rowLayout.setTag("");
			//只显示单独一个文字标题
			if(item.isFirst){
				viewHolder.signTodayView.setText("今日签到");
				viewHolder.signOtherDayView.setText("");
			}
		} else {
			//明天签到项目
			if (getDateAt(position)-activity.getServerTime() < 24 * 3600) {
				viewHolder.signTodayView.setText("");
				viewHolder.signOtherDayView.setText("以下签到明日开启，请勿卸载");
				//metadata
				viewHolder.rowLayout.setTag("赚客莫急，明日可签到");
			} else {//非明天或者是非今天签到项目
				String signdatestring = TimeUtil.formatTime(itemdate, "MM月dd日");
				viewHolder.signTodayView.setText("");
				viewHolder.signOtherDayView.setText("以下签到" + signdatestring + "开启，请勿卸载");
				//metadata
				viewHolder.rowLayout.setTag("赚客莫急，" + signdatestring + "可签到");
			}
			//显示金币
			viewHolder.goldLayout.setVisibility(View.VISIBLE);
			//隐藏taskDoing
			viewHolder.taskDoingView.setVisibility(View.GONE);
			viewHolder.windowLayout.setVisibility(View.VISIBLE);
		}
		//title
		viewHolder.nameView.setText(item.AppName);
		//设置点击事件
		viewHolder.rowLayout.setOnClickListener(viewHolder.clickListener);
		
		//显示logo
		if (TextUtils.isEmpty(item.Logo)) {
			viewHolder.iconView.setImageResource(R.drawable.taojin_icon_def_app);
			viewHolder.iconView.setTag("");
		} else {
			tmpHeadUrl = item.Logo;
			Bitmap bitmap = ImageLoader.getInstance().getBitmap(tmpHeadUrl);
			if (bitmap != null) {
				viewHolder.iconView.setTag("");
				viewHolder.iconView.setImageBitmap(bitmap);
			} else {
				viewHolder.iconView.setImageResource(R.drawable.taojin_icon_def_app);
				viewHolder.iconView.setTag(tmpHeadUrl);
			}
		}

		return convertView;
	}

	/**
	 * Holds a row's views and its current task; the click listener reads item at click time, so a
	 * recycled row acts on the task it shows now.
	 */
	private class ViewHolder extends Refreshable {
		public tagSignTaskListItem item;
    	public RelativeLayout titleLayout;
		public RelativeLayout rowLayout;
		public ImageView iconView;
		public ImageView dividerView;
		public TextView nameView;
		public RelativeLayout windowLayout;
		public TextView signTodayView;
		public TextView signOtherDayView;
		public LinearLayout goldLayout;
		public TextView rmbView;
		public TextView taskDoingView;
		
		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//任务正在执行 
				if (item.State == 1) {
					Bundle bundle = new Bundle();
					bundle.putString("appId", item.IDTask + "");
					bundle.putString("autoDown", 0 + "");
					ActivityNavigator.startActivityWithBundle(activity,
							SignTaskInforActivity.class, bundle);
				} else {
					// The tag is the hint string set on rowLayout in getView.
					String taskHint = v.getTag().toString();
					//metadata为空
					if (TextUtils.isEmpty(taskHint)) { 
						//没有正在进行的任务
						if (activity.getDoingTask() == null) {
							robTask(v, item, false);
						} else { //正在进行其它任务
							clickedItem = item;
							clickedView = v;
							// The row is kept so retryClickedItem can claim it once the user
							// confirms giving up the current task.
							activity.showGiveUpDialog(2,activity.getDoingTask());
						}
					} else {
						//非今日签到任务点击事件
						Toaster.getInstance().show(taskHint, Toast.LENGTH_SHORT);
					}
				}
			}

		};

		@Override
		public void refresh() {
			ImageView imgView = iconView;
			if (imgView != null) {
				Object url = imgView.getTag();
				// Only tags containing "http" start a load; the empty tag set for default or
				// cached icons is skipped.
				if (url instanceof String && url.toString().indexOf("http") != -1) {
					ImageLoader.getInstance().load(new ImageRequest(url.toString(), 0, 0, 0, 0),
							new LoadCallback() {
								@Override
								public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
									if (bitmap != null) {
										iconView.setImageBitmap(bitmap);
										// The whole list is refreshed after the bitmap arrives, so
										// rows bound again can pick it up from the cache.
										notifyDataSetChanged();
									}
								}

								@Override
								public void onLoadProgress(ImageRequest request, int percent) {

								}

								@Override
								public void onLoadFailed(ImageRequest request, int errorCode) {

								}
							});
				}
			}
		}

	}
	
	//抢赚客任务
	public void robTask(View clickedView,tagSignTaskListItem clickedItem,boolean showNextToast){
		Map<String, String> params = new HashMap<String, String>();
		params.put("IDTask", "" + clickedItem.IDTask);
		RequestDispatcher
		.getInstance()
		.request(activity,
				AppConstants.apiBaseUrl + "shendu/rob",
				HttpRequest.buildParams(params, "leeencry"),
				activity.new ApiCallback() {
					@Override
					public void onError(int code, String errMsg,
							HttpRequest request) {
						// The activity's own error handling runs first, before the code is checked
						// here.
						super.onError(code, errMsg, request);
						//请求超时
						if (code == 51) {
							// Code 51 offers to send the same request again rather than handling
							// it as a claim result.
							showConfirmDialog(request);
						} else {
							handleRobResult(code,clickedItem.IDTask);
						}
					}
					@Override
					public void onSuccess(Object data) {
						// showNextToast is false on both calls from this adapter, so the next-task
						// toast is shown only when another caller passes true.
						openTaskDetail(clickedItem,showNextToast);
					}
				});
	}
	
	//request 表示抢任务请求
	private void showConfirmDialog(final HttpRequest request) {
		final DialogHelper tip = new DialogHelper(activity);
		tip.show(5,new DialogListener(){
			@Override
			public void onConfirm() {// 点击是
				super.onConfirm();
				tip.dismiss();
				// Queues the same request object again, with the same task id and parameters.
				RequestDispatcher.getInstance().enqueue(activity, request);
			}

			@Override
			public void onCancel() {
				super.onCancel();
				tip.dismiss();
			}
		});
		tip.showNetTimeout();
		tip.showDialog();
	}
	
	private void openTaskDetail(tagSignTaskListItem clickedItem,boolean showNextToast){
		if(showNextToast)
			Toaster.getInstance().show("进入下一个签到任务", Toast.LENGTH_SHORT);
		//签到当天 
		Bundle bundle = new Bundle();
		bundle.putString("appId", clickedItem.IDTask + "");
		bundle.putString("autoDown", 0 + "");
		ActivityNavigator.startActivityWithBundle(activity,
				SignTaskInforActivity.class, bundle);
	}
	
	/**
	 * Failures of the request itself reload the list from page 1, while a task that can no longer
	 * be signed is only removed; any other code does nothing beyond the activity's default
	 * handling.
	 */
	private void handleRobResult(int code,String taskID){
		switch (code) {
		case -2:// 抢失败了
			Toaster.getInstance().show("抢失败了，请稍后重试", Toast.LENGTH_SHORT);
			// Clearing first resets page to 0, so the page-1 reply passes the page check in
			// appendPage.
			clearItems();
			activity.loadSignTasks(1, true);
			break;
		case -1:// 应用已下架，请签到其他应用
			Toaster.getInstance().show("应用已下架，请签到其他应用", Toast.LENGTH_SHORT);
			removeTask(taskID);
			break;
		case -3: // 已签到该应用
			Toaster.getInstance().show("已签到该应用", Toast.LENGTH_SHORT);
			removeTask(taskID);
			break;
		case -4:// 请求异常，请稍后重试
			Toaster.getInstance().show("请求异常，请稍后重试", Toast.LENGTH_SHORT);
			clearItems();
			activity.loadSignTasks(1, true);
			break;
		}
	}
}
