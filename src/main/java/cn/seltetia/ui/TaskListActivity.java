/*
 * Hosts four swipeable task lists (down, high, sign and pic) in a ViewPager whose page index 0 to
 * 3 matches the tab strings, the pageLoaded and loadTimes slots and the cases in loadPageIfNeeded.
 * initData reads the starting tab and title colour from intent extras, initView builds the pages
 * and registers with the EventBus, and loadData selects and loads the starting page. Each list is
 * fetched from its own endpoint with an encrypted page number, and the result goes to a per-list
 * callback that receives this activity. Bus events edit or reload single pages, and the activity
 * leaves the bus when it closes or is destroyed.
 */
package cn.seltetia.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import cn.seltetia.R;
import cn.seltetia.base.ZKBaseActivity;
import cn.seltetia.config.AppConfig;
import cn.seltetia.model.tagDownTaskListData;
import cn.seltetia.utils.ActivityUtils;
import cn.seltetia.view.CustomViewPager;
import cn.seltetia.view.MessageDialog;
import cn.seltetia.view.ViewPageDownTask;
import cn.seltetia.view.ViewPageHighTask;
import cn.seltetia.view.ViewPagePicTask;
import cn.seltetia.view.ViewPageSignTask;
import cn.seltetia.view.ViewPagerTitle;
import cn.seltetia.view.ViewTitle;

import com.brasarel.event.EventBus;
import com.brasarel.event.MessageListener;
import com.brasarel.net.HttpClient;
import com.brasarel.net.RequestEncryptor;
import com.brasarel.picViewer.ViewPagerAdapter;
import com.brasarel.util.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements MessageListener so that onEvent receives bus messages once initView has registered
 * this instance.
 */
public class TaskListActivity extends ZKBaseActivity implements MessageListener
{
	private ViewTitle titleView;
	CustomViewPager viewPager;
	private ArrayList<View> pages;
	
	private ViewPagerTitle pagerTitle;
	
	/**
	 * Static, so the colour read by the most recent initData is shared by every instance of this
	 * activity.
	 */
	public static int titleBg;
	/**
	 * Starting page index taken from the disIndex extra and applied in loadData.
	 */
	private int initialIndex=0;
	tagDownTaskListData.tagDoingTask doingTask;
	private RelativeLayout noDataLayout;
	int tabIndex;
	
	ViewPageDownTask downTaskPage;
	ViewPageHighTask highTaskPage;
	ViewPageSignTask signTaskPage;
	ViewPagePicTask picTaskPage;
	
	private int[] pageLoaded=new int[4];//0未加载，1已加载
	/**
	 * Time in milliseconds of each page's last markPageLoaded call; the pageLoaded flags also
	 * start at 0, so every page loads on its first visit.
	 */
	public long[] loadTimes=new long[4];
    
    final void loadPageIfNeeded(int page)
    {
    	//距上次加载超过指定秒数，则重新加载
    	long diff=(System.currentTimeMillis()-loadTimes[page])/1000;
    	// Elapsed seconds use integer division, so with a reloadInterval of 60 a page loaded 60.9
    	// s ago gives diff 60 and is kept, while one loaded 61 s ago is reset and refetched.
    	if(diff>AppConfig.reloadInterval)
    	{
    		pageLoaded[page]=0;
    	}
    	// A reload always clears the page's items and requests server page 1 with the loading
    	// indicator; the index must be 0 to 3 because it indexes both four-slot arrays.
    	if(pageLoaded[page]==0)
    	{
    		switch (page)
    		{
    		case 0:
    			downTaskPage.clearData();
    			loadDownTasks(1,true);
    			break;
    		case 1:
    			highTaskPage.clearData();
    			loadHighTasks(1,true);
    			break;
    		case 2:
    			signTaskPage.clearData();
    			loadSignTasks(1,true);
    			break;
    		case 3:
    			picTaskPage.clearData();
    			loadPicTasks(1,true);
    			break;
    		}
    	}
    }
    
    public final void showDownTaskNoData()
    {
		// The null check means calls made before initView has created the page do nothing.
		if(downTaskPage!=null)
		{
			downTaskPage.setNoDataVisible();
		}
    }
    
    public final void showSignTaskNoData()
    {
		if(signTaskPage!=null)
		{
			signTaskPage.setNoDataVisible();
		}
    }

