/*
 * Feeds a task list screen with four row kinds drawn from one list of wrapped items: a shared
 * header, an empty-state tip, app task rows and recommended task rows. getView picks the layout
 * from each item's type, reuses view holders, and fills them; icons come from the image loader's
 * cache or, on a miss, the URL is left in the view tag for the holder's refresh to fetch. Tapping
 * a task row either reopens a task in progress or grabs a new one: grabTask sends a delayed
 * request, and on success launchTaskPage opens the screen that matches JTType, while error codes
 * remove, mark or reload rows. When another task is already in progress, the tapped item is kept
 * in pendingItem so retryPendingTask can grab it after the give-up dialog.
 */
package com.fc.seltetia.adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.model.tagDoingTask;
import com.fc.seltetia.model.tagHighTaskListItem;
import com.fc.seltetia.model.tagJsAction;
import com.fc.seltetia.model.tagJsJump;
import com.fc.seltetia.model.tagLargeTaskDetaileInfo;
import com.fc.seltetia.model.tagNewPlayTaskListItem;
import com.fc.seltetia.model.tagRecommendTaskItem;
import com.fc.seltetia.ui.LargeTaskDetailActivity;
import com.fc.seltetia.ui.MainActivityNew;
import com.fc.seltetia.ui.PlayTaskDetailActivity;
import com.fc.seltetia.ui.TaskListActivity;
import com.fc.seltetia.ui.high.HighPicTaskGalleryAty;
import com.fc.seltetia.ui.high.HighPicTaskWebGalleryAty;
import com.fc.seltetia.ui.high.HighPicTaskWebShotAty;
import com.fc.seltetia.ui.high.HighTaskInforActivity;
import com.fc.seltetia.ui.market.PlatformCommentJTAty;
import com.fc.seltetia.ui.market.PlatformDownAty;
import com.fc.seltetia.ui.market.PlatformDownJTAty;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.Refreshable;
import com.fc.seltetia.view.ViewHeaderOtherTask;
import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;
import com.brasarel.util.SystemUtil;
import com.brasarel.util.Toaster;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestDispatcher;
import com.google.gson.Gson;
import com.lingku.apploadlib.apploader.AppLoader;
import com.lingku.apploadlib.apploader.task.DownloadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for TaskListActivity. It holds a back-reference to that activity for inflating rows,
 * showing dialogs and layers, reading the in-progress task and reloading pages.
 */
public class TaskListAdapter extends BaseAdapter {

	/**
	 * Backing rows. Each entry carries a type plus the payload getView reads for that type:
	 * verifyInfo and jtInfo for the header, highTaskListItem for app tasks, recommendTaskItemData
	 * for recommended tasks.
	 */
	private List<tagNewPlayTaskListItem> items = new ArrayList<tagNewPlayTaskListItem>();
	private TaskListActivity activity;
	/**
	 * Created once and handed back for every TYPE_OTHER row instead of going through convertView.
	 * The empty-state row also reaches into it to hide its divider.
	 */
	private ViewHeaderOtherTask headerView;
	/**
	 * Held by addItems and removeTask around their list changes. resetTaskState, clearItems and
	 * markQuotaEmpty change the list or its items without taking it.
	 */
	private final Object lock = new Object();
	/**
	 * Set by handleItemClick when a grab must wait on the give-up dialog, and read by
	 * retryPendingTask.
	 */
	private tagHighTaskListItem pendingItem; // 待处理事项

	/**
	 * View cache for the empty-state row, stored in the inflated view's tag.
	 */
	class NoDataHolder 
	{
		public LinearLayout layout;
		public TextView tipText;
	}
	
	/**
	 * View cache for an app task row. position records which row the holder shows right now, so
	 * image results that arrive after the holder was recycled can be dropped.
	 */
	class TaskHolder extends Refreshable
	{
		public RelativeLayout rootLayout;
		public ImageView iconView;
		public ImageView marketIconView;

		public TextView nameLabel;
		public TextView supportPicLabel;

		public TextView signLabel;

		public TextView verifyLabel;

		public TextView zeroAmountLabel;
		public TextView nowZeroLabel;
		public TextView grabAmountLabel;

		public TextView rmbLabel;
		public TextView doingLabel;
		public TextView descLabel;

		public LinearLayout goldLayout;

		public int position;

		ImageView dividerView;

