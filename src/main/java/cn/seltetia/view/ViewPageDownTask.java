/*
 * One page of the task list, showing download tasks in a ListView backed by DownTaskAdapter, with
 * a bottom loading footer and an empty-state view. The scroll listener is given this page, and the
 * package-private fields canLoadMore, loadingUI, activity and adapter are within its reach. When
 * data arrives, setListData clears canLoadMore, hides the footer, merges the page into the adapter
 * and toggles the empty view; finishLoadMore does only the first two steps.
 */
package cn.seltetia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.seltetia.R;
import cn.seltetia.adapter.DownTaskAdapter;
import cn.seltetia.model.tagDownTaskListData;
import cn.seltetia.ui.TaskListActivity;
import com.brasarel.util.Logger;

@SuppressLint("ViewConstructor") 
public class ViewPageDownTask extends RelativeLayout{
	
    private LinearLayout emptyView;
    private DownTaskScrollListener scrollListener;
    /**
     * Starts true; setListData and finishLoadMore set it to false, and nothing in this class sets
     * it back to true.
     */
    boolean canLoadMore = true;
    private ListView listView;
    ListViewBottomLoadingUI loadingUI;
    TaskListActivity activity;
    DownTaskAdapter adapter;
    
    /**
     * The inflation constructor builds no list, adapter or footer; only the activity constructor
     * produces a working page.
     */
    public ViewPageDownTask(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
    public ViewPageDownTask(final TaskListActivity activity) {
		super(activity);
		this.activity = activity;
		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_list, this);
		listView = (ListView)findViewById(R.id.listview);
		// Created before setAdapter, because the footer is added to the list inside this
		// constructor.
		loadingUI = new ListViewBottomLoadingUI(listView);
		adapter = new DownTaskAdapter(activity);
		listView.setAdapter(adapter);
		scrollListener = new DownTaskScrollListener(this);
		listView.setOnScrollListener(scrollListener);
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

	public final void removeItemAt(int position){
		if(adapter != null) adapter.removeItemAt(position);
	}
    
    /**
     * The footer is hidden and canLoadMore cleared even when data is null. Page 1 replaces the
     * rows and any other page appends to them. For example, loading pages 1 and 2 shows rows from
     * both, and a later page 1 starts the list over.
     */
    public final void setListData(final tagDownTaskListData data){
    	canLoadMore = false;
    	loadingUI.hide();
    	if(adapter == null || listView == null || data == null) return;
    	if(data.curPage == 1) adapter.clear();
    	adapter.setMaxPage(data.maxPage);
    	adapter.setCurPage(data.curPage);
    	adapter.addData(data.appList);
		refreshListState();
		// Checked after the new rows are added, so the empty view reflects the combined count and
		// not just this page.
		if(adapter.getCount() > 0) {
			if(emptyView.getVisibility() != View.GONE) emptyView.setVisibility(View.GONE);
		} else {
			setNoDataVisible();
		}
    }
    
    public final void removeApp(String appid){
		if (adapter != null) {
			// Logs the id before removing it, so finished downloads can be followed in the debug
			// output.
			Logger.debug("tag", "down task finish delete appid=="+appid);
			adapter.removeApp(appid);
		}
	}
    
    public final void notifyAdapterChanged(){
		if(adapter != null) adapter.notifyChanged();
	}
    
    public final void finishLoadMore(){
		canLoadMore = false;
		loadingUI.hide();
	}
    
    public void setNoDataVisible() {
		emptyView.setVisibility(View.VISIBLE);
	}
}