	@Override
	protected final void initData()
	{
		if(getIntent()!=null)
		{
			String index=getIntent().getStringExtra("disIndex");
			if(TextUtils.isEmpty(index))
			{
				initialIndex=0;
			}
			else
			{
				// Values above 3 fall back to the first page, e.g. "5" gives 0 while "2" gives the
				// sign page; a non-numeric extra makes Integer.valueOf throw.
				initialIndex=Integer.valueOf(index);
				if(initialIndex>3)
				{
					initialIndex=0;
				}
			}
			
			// The same local is reused for the colour extra; a missing extra resets the shared
			// titleBg to 0.
			index=getIntent().getStringExtra("titleBg");
			if(!TextUtils.isEmpty(index))
			{
				titleBg=Integer.valueOf(index);
			}
			else
			{
				titleBg=0;
			}
		}
	}
	
	//跳转明细
	public final void openTaskDetail(int from,int appId,int subType)
	{
		Bundle bundle=new Bundle();
		bundle.putString("appId", appId+"");
		// appId travels as a string, and autoDown mirrors the flag from
		// DisplayUtils.getAutoDownFlag.
		if(DisplayUtils.getAutoDownFlag(TaskListActivity.this)==1)
		{
			bundle.putString("autoDown","1");
		}
		else
		{
			bundle.putString("autoDown","0");
		}
		
		// from picks the target: 1 opens PlayTaskDetailActivity, 2 opens SignTaskInforActivity, 3
		// picks among four screens by subType; any other from or subType starts nothing.
		if(from==1)
		{
			ActivityUtils.startActivity(this, PlayTaskDetailActivity.class, bundle);
		}
		else if(from==2)
		{
			// Overwrites the value set above, so the sign detail screen always receives autoDown
			// "0".
			bundle.putString("autoDown","0");
			ActivityUtils.startActivity(this, SignTaskInforActivity.class, bundle);
		}
		else if(from==3)
		{
			switch (subType)
			{
			case 1:
				ActivityUtils.startActivity(this, HighTaskInforActivity.class, bundle);
				break;
			case 2:
				bundle.putString("taskId", "");
				bundle.putBoolean("isHighTask",true);
				ActivityUtils.startActivity(this, PicTaskGalleryAty.class, bundle);
				break;
			case 3:
				bundle.putString("taskId", "");
				bundle.putBoolean("isHighTask",true);
				ActivityUtils.startActivity(this, PicTaskWebShotAty.class, bundle);
				break;
			case 4:
				bundle.putString("taskId", "");
				ActivityUtils.startActivity(this, PicTaskWebGalleryAty.class, bundle);
				break;
			}
		}
	}
	
	public final void showTaskDialog(int from,int appId,int position, int taskType)
	{
		MessageDialog md=new MessageDialog(TaskListActivity.this);
		// The listener takes position before appId, the reverse of this method's parameter order;
		// only button 1 gets a handler, and setup is called before showDialog.
		md.setButtonListener(1, new TaskDialogClickListener(this, md, from, position, appId, taskType));
		md.setup();
		md.showDialog();
	}
	
	@Override
    public final void onEvent(int id, int page, Object param)
    {
		// id picks the action and page names a list counted from 1: for ids 6, 7 and 2, page 1 is
		// the down list and page 2 the sign list, while page 3 is the pic list for id 6 but the
		// high list for ids 7 and 9.
		switch (id)
		{
		case 11:
			if(highTaskPage!=null)
			{
				// param holds fields joined by "@%" and only the first is used, e.g. "a@%b"
				// removes "a".
				highTaskPage.removeApp(param.toString().split("@%")[0]);
			}
			break;
		case 6:
			if(page==1)
			{
				if(downTaskPage!=null)
				{
					downTaskPage.removeApp(param.toString());
				}
			}
			else if(page==2)
			{
				if(signTaskPage!=null)
				{
					// Here param is a list position parsed with Integer.valueOf, so a non-numeric
					// value throws.
					signTaskPage.refreshItemAt(Integer.valueOf(param.toString()));
				}
			}
			else if(page==3)
			{
				if(picTaskPage!=null)
				{
					picTaskPage.removeApp(param.toString());
				}
			}
			break;
		case 8:
			if(picTaskPage!=null)
			{
				// "old@%new" passes "old" and "new" to replaceApp; param needs at least one
				// separator or index 1 throws.
				picTaskPage.replaceApp(param.toString().split("@%")[0],param.toString().split("@%")[1]);
			}
			break;
		case 9:
			// Events 9 and 7 forget the remembered doing task before changing the lists.
			if(doingTask!=null)
			{
				doingTask=null;
			}
			if(page==1)
			{
				if(downTaskPage!=null)
				{
					downTaskPage.clearData();
					// The existing items are cleared first, then server page 1 is requested with
					// the loading indicator.
					loadDownTasks(1, true);
				}
			}
			else if(page==2)
			{
				if(signTaskPage!=null)
				{
					signTaskPage.clearData();
					loadSignTasks(1, true);
				}
			}
			else if(page==3)
			{
				if(highTaskPage!=null)
				{
					highTaskPage.clearData();
					loadHighTasks(1, true);
				}
			}
			break;
		case 2:
			// A null param makes this event do nothing.
			if(param!=null)
			{
				if(page==1)
				{
					if(downTaskPage!=null)
					{
						downTaskPage.removeApp(param.toString());
					}
				}
				else if(page==2)
				{
					if(signTaskPage!=null)
					{
						signTaskPage.removeItemById(param.toString());
					}					
				}
			}
			break;
		case 7:
			if(doingTask!=null)
			{
				doingTask=null;
			}
			if(page==1)
			{
				if(downTaskPage!=null)
				{
					// param is the position of the item to remove.
					downTaskPage.removeItemAt(Integer.valueOf(param.toString()));
				}
			}
			else if(page==2)
			{
				if(signTaskPage!=null)
				{
					signTaskPage.setAdapterPage(Integer.valueOf(param.toString()));
				}
			}
			else if(page==3)
			{
				if(highTaskPage!=null)
				{
					highTaskPage.removeItemAt(Integer.valueOf(param.toString()));
				}
			}
			break;
		}
    }

