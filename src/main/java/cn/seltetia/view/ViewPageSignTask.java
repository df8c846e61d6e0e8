/*
 * One page of the task list, showing sign tasks, which also reloads itself on a timer. Each
 * setListData cancels any running Timer and schedules a SignTaskTimerTask after the delay
 * TimeUtils gives for the activity's current tab. handleMessage is this view's Handler callback:
 * for message 1 it clears the adapter and asks the activity to load page 1 again. cancelRefresh
 * stops the pending timer without scheduling a new one.
 */
package cn.seltetia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.seltetia.R;
import cn.seltetia.adapter.SignTaskAdapter;
import cn.seltetia.model.tagSignTaskListData;
import cn.seltetia.ui.TaskListActivity;
import cn.seltetia.utils.TimeUtils;

import java.util.Timer;

@SuppressLint("ViewConstructor") 
public class ViewPageSignTask extends RelativeLayout implements Handler.Callback{
	
    private LinearLayout emptyView;
    private Timer refreshTimer;
    /**
     * Created on the constructing thread, so its messages are handled on that thread's Looper even
     * when they are sent from another thread.
     */
    Handler handler;
    private SignTaskScrollListener scrollListener;
    /**
     * Cleared by setListData and finishLoadMore and never set back to true in this class.
     */
    boolean canLoadMore = true;
    private ListView listView;
    ListViewBottomLoadingUI loadingUI;
    TaskListActivity activity;
    SignTaskAdapter adapter;
    
    public ViewPageSignTask(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
    public ViewPageSignTask(final TaskListActivity activity) {
		super(activity);
		this.activity = activity;
		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_list_sign, this);
		listView = (ListView)findViewById(2131296371);
		loadingUI = new ListViewBottomLoadingUI(listView);
		adapter = new SignTaskAdapter(activity);
		listView.setAdapter(adapter);
		scrollListener = new SignTaskScrollListener(this);
		listView.setOnScrollListener(scrollListener);
		handler = new Handler(this);
		emptyView = (LinearLayout)findViewById(R.id.emptyView);
	}
    
    public static void onResume() {
    }
    
    final void refreshListState(){
		if(listView != null) ListViewUtils.refresh(listView);
	}
	
	public final void clearData(){
		if(adapter != null) adapter.clear();
	}
	
	/**
	 * Lets the activity set the adapter's page directly, separately from a data load.
	 */
	public final void setAdapterPage(int curPage){
		if(adapter != null) adapter.setPage(curPage);
	}

    public final void setListData(final tagSignTaskListData data){
    	canLoadMore = false;
    	loadingUI.hide();
    	if(adapter == null || listView == null || data == null) return;
    	if(data.curPage == 1) adapter.clear();
    	adapter.setMaxPage(data.maxPage);
    	// Unlike the other pages, the page number is given to the adapter together with the rows
    	// in a single call.
    	adapter.addData(data.appList, data.curPage);
		refreshListState();
		// Only one timer exists at a time; without cancelling the old one, every page load would
		// leave another refresh pending.
		if(refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
        // The delay depends on which tab the activity currently shows.
        long miss = TimeUtils.getDelayMillis(activity.getTabIndex());
		refreshTimer = new Timer();
		refreshTimer.schedule(new SignTaskTimerTask(this), miss);
		if(adapter.getCount() > 0) {
			if(emptyView.getVisibility() != View.GONE) emptyView.setVisibility(View.GONE);
		} else {
			setNoDataVisible();
		}
    }
	
	public final void removeItemById(String id){
		// The id must be a decimal integer string, because Integer.valueOf throws
		// NumberFormatException otherwise.
		if (adapter != null) adapter.removeItemById(Integer.valueOf(id).intValue());
	}
	
	public final void notifyAdapterChanged(){
		if(adapter != null) adapter.notifyChanged();
	}
	
	public final void refreshItemAt(int position){
		if (adapter != null) adapter.refreshItem(position);
	}
	
	/**
	 * Safe to call repeatedly, because the timer is nulled after cancelling and a second call
	 * finds nothing to do.
	 */
	public final void cancelRefresh(){
		if(refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}
    
    public final void finishLoadMore(){
		canLoadMore = false;
		loadingUI.hide();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Clearing the rows before asking for page 1 means the reload starts from an empty list,
		// and the incoming page 1 clears again in setListData.
		case 1:
			if(adapter != null) {
				adapter.clear();
				activity.loadSignTasks(1, true);
			}
			break;
		default:
			break;
		}
		// Returning false lets the Handler run its own handleMessage as well, which does nothing
		// for a plain Handler.
		return false;
	}
    
    public void setNoDataVisible() {
		emptyView.setVisibility(View.VISIBLE);
	}
}
