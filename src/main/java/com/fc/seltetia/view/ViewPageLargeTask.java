/*
 * Web page for the large-task tab, with a no-data layout hidden at start. loadUrl marks page index
 * 1 as loaded on the activity and then loads the URL into the web view. showNoData swaps the web
 * view for the no-data layout.
 */
package com.fc.seltetia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fc.seltetia.R;
import com.fc.seltetia.ui.TaskListActivity;
import com.lingku.apploadlib.log.LogUtil;

public class ViewPageLargeTask extends RelativeLayout {
    private ViewWebNew webView;
    private LinearLayout noDataLayout;

    private TaskListActivity activity;

    /**
     * Builds no child views; only the TaskListActivity constructor inflates the page.
     */
    public ViewPageLargeTask(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPageLargeTask(TaskListActivity act) {
        super(act);
        activity = act;
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tasklist_largepage, this);

        initViews();
    }

    private void initViews() {
        webView = (ViewWebNew) this.findViewById(R.id.viewWeb);
        noDataLayout = (LinearLayout) this.findViewById(R.id.noDataLL);
        noDataLayout.setVisibility(GONE);
    }

    public void loadUrl(String url) {
        LogUtil.log("tag", "large loadurl");
        // The page is marked before loading starts, so the mark does not wait for the page to
        // finish.
        activity.markPageLoaded(1);
        webView.loadUrl(activity, url, 3);
    }

    public void showAddFriendDialog() {

        if (webView != null) {
            webView.callShowAddFriend();
        }
    }


    public void showNoData() {
        noDataLayout.setVisibility(VISIBLE);
        // INVISIBLE keeps the web view's space in the layout.
        webView.setVisibility(INVISIBLE);
    }

    public void releaseWeb() {
        if (webView != null) {
            webView.release();
        }
    }
}
