/*
 * Adds a loading footer to a ListView and switches it on and off. The constructor inflates the
 * footer layout, adds it to the list as a non-selectable footer and hides its pageLoading child.
 * show makes that child visible and posts hideRunnable on it, and hide removes the runnable and
 * hides the child again.
 */
package cn.seltetia.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.seltetia.R;

public class ListViewBottomLoadingUI extends RelativeLayout{
    
    /**
     * show posts this same instance and hide removes it, so it must not be replaced between the
     * two calls.
     */
    private Runnable hideRunnable = new LoadingRunnable(this);
    private View footerView;
    private ListView listView;
    RelativeLayout loadingView;
    
    public ListViewBottomLoadingUI(ListView listview){
    	super(listview.getContext());
        listView = listview;
        if(listView != null){
            footerView = (RelativeLayout)LayoutInflater.from(listview.getContext()).inflate(R.layout.layout_loadding_infor, null,false);
            listView.addFooterView(footerView,null, false);
            loadingView = (RelativeLayout)footerView.findViewById(R.id.pageLoading);
            loadingView.setVisibility(View.INVISIBLE);
        }
    }
    
    public final void show(){
        loadingView.setVisibility(View.VISIBLE);
        loadingView.post(hideRunnable);
    }
    
    /**
     * Does nothing when no list was given, and swallows any exception, so calling it before show
     * just leaves the footer hidden.
     */
    public final void hide(){
        if(listView != null)
        try {
            loadingView.removeCallbacks(hideRunnable);
            loadingView.setVisibility(View.INVISIBLE);
        }catch (Exception e) {}
    }
}