		/**
		 * Handles both icon loads from refresh. Request type 0 is the app icon; any other type is
		 * the market badge, which refresh requests with type 1.
		 */
		LoadCallback imageCallback = new LoadCallback(){

			@Override
			public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
				// A recycled holder may already show another row when the bitmap arrives. Matching
				// the request's position against the holder's keeps a late download from landing
				// on the wrong row.
				if(bitmap!=null&&request.position==TaskHolder.this.position)
				{
					if(request.type == 0)
					{
						iconView.setScaleType(ScaleType.FIT_XY);
						iconView.setImageBitmap(bitmap);
					}
					else
					{
						// getView hides the badge until a bitmap exists, so the badge is made
						// visible here, when the downloaded image arrives.
						marketIconView.setVisibility(View.VISIBLE);
						marketIconView.setScaleType(ScaleType.FIT_XY);
						marketIconView.setImageBitmap(bitmap);
					}
				}
			}

			@Override
			public void onLoadProgress(ImageRequest request, int percent) {
				
			}

			@Override
			public void onLoadFailed(ImageRequest request, int errorCode) {
				
			}

		};

		@Override
		public void refresh() {
			if(iconView!=null)
			{
				Object tag = iconView.getTag();
				if(tag instanceof String)
				{
					String url = tag.toString();
					if(url.contains("http"))
					{
						ImageLoader.getInstance().load(new ImageRequest(url,position,0,0,0), imageCallback);
					}
				}	
			}
			
			if(marketIconView!=null)
			{
				Object tag = marketIconView.getTag();
				if(tag instanceof String)
				{
					String url = tag.toString();
					if(!TextUtils.isEmpty(url))
					{
						ImageLoader.getInstance().load(new ImageRequest(url,position,1,0,0), imageCallback);
					}
				}	
			}
		}

	}
	
	/**
	 * View cache for a recommended-task row. It uses the same position check and tag-driven
	 * refresh as TaskHolder, but has only the one icon.
	 */
	class RecommendHolder extends Refreshable
	{
		public RelativeLayout rootLayout;
		RelativeLayout headLayout;
		public ImageView iconView;
		public ImageView dividerView;
		TextView nameLabel;

		TextView rmbLabel;
		TextView unitLabel;
		TextView descLabel;
		int position;

		LoadCallback imageCallback = new LoadCallback(){

			@Override
			public void onImageLoaded(ImageRequest request, Bitmap bitmap) {
				if(bitmap!=null&&request.position==RecommendHolder.this.position)
				{
					iconView.setScaleType(ScaleType.FIT_XY);
					iconView.setImageBitmap(bitmap);
				}
			}

			@Override
			public void onLoadProgress(ImageRequest request, int percent) {
				
			}

			@Override
			public void onLoadFailed(ImageRequest request, int errorCode) {
				
			}

		};
		
		@Override
		public void refresh() {
			if(iconView!=null)
			{
				Object tag = iconView.getTag();
				if(tag instanceof String)
				{
					String url = tag.toString();
					if(url.contains("http"))
					{
						ImageLoader.getInstance().load(new ImageRequest(url,position,0,0,0), imageCallback);
					}
				}	
			}
		}

	}

	public TaskListAdapter(TaskListActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// Returns 0 when the list is null, so the ListView shows no rows.
		return items != null ? items.size() : 0;
	}

	@Override
	public int getViewTypeCount() {
		// One view type per row kind. getItemViewType returns the item's type field unchanged, so
		// those type constants must fall in 0 to 3 for ListView recycling to work.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).type;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for an empty list. An index outside a non-empty list still throws from
		// List.get.
		if (items != null && items.size() > 0) {
			return items.get(position);
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends rows to the end of the list. A null or empty argument changes nothing and skips
	 * notifyDataSetChanged.
	 */
	public void addItems(List<tagNewPlayTaskListItem> items)
	{
		// The list is created outside the lock, so two calls that both find it null could each
		// create one.
		if(this.items==null)
		{
			this.items = new ArrayList<tagNewPlayTaskListItem>();
		}
		synchronized (lock) {
			if (items != null && items.size() > 0) {
					this.items.addAll(items);
					notifyDataSetChanged();
			}
		}
	}

	/**
	 * Deletes the first app-task row whose highTaskListItem.IDTask equals taskId. handleGrabError
	 * uses it when the server reports the task is gone or sold out.
	 */
	public void removeTask(String taskId) 
	{
		if (items != null) 
		{
			synchronized (lock) {
				int size = items.size();
				for (int i = 0; i < size; i++) 
				{
					tagNewPlayTaskListItem item = items.get(i);
					// Only task rows are matched. The loop stops after the first removal,
					// so the cached size never runs past the shortened list.
					if(item.type==tagNewPlayTaskListItem.TYPE_APP_TASK)
					{
						if (item.highTaskListItem.IDTask.equals(taskId)) 
						{
							items.remove(item);
							notifyDataSetChanged();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Sets State back to 0 on the first row that has a highTaskListItem with this IDTask. After
	 * the refresh the row shows its gold layout again, and a tap goes down the grab path instead
	 * of the continue path.
	 */
	public void resetTaskState(String taskId) 
	{
		if (items != null) 
		{
			for (tagNewPlayTaskListItem item : items) {
				if(item.highTaskListItem!=null)
				{
					if (item.highTaskListItem.IDTask.equals(taskId)) 
					{
						item.highTaskListItem.State = 0;
						notifyDataSetChanged();
						break;
					}	
				}
			}
		}
	}

	/**
	 * Notifies even when the list is null, so the view still redraws as empty.
	 */
	public void clearItems() {
		if (items != null) {
			items.clear();
		}
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The row kind decides which holder class the recycled convertView's tag is cast to. That
		// cast only holds while the view types reported by getItemViewType stay consistent.
		int type = getItemViewType(position);
		View view = convertView;
		if (type == tagNewPlayTaskListItem.TYPE_OTHER) 
		{
			if (headerView == null) 
			{
				headerView = new ViewHeaderOtherTask(activity);
			}
			// The shared header is rebound on every call with the current item's data, because the
			// same instance serves any TYPE_OTHER position.
			headerView.setData(activity,items.get(position).verifyInfo,items.get(position).jtInfo);
			return headerView;
		} 
		else if (type == tagNewPlayTaskListItem.TYPE_EMPTY) 
		{
			NoDataHolder holder=null;
			if (view == null) 
			{
				holder = new NoDataHolder();
				view = View.inflate(activity, R.layout.tasklist_no_task_tip, null);
				holder.layout = (LinearLayout) view.findViewById(R.id.noDataLL);
				holder.tipText = (TextView) view.findViewById(R.id.noDataTip);
				view.setTag(holder);
			} 
			else 
			{
				holder = (NoDataHolder) view.getTag();
			}
			holder.tipText.setText(R.string.app_task_no_data);
			
			// When the empty tip is shown, the header's divider is hidden.
			if (headerView != null) 
			{
				headerView.setDividerVisible(View.GONE);
			}
		} 
		else if (type == tagNewPlayTaskListItem.TYPE_APP_TASK) 
		{
			TaskHolder holder = null;
			if (view == null) 
			{
				holder = new TaskHolder();
				view = View.inflate(activity, R.layout.tasklist_highpage_item, null);
				holder.rootLayout = (RelativeLayout) view.findViewById(R.id.rl);
				holder.dividerView = (ImageView) view.findViewById(R.id.divider);
				holder.iconView = (ImageView) view.findViewById(R.id.icon);
				holder.marketIconView  =(ImageView) view.findViewById(R.id.pIcon);
				
                holder.nameLabel = (TextView) view.findViewById(R.id.name);
				holder.supportPicLabel = (TextView) view.findViewById(R.id.supportPic);
                holder.signLabel = (TextView) view.findViewById(R.id.supportSign);
                holder.verifyLabel = (TextView) view.findViewById(R.id.needVerify);

                holder.zeroAmountLabel = (TextView) view.findViewById(R.id.zeroAmount);
                holder.nowZeroLabel = (TextView) view.findViewById(R.id.NowzeroAmount);
                holder.descLabel = (TextView) view.findViewById(R.id.taskDesc);
                holder.grabAmountLabel = (TextView) view.findViewById(R.id.grabAmount);
                holder.goldLayout = (LinearLayout) view.findViewById(R.id.gold);
                
                holder.rmbLabel = (TextView) view.findViewById(R.id.rmb);
                holder.doingLabel = (TextView) view.findViewById(R.id.taskDoing);
				view.setTag(holder);
			} 
			else 
			{
				holder = (TaskHolder) view.getTag();
			}
			// Set before the icon tags are written, because refresh and imageCallback both compare
			// against this value.
			holder.position = position;
			
			final tagHighTaskListItem taskItem = items.get(position).highTaskListItem;
			if (position == 1) 
			{
				holder.dividerView.setVisibility(View.GONE);
			} 
			else 
			{
				holder.dividerView.setVisibility(View.VISIBLE);
			}
			// The bound item goes in the root view's tag, and the listener reads it back from the
			// view passed to onClick.
			holder.rootLayout.setTag(taskItem);
			holder.rootLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tagHighTaskListItem item = (tagHighTaskListItem) v.getTag();
					handleItemClick(item);
				}
			});
			
			holder.nameLabel.setText(taskItem.AppName);
			holder.rmbLabel.setText(taskItem.ADFee);
			
			if(taskItem.CanJT ==1)
			{
				holder.supportPicLabel.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.supportPicLabel.setVisibility(View.GONE);
			}
			if(taskItem.CanSign == 1)
			{
				holder.signLabel.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.signLabel.setVisibility(View.GONE);
			}
			
			if(taskItem.NeedVerify == 1)
			{
				holder.verifyLabel.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.verifyLabel.setVisibility(View.GONE);
			}
			
			// All three quota labels are hidden first because recycled rows keep the visibility of
			// the row they showed before. Quota -1 shows the plentiful-stock text. Quota 0 shows
			// nowZeroLabel when LastMore is 1 and zeroAmountLabel otherwise. A positive quota
			// shows a count, so Quota 5 gives "剩5份".
			holder.zeroAmountLabel.setVisibility(View.GONE);
			holder.grabAmountLabel.setVisibility(View.GONE);
			holder.nowZeroLabel.setVisibility(View.GONE);
			if(taskItem.Quota ==-1)
			{
				holder.grabAmountLabel.setVisibility(View.VISIBLE);
                holder.grabAmountLabel.setText("份数充足");
			}
			else if(taskItem.Quota ==0)
			{
				if(taskItem.LastMore==1)
				{
					holder.nowZeroLabel.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.zeroAmountLabel.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				holder.grabAmountLabel.setVisibility(View.VISIBLE);
                holder.grabAmountLabel.setText(String.format(Locale.getDefault(),"剩%d份", taskItem.Quota));
			}
			
			if(TextUtils.isEmpty(taskItem.Desc))
			{
				holder.descLabel.setVisibility(View.GONE);
			}
			else
			{
				holder.descLabel.setText(taskItem.Desc);
				holder.descLabel.setVisibility(View.VISIBLE);
			}

			// State 1 shows the in-progress label, State 0 shows the gold layout, and any other
			// State shows neither.
			holder.goldLayout.setVisibility(View.GONE);
			holder.doingLabel.setVisibility(View.GONE);
			if(taskItem.State == 1)
			{
				holder.doingLabel.setVisibility(View.VISIBLE);
                holder.doingLabel.setText("任务进行中");
			}
			else if(taskItem.State == 0)
			{
				holder.goldLayout.setVisibility(View.VISIBLE);
			}


			// The badge stays hidden unless a cached bitmap is set below or imageCallback delivers
			// one later.
			holder.marketIconView.setVisibility(View.GONE);
			// On a cache hit the bitmap is set and the tag emptied, so refresh skips the download.
			// On a miss the default icon is shown and the URL is stored in the tag for refresh to
			// load.
			if(!TextUtils.isEmpty(taskItem.Logo))
			{
				Bitmap bitmap = ImageLoader.getInstance().getBitmap(taskItem.Logo);
				if(bitmap==null)
				{
					holder.iconView.setImageResource(R.drawable.taojin_icon_def_app);
					holder.iconView.setTag(taskItem.Logo);
				}
				else
				{
					holder.iconView.setTag("");
					holder.iconView.setImageBitmap(bitmap);
				}
			}
			else
			{
				holder.iconView.setImageResource(R.drawable.taojin_icon_def_app);
				holder.iconView.setTag("");
			}

			if(!TextUtils.isEmpty(taskItem.MarketIcon))
			{
				Bitmap bitmap = ImageLoader.getInstance().getBitmap(taskItem.MarketIcon);
				if(bitmap!=null)
				{
					holder.marketIconView.setVisibility(View.VISIBLE);
					holder.marketIconView.setTag("");
					holder.marketIconView.setImageBitmap(bitmap);
				}
				else
				{
					holder.marketIconView.setTag(taskItem.MarketIcon);
				}
			}
			else
			{
				holder.marketIconView.setTag("");
			}
			
		}
		else if (type == tagNewPlayTaskListItem.TYPE_RECOMMEND_TASK) 
		{
			RecommendHolder holder = null;
			if (view == null) 
			{
				holder = new RecommendHolder();
				view = View.inflate(activity, R.layout.view_recommend_item, null);
				holder.rootLayout = (RelativeLayout) view.findViewById(R.id.rl);
				holder.headLayout = (RelativeLayout) view.findViewById(R.id.head);
				holder.iconView = (ImageView) view.findViewById(R.id.icon);
				holder.dividerView = (ImageView) view.findViewById(R.id.divider);
				holder.nameLabel = (TextView) view.findViewById(R.id.name);
				holder.descLabel = (TextView) view.findViewById(R.id.taskDesc);
				
				holder.rmbLabel = (TextView) view.findViewById(R.id.rmb);
				holder.unitLabel = (TextView) view.findViewById(R.id.unit);
				view.setTag(holder);
			} 
			else 
			{
				holder = (RecommendHolder) view.getTag();
			}
			holder.position = position;
			final tagRecommendTaskItem taskItem = items.get(position).recommendTaskItemData;
			
			// isFirst marks the first recommended row. That row shows the section head and hides
			// its divider; later rows do the opposite.
			if (taskItem.isFirst) 
			{
				holder.dividerView.setVisibility(View.GONE);
				holder.headLayout.setVisibility(View.VISIBLE);
			} 
			else 
			{
				holder.dividerView.setVisibility(View.VISIBLE);
				holder.headLayout.setVisibility(View.GONE);
			}

			holder.rootLayout.setTag(taskItem);
			// A recommended item with an IDTask opens LargeTaskDetailActivity with a tagJsJump
			// serialized as JSON under the key "data". An item without one sets
			// MainActivityNew.needRefresh and calls activity.onBack.
			holder.rootLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tagRecommendTaskItem item = (tagRecommendTaskItem) v.getTag();
					
					if(!TextUtils.isEmpty(item.IDTask))
					{
						tagJsJump jsJump  = new tagJsJump();
						jsJump.data = new tagJsAction();
						tagLargeTaskDetaileInfo largeItem = new tagLargeTaskDetaileInfo();
						largeItem.apkUrl = item.ApkUrl;
						largeItem.appId = item.IDTask;
						largeItem.appName = item.AppName;
						largeItem.appPackage = item.AppPackage;
						largeItem.Disabled = item.Disabled;
						largeItem.downType = item.DownType;
						largeItem.fileUniqueOpen = item.FileUniqueOpen;
						largeItem.fileUniqueVal = item.FileUniqueVal;
						jsJump.data.url = item.Url; // 任务地址
						jsJump.data.largeTask = largeItem;
						Bundle bundle  = new Bundle();
				        Gson gson = new Gson();
				        String itemJson = gson.toJson(jsJump);
				        bundle.putString("data", itemJson);
						ActivityNavigator.startActivityWithBundle(activity,LargeTaskDetailActivity.class, bundle);
					}
					else
					{
						MainActivityNew.needRefresh = true;
						activity.onBack();
					}
				}
			});
			holder.nameLabel.setText(taskItem.AppName);
			holder.descLabel.setText(taskItem.Des);
			holder.rmbLabel.setText(taskItem.Amount);
			
			// Items with an IDTask show Amount with "元". The others default to "%". If AmountNew
			// is present it is parsed: a value of 0 or less blanks both amount and unit, while,
			// say, "1.5" shows as "1.5" with "元". A non-empty DesNew replaces the description.
			if(!TextUtils.isEmpty(taskItem.IDTask))
			{
				holder.unitLabel.setText("元");
			}
			else
			{
				holder.unitLabel.setText("%");
				if(!TextUtils.isEmpty(taskItem.AmountNew))
				{
					float amount = Float.valueOf(taskItem.AmountNew);
					if(amount<=0)
					{
						holder.unitLabel.setText("");
						holder.rmbLabel.setText("");
					}
					else
					{
						holder.unitLabel.setText("元");
						holder.rmbLabel.setText(taskItem.AmountNew);
					}
				}
				
				if(!TextUtils.isEmpty(taskItem.DesNew))
				{
					holder.descLabel.setText(taskItem.DesNew);
				}
			}

			if(!TextUtils.isEmpty(taskItem.Logo))
			{
				Bitmap bitmap = ImageLoader.getInstance().getBitmap(taskItem.Logo);
				if(bitmap==null)
				{
					holder.iconView.setImageResource(R.drawable.taojin_icon_def_app);
					holder.iconView.setTag(taskItem.Logo);
				}
				else
				{
					holder.iconView.setTag("");
					holder.iconView.setImageBitmap(bitmap);
				}
			}
			else
			{
				holder.iconView.setImageResource(R.drawable.taojin_icon_def_app);
				holder.iconView.setTag("");
			}

		}
		return view;
	}

	/**
	 * State 1 reopens the task's screen, and State 0 tries to grab it. Any other State does
	 * nothing on tap.
	 */
	private void handleItemClick(tagHighTaskListItem item) 
	{
		if(item.State==1) // 继续任务
		{
            boolean needPermission;
            try
            {
                // An exception from the usage-access check shows a device-unsupported toast and
                // abandons the tap. If access is needed, the permission dialog is shown instead of
                // opening anything.
                needPermission = this.activity.needsUsageAccess (item.JTType);
            }
            catch (Exception e)
            {
                e.printStackTrace ();
                Toaster.getInstance().show ("设备无法体验该任务", Toast.LENGTH_SHORT);
                return;
            }
            if (needPermission)
            {
                this.activity.showUsagePermissionDialog ();
                return;
            }

			Bundle bundle = new Bundle();
			bundle.putString("appId", item.IDTask);
			// Routes by JTType. Types 0 and 1 also pass "autoDown" as "1" or "0", taken from the
			// saved auto-download setting. For type 5, AppMarketType 3 opens PlatformDownAty when
			// JTNum is 0 and PlatformDownJTAty otherwise, and types 1 and 2 open
			// PlatformCommentJTAty. Other JTType or AppMarketType values open nothing.
			switch (item.JTType) {
			case 0:
			{
				if (SystemUtil.getAutoDownState(activity) == 1) {
					bundle.putString("autoDown", "1");
				} else {
					bundle.putString("autoDown", "0");
				}
				ActivityNavigator.startActivityWithBundle(activity,
						PlayTaskDetailActivity.class, bundle);
			}
				break;
			case 1: // 高奖
			{
				if (SystemUtil.getAutoDownState(activity) == 1) {
					bundle.putString("autoDown", "1");
				} else {
					bundle.putString("autoDown", "0");
				}
				ActivityNavigator.startActivityWithBundle(activity,
						HighTaskInforActivity.class, bundle);
			}

				break;
			case 2: // 图集
			case 3: // 网页截图
			case 4: // 网页浏览
			case 5: // 应用市场
			{
				switch (item.JTType) {
				case 2: // 图集
					ActivityNavigator.startActivityWithBundle(activity,
							HighPicTaskGalleryAty.class, bundle);
					break;
				case 3: // 网页截图
					ActivityNavigator.startActivityWithBundle(activity,
							HighPicTaskWebShotAty.class, bundle);
					break;
				case 4:// 网页浏览
					ActivityNavigator.startActivityWithBundle(activity,
							HighPicTaskWebGalleryAty.class, bundle);
					break;
				case 5:
					if (item.AppMarketType == 3) {
						if (item.JTNum == 0) {
							ActivityNavigator.startActivityWithBundle(activity,
									PlatformDownAty.class, bundle);
						} else {
							ActivityNavigator.startActivityWithBundle(activity,
									PlatformDownJTAty.class, bundle);
						}
					} else if (item.AppMarketType == 1
							|| item.AppMarketType == 2) {
						ActivityNavigator.startActivityWithBundle(activity,
								PlatformCommentJTAty.class, bundle);
					}
					break;
				}
			}
			}
		}
		else if(item.State==0) // 抢任务
		{
			// A task counts as in progress only when its id is non-empty. In that case the tapped
			// item waits in pendingItem while the give-up dialog, shown with code 3, asks about
			// the current task.
			tagDoingTask doingTask = activity.getDoingTask();
			if(doingTask!=null&&!TextUtils.isEmpty(doingTask.id))
			{
				pendingItem = item;
				activity.showGiveUpDialog(3, doingTask);
			}
			else
			{
				// A quota of 0 is refused locally without a request. LastMore 1 says more copies
				// come later today; any other value says the task is sold out until tomorrow.
				if(item.Quota==0) {
					if(item.LastMore==1)
					{
						Toaster.getInstance().showPicToast("该任务今日仍有份数<br>请稍后整点关注",
								Toast.LENGTH_SHORT,R.drawable.grab_wait);
					}
					else
					{
						Toaster.getInstance().showPicToast("今日已抢完<br>请留意明日更新",
								Toast.LENGTH_SHORT,R.drawable.grab_tomorrow);	
					}
				}
				else
				{
                    boolean needPermission;
                    try
                    {
                        needPermission = this.activity.needsUsageAccess (item.JTType);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace ();
                        Toaster.getInstance().show ("设备无法体验该任务", Toast.LENGTH_SHORT);
                        return;
                    }
                    if (needPermission)
                    {
                        this.activity.showUsagePermissionDialog();
                        return;
                    }

					grabTask(item);
				}
			}		
		}
	}
	
	/**
	 * Sets Quota to 0 and stores LastMore on the first matching task. The row then shows an
	 * empty-quota label, and later taps stop at the local Quota 0 check in handleItemClick.
	 */
	private void markQuotaEmpty(String taskId,int LastMore)
	{
		if (items != null) {
			for (tagNewPlayTaskListItem item : items) {
				if (item.highTaskListItem != null) {
					if (item.highTaskListItem.IDTask.equals(taskId)) {
						item.highTaskListItem.Quota = 0;
						item.highTaskListItem.LastMore = LastMore;
						notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Shows dialog type 5 in its network-timeout form. Confirm puts the loading layer back and
	 * re-enqueues the same failed request; cancel only closes the dialog.
	 */
	private void showConfirmDialog(final HttpRequest request)
	{
		final DialogHelper dialog = new DialogHelper(activity);
		dialog.show(5, new DialogListener() {
			@Override
			public void onConfirm() {
				super.onConfirm();
				dialog.dismiss();
				activity.showToastLayer();
				RequestDispatcher.getInstance().enqueue(activity, request);
			}

			@Override
			public void onCancel() {
				super.onCancel();
				dialog.dismiss();
			}
		});
		dialog.showNetTimeout();
		dialog.showDialog();
	}
	
	/**
	 * Grabs the remembered item after the same usage-access check as a fresh tap. It skips the
	 * in-progress and Quota 0 checks that handleItemClick applies.
	 */
	public void retryPendingTask()
	{
		if(pendingItem!=null)
		{
            boolean needPermission;
            try
            {
                needPermission = this.activity.needsUsageAccess (pendingItem.JTType);
            }
            catch (Exception e)
            {
                e.printStackTrace ();
                Toaster.getInstance().show ("设备无法体验该任务", Toast.LENGTH_SHORT);
                return;
            }
            if (needPermission)
            {
                this.activity.showUsagePermissionDialog ();
                return;
            }
			grabTask(pendingItem);
		}
	}

	// 抢任务
	public void grabTask(final tagHighTaskListItem item) 
	{
		activity.showToastLayer();
		activity.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
		
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("IDTask", item.IDTask + "");
				String api = item.JTType==0? "xianshi/rob" : "gaoe/rob";
				RequestDispatcher.getInstance().request(activity,AppConstants.apiBaseUrl+api,HttpRequest.buildParams(fields,"leeencry"),activity.new ApiCallback(){
					@Override
					public void onError(int code,String msg,HttpRequest request) 
					{
						super.onError(code,msg,request);
						activity.hideToastLayer();
						// Code 51 offers to resend the same request through showConfirmDialog.
						// Every other code goes to handleGrabError. The layer is hidden first in
						// both cases.
						if(code==51)
						{
							showConfirmDialog(request);
						}
						else
						{
							handleGrabError(code,item.IDTask);
						}
					}

					@Override
					public void onSuccess(Object t) 
					{
						activity.hideToastLayer();
						launchTaskPage(item);
					}
				});
			}
		},1000);
		
	}
	
	/**
	 * Runs after a successful grab. For JTType 0 and 1 with auto-download on, it queues and starts
	 * a DownloadTask tagged with the task and credential ids, then reads its state. A downloaded
	 * or installed app gets the plain toast; anything else adds a start-download line. Types 2 to
	 * 4 toast and open their screens, and type 5 routes by market type as in handleItemClick,
	 * without a toast.
	 */
	private void launchTaskPage(tagHighTaskListItem item)
	{
		Bundle bundle = new Bundle();
		bundle.putString("appId", item.IDTask);
		switch (item.JTType) {
		case 0:
			if (SystemUtil.getAutoDownState(activity) == 1)
			{
				bundle.putString("autoDown", "1");
				
				AppLoader.addTask(
						new DownloadTask(
								item.UrlDownload).setTaskId(item.IDTask).setCredentialId(item.CredentialID));
				
				AppLoader.startDownload(item.UrlDownload);
				    
				int status = AppLoader.getState(item.UrlDownload);
				
				if(status == AppLoader.STATE_DOWNLOADED || status == AppLoader.STATE_INSTALLED)
				{
					Toaster.getInstance().showPicToast("恭喜抢到任务", Toast.LENGTH_SHORT,R.drawable.grab_task);
				}
				else
				{
					Toaster.getInstance().showPicToast("恭喜抢到任务<br>开始下载", Toast.LENGTH_SHORT,R.drawable.grab_task);
				}
			}
			else
			{
				bundle.putString("autoDown", "0");
				Toaster.getInstance().showPicToast("恭喜抢到任务", Toast.LENGTH_SHORT,R.drawable.grab_task);
			}	
			ActivityNavigator.startActivityWithBundle(activity,
					PlayTaskDetailActivity.class, bundle);
			break;
		case 1: // 高奖
			if (SystemUtil.getAutoDownState(activity) == 1)
			{
				bundle.putString("autoDown", "1");
				
				AppLoader.addTask(
						new DownloadTask(
								item.UrlDownload).setTaskId(item.IDTask).setCredentialId(item.CredentialID));
				
				AppLoader.startDownload(item.UrlDownload);
				    
				int status = AppLoader.getState(item.UrlDownload);
				
				if(status == AppLoader.STATE_DOWNLOADED || status == AppLoader.STATE_INSTALLED)
				{
					Toaster.getInstance().showPicToast("恭喜抢到任务", Toast.LENGTH_SHORT,R.drawable.grab_task);
				}
				else
				{
					Toaster.getInstance().showPicToast("恭喜抢到任务<br>开始下载", Toast.LENGTH_SHORT,R.drawable.grab_task);
				}
			}
			else
			{
				bundle.putString("autoDown", "0");
				Toaster.getInstance().showPicToast("恭喜抢到任务", Toast.LENGTH_SHORT,R.drawable.grab_task);
			}
			ActivityNavigator.startActivityWithBundle(activity,
					HighTaskInforActivity.class, bundle);
			break;
		case 2: // 图集
			Toaster.getInstance().showPicToast("恭喜抢到任务", Toast.LENGTH_SHORT,R.drawable.grab_task);
			ActivityNavigator.startActivityWithBundle(activity,
					HighPicTaskGalleryAty.class, bundle);
			break;
		case 3: // 网页截图
			Toaster.getInstance().showPicToast("恭喜抢到任务", Toast.LENGTH_SHORT,R.drawable.grab_task);
			ActivityNavigator.startActivityWithBundle(activity,
					HighPicTaskWebShotAty.class, bundle);
			break;
		case 4:// 网页浏览
			Toaster.getInstance().showPicToast("恭喜抢到任务", Toast.LENGTH_SHORT,R.drawable.grab_task);
			ActivityNavigator.startActivityWithBundle(activity,
					HighPicTaskWebGalleryAty.class, bundle);
			break;
		case 5: 
			if(item.AppMarketType==3)
			{
				if(item.JTNum==0)
				{
					ActivityNavigator.startActivityWithBundle(activity,PlatformDownAty.class, bundle);
				}
				else
				{
					ActivityNavigator.startActivityWithBundle(activity,PlatformDownJTAty.class, bundle);
				}
			}
			else if(item.AppMarketType==1 || item.AppMarketType==2)
			{
				ActivityNavigator.startActivityWithBundle(activity,PlatformCommentJTAty.class, bundle);
			}
			break;
		}
	}
	
	/**
	 * -1 and -2 clear the list and reload page 1 of tasks. -3, -4 and -5 toast and drop the row.
	 * -6 marks the row empty with LastMore 1, so it shows the later-today label. Other codes get
	 * nothing beyond the callback's own onError.
	 */
	private void handleGrabError(int code,String taskId)
	{
		switch (code) {
		case -2:
		case -1:
			Toaster.getInstance().show("抢失败了，请稍后重试",Toast.LENGTH_SHORT);
			clearItems();
			activity.loadHighTasks(1,true);
			break;
		case -3:
			Toaster.getInstance().show("应用已下架，请试玩其他应用",Toast.LENGTH_SHORT);
			removeTask(taskId);
			break;
		case -4:
			Toaster.getInstance().showPicToast("今日已抢完<br>请留意明日更新",Toast.LENGTH_SHORT,R.drawable.grab_tomorrow);
			removeTask(taskId);
			break;
		case -5:
			Toaster.getInstance().showPicToast("今日已抢完<br>请留意明日更新",Toast.LENGTH_SHORT,R.drawable.grab_tomorrow);
			removeTask(taskId);
			break;
		case -6:
			Toaster.getInstance().showPicToast("该任务今日仍有份数<br>请稍后整点关注",Toast.LENGTH_SHORT,R.drawable.grab_wait);
			markQuotaEmpty(taskId,1);
			break;
		}
	}

	public void release() {
		
	}
}
