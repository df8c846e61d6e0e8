/*
 * One page of the task list, showing picture tasks through PicTaskAdapter, with a bottom loading
 * footer and an empty-state view. Besides the usual paging in setListData, it keeps a list of app
 * ids handed in through setUpdateAppId. The adapter can also drop an app or swap one app id for
 * another. clearData empties both the ids and the rows.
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
import cn.seltetia.adapter.PicTaskAdapter;
import cn.seltetia.model.tagPicTaskListData;
import cn.seltetia.ui.TaskListActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor") 
public class ViewPagePicTask extends RelativeLayout{
	
    private LinearLayout emptyView;
    private PicTaskScrollListener scrollListener;
    boolean canLoadMore = true;
    private ListView listView;
    ListViewBottomLoadingUI loadingUI;
    TaskListActivity activity;
    PicTaskAdapter adapter;
    /**
     * Ids collected by setUpdateAppId; null until the first one arrives, which is why clearData
     * checks for null.
     */
    private List<String> updateAppIds;
    
    public ViewPagePicTask(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
    public ViewPagePicTask(final TaskListActivity activity) {
		super(activity);
		this.activity = activity;
		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_list_pic, this);
		listView = (ListView)findViewById(2131296319);
		loadingUI = new ListViewBottomLoadingUI(listView);
		adapter = new PicTaskAdapter(activity);
		listView.setAdapter(adapter);
		scrollListener = new PicTaskScrollListener(this);
		listView.setOnScrollListener(scrollListener);
		emptyView = (LinearLayout)findViewById(R.id.emptyView);
	}
    
    public static void onResume() {
    }
    
    final void refreshListState(){
		if(listView != null) ListViewUtils.refresh(listView);
	}
    
    /**
     * Creates the list lazily and keeps each id only once. For example, adding "a", "b" and then
     * "a" leaves [a, b].
     */
    public void setUpdateAppId(String appId){
		if(updateAppIds == null) {
			updateAppIds = new ArrayList<String>();
			updateAppIds.add(appId);
		} else if (!updateAppIds.contains(appId)) updateAppIds.add(appId);
    }
	
	public final void clearData(){
		// The stored update ids are dropped together with the rows.
		if(updateAppIds != null) updateAppIds.clear();
		if(adapter != null) adapter.clear();
	}
	
    /**
     * Same merge rule as the other pages: curPage 1 replaces the rows and higher pages append, and
     * the footer is hidden and canLoadMore cleared even when data is null.
     */
    public final void setListData(final tagPicTaskListData data){
    	canLoadMore = false;
    	loadingUI.hide();
    	if(adapter == null || listView == null || data == null) return;
    	if(data.curPage == 1) adapter.clear();
    	adapter.setMaxPage(data.maxPage);
    	adapter.setCurPage(data.curPage);
    	adapter.addData(data.appList);
		refreshListState();
		if(adapter.getCount() > 0) {
			if(emptyView.getVisibility() != View.GONE) emptyView.setVisibility(View.GONE);
		} else {
			setNoDataVisible();
		}
    }
    
    public final void removeApp(String appid){
		if (adapter != null) adapter.removeApp(appid);
	}
    
    /**
     * Passes both ids straight to the adapter, which decides how the row for oappid takes on
     * nappid.
     */
    public final void replaceApp(String oappid, String nappid){
		if(adapter != null) adapter.replaceApp(oappid, nappid);
	}
    
    /**
     * Called when no new rows will come, so the footer goes away and the page stops asking for
     * more.
     */
    public final void finishLoadMore(){
		canLoadMore = false;
		loadingUI.hide();
	}
    
    public void setNoDataVisible() {
		emptyView.setVisibility(View.VISIBLE);
	}
}