	@Override
	protected final void initView()
	{
		setContentView(R.layout.activity_task_list);
		// This registration is undone in closePage and onDestroy; until then onEvent receives bus
		// messages.
		EventBus.getInstance().register(TaskListActivity.this);
		
		titleView=(ViewTitle) findViewById(R.id.title);
		titleView.attachTitleRes(TaskListActivity.this, R.string.title_task_list);
		// Only a positive titleBg is applied as an RGB colour; 0 or below uses the orange
		// resource.
		if(titleBg>0)
		{
			titleView.setBackgroundRgb(titleBg);
		}
		else
		{
			titleView.setBgColor(R.color.orange);
		}
		
		viewPager=(CustomViewPager) findViewById(R.id.act_task_list_view_pager);
		
		pagerTitle=(ViewPagerTitle) findViewById(R.id.act_task_list_title_bar);
		// The tab order here must match the order the pages are added below and the indexes used
		// in loadPageIfNeeded.
		pagerTitle.setData(new TaskTabClickListener(this), new int[]{R.string.task_down,R.string.task_high,R.string.task_sign,R.string.task_scrap_pic});
		
	    downTaskPage=new ViewPageDownTask(TaskListActivity.this);
	    highTaskPage=new ViewPageHighTask(TaskListActivity.this);
	    signTaskPage=new ViewPageSignTask(TaskListActivity.this);
	    picTaskPage=new ViewPagePicTask(TaskListActivity.this);
	    
	    // List order fixes the page index: 0 down, 1 high, 2 sign, 3 pic.
	    pages=new ArrayList<View>();
	    pages.add(downTaskPage);
	    pages.add(highTaskPage);
	    pages.add(signTaskPage);
	    pages.add(picTaskPage);
	    
		viewPager.setAdapter(new ViewPagerAdapter(pages));
		viewPager.setOnPageChangeListener(new OnPageChangeListener()
		{
			@Override
			public void onPageSelected(final int arg0)
			{
				pagerTitle.setSelectedTab(arg0);
				// The tab highlight changes at once, while the possible network load is posted to
				// pagerTitle's queue with a 200 ms delay and runs after this callback returns.
				pagerTitle.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						loadPageIfNeeded(arg0);
					}
				}, 200);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0)
			{
				
			}
		});
		
		noDataLayout=(RelativeLayout) findViewById(R.id.act_task_list_no_data);
		noDataLayout.setVisibility(View.GONE);
		// Starts hidden; showNoData and hideNoData switch it later.
		noDataLayout.setOnTouchListener(new NoDataTouchListener(this));
	}
	
	@Override
	@SuppressLint("NewApi")
	protected final void loadData()
	{
		// The starting page is loaded directly here rather than through the page-change listener.
		selectTab(initialIndex);
		viewPager.setCurrentItem(initialIndex);
		loadPageIfNeeded(initialIndex);
	}
	
	/**下载任务**/
	public final void loadDownTasks(final int page,final boolean isLoading)
	{
		// When isLoading is true, the page's loaded flag is cleared so a later selection refetches
		// until markPageLoaded runs, and a loading indicator is shown; with false neither happens.
		if(isLoading)
		{
			pageLoaded[0]=0;
			showLoading("xianshi/list",3);
		}
		HashMap<String,String> map1=new HashMap<String, String>();
		// The server page number goes as a decimal string, encrypted with the map before the
		// request, and isLoading is handed on to the callback.
		map1.put("page", page+"");
		HttpClient.getInstance();
		HttpClient.request(TaskListActivity.this, "http://api.taskapp.example/api/v1/xianshi/list", RequestEncryptor.encrypt(map1, "ENCRYPTION_KEY_PLACEHOLDER"),new DownTaskListCallback(this, TaskListActivity.this, isLoading));
	}
	
	/**高额任务**/
	public final void loadHighTasks(final int page,final boolean isLoading)
	{
		if(isLoading)
		{
			// Same flag reset as the down list, for slot 1.
			pageLoaded[1]=0;
			showLoading("gaoe/list",3);
		}
		HashMap<String,String> map1=new HashMap<String, String>();
		map1.put("page", page+"");
		HttpClient.getInstance();
		HttpClient.request(TaskListActivity.this, "http://api.taskapp.example/api/v1/gaoe/list", RequestEncryptor.encrypt(map1, "ENCRYPTION_KEY_PLACEHOLDER"),new HighTaskListCallback(this, TaskListActivity.this, isLoading));
	}
	
	/**签到任务**/
	public final void loadSignTasks(final int page,final boolean isLoading)
	{
		if(isLoading)
		{
			showLoading("shendu/list",3);
		}
		HashMap<String,String> map1=new HashMap<String, String>();
		map1.put("page", page+"");
		HttpClient.getInstance();
		HttpClient.request(TaskListActivity.this, "http://api.taskapp.example/api/v1/shendu/list", RequestEncryptor.encrypt(map1, "ENCRYPTION_KEY_PLACEHOLDER"),new SignTaskListCallback(this, TaskListActivity.this, isLoading));
	}
	
	public final void selectTab(int currentPage)
	{
		pagerTitle.setSelectedTab(currentPage);
	}
	
	/**图文任务**/
	public final void loadPicTasks(final int page,final boolean isLoading)
	{
		if(isLoading)
		{
			showLoading("jietu/list",3);
		}
		HashMap<String,String> map1=new HashMap<String, String>();
		map1.put("page", page+"");
		HttpClient.getInstance();
		HttpClient.request(TaskListActivity.this, "http://api.taskapp.example/api/v1/jietu/list", RequestEncryptor.encrypt(map1, "ENCRYPTION_KEY_PLACEHOLDER"),new PicTaskListCallback(this, TaskListActivity.this, isLoading));
	}
	
	public final void markPageLoaded(int index)
	{
		// Records completion for loadPageIfNeeded: the flag stops refetching until this timestamp
		// is older than the reload interval.
		pageLoaded[index]=1;
		loadTimes[index]=System.currentTimeMillis();
	}
	
	@Override
	public final void closePage()
	{
		if(signTaskPage!=null)
		{
			// Stops any pending refresh on the sign page before the activity leaves the bus and
			// finishes.
			signTaskPage.cancelRefresh();
		}
		EventBus.getInstance().unregister(TaskListActivity.this);
		ActivityUtils.finishActivity(TaskListActivity.this);
	}
	
	@Override
	public final void refresh()
	{
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed and sent through closePage, so the bus registration is dropped and the
		// sign page's refresh cancelled.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			closePage();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Only the page now shown gets its onResume hook.
		switch (viewPager.getCurrentItem())
		{
		case 0:
			if(downTaskPage!=null)
			{
				ViewPageDownTask.onResume();
			}
			break;
		case 1:
			if(highTaskPage!=null)
			{
				ViewPageHighTask.onResume();
			}
			break;
		case 2:
			if(signTaskPage!=null)
			{
				ViewPageSignTask.onResume();
			}
			break;
		case 3:
			if(picTaskPage!=null)
			{
				ViewPagePicTask.onResume();
			}
			break;
		}
	}
	
	public final tagDownTaskListData.tagDoingTask getDoingTask()
	{
		return doingTask;
	}
	
	public final void clearDoingTask()
	{
		doingTask=null;
	}
	
	public final int getTabIndex()
	{
		return tabIndex;
	}
	
	public final void showNoData()
	{
		// Shows the activity-wide empty-state layout, apart from the per-page views set by
		// showDownTaskNoData and showSignTaskNoData.
		noDataLayout.setVisibility(View.VISIBLE);
	}
	
	public final void hideNoData()
	{
		noDataLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Also runs when the activity is destroyed without closePage, so the listener is removed
		// either way.
		EventBus.getInstance().unregister(TaskListActivity.this);
	}
}
