/*
 * One page of the task list, showing high tasks in a ListView backed by HighTaskAdapter, with a
 * bottom loading footer and an empty-state view. HighTaskScrollListener is built with this page,
 * whose package-private fields are within its reach. setListData hides the footer, clears
 * canLoadMore, merges the page of rows into the adapter, refreshes the list and shows the empty
 * view only when no rows remain.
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
import cn.seltetia.adapter.HighTaskAdapter;
import cn.seltetia.model.tagHighTaskListData;
import cn.seltetia.ui.TaskListActivity;

@SuppressLint("ViewConstructor") 
public class ViewPageHighTask extends RelativeLayout{
	
    private LinearLayout emptyView;
    private HighTaskScrollListener scrollListener;
    /**
     * true only until the first setListData or finishLoadMore, as this class never sets it back to
     * true.
     */
    boolean canLoadMore = true;
    private ListView listView;
    ListViewBottomLoadingUI loadingUI;
    TaskListActivity activity;
    HighTaskAdapter adapter;
    
    /**
     * Used for inflation from XML; it leaves listView, adapter and loadingUI unset, so the list
     * methods below only work on pages built with the activity constructor.
     */
    public ViewPageHighTask(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
    public ViewPageHighTask(final TaskListActivity activity) {
		super(activity);
		this.activity = activity;
		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_list_higtytask, this);
		listView = (ListView)findViewById(R.id.listview);
		// Must come after listView is found, since the footer is attached to that list as it is
		// created.
		loadingUI = new ListViewBottomLoadingUI(listView);
		adapter = new HighTaskAdapter(activity);
		listView.setAdapter(adapter);
		scrollListener = new HighTaskScrollListener(this);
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
     * A curPage of 1 clears earlier rows, and later pages are appended, with maxPage and curPage
     * stored on the adapter for its own paging. A null data still hides the footer and clears
     * canLoadMore, but leaves the rows as they were.
     */
    public final void setListData(final tagHighTaskListData data){
    	canLoadMore = false;
    	loadingUI.hide();
    	if(adapter == null || listView == null || data == null) return;
    	if(data.curPage == 1) adapter.clear();
    	adapter.setMaxPage(data.maxPage);
    	adapter.setCurPage(data.curPage);
    	adapter.addData(data.appList);
		refreshListState();
		// Hides the empty view only if it is not already GONE, and shows it again when the adapter
		// ends up with no rows.
		if(adapter.getCount() > 0) {
			if(emptyView.getVisibility() != View.GONE) emptyView.setVisibility(View.GONE);
		} else {
			setNoDataVisible();
		}
    }
    
    public final void removeApp(String appid){
		if (adapter != null) adapter.removeApp(appid);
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
