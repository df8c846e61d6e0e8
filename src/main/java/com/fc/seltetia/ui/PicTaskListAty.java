/*
 * Shows a paged list of picture tasks loaded from the jietu/list API. initListener requests page 1
 * with the full loading bar. PageScrollListener then requests later pages when the list's footer
 * row comes into view, with isLoading keeping one request in flight at a time. onDataLoaded resets
 * the adapter on page 1, appends each page and switches the empty layout. Message 8 from
 * MessageCenter marks one task done and may show an upload-success dialog; registration starts in
 * initData and ends in onBack.
 */
package com.fc.seltetia.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.adapter.PicTaskListAdapter;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.model.tagPicTaskListData;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.JsonParser;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.ListViewBottomLoadingUI;
import com.fc.seltetia.view.Refreshable;
import com.fc.seltetia.view.ViewTitle;
import com.brasarel.event.MessageCenter;
import com.brasarel.event.EventListener;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestDispatcher;
import com.brasarel.util.Toaster;

import java.util.HashMap;

import org.json.JSONObject;

public class PicTaskListAty extends ZKBaseActivity implements EventListener {

    private ViewTitle titleBar;
    private ListView listView;
    private PicTaskListAdapter adapter;
    private PageScrollListener scrollListener;
    /**
     * Starts true, so scrolling cannot trigger paging before page 1 has arrived. onDataLoaded and
     * stopPageLoading clear it.
     */
    private boolean isLoading = true;
    private ListViewBottomLoadingUI loadingUI;
    private LinearLayout emptyLayout;

    @Override
    protected void initView() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_pictask_list);
        this.titleBar = (ViewTitle) this.findViewById(R.id.title);
        this.titleBar.setTitleText(this, "深度任务");
        // The colour kept in TaskListActivity.titleBgColor is used when it is positive; zero or a
        // negative value falls back to the title_bg resource.
        if (TaskListActivity.titleBgColor > 0) {
            this.titleBar.setBgColorRgb(TaskListActivity.titleBgColor);
        } else {
            this.titleBar.setBgColor(R.color.title_bg);
        }
        this.listView = (ListView) this.findViewById(R.id.picList);
        // The footer that ListViewBottomLoadingUI manages counts as an extra list row, which the
        // scroll check in PageScrollListener relies on.
        this.loadingUI = new ListViewBottomLoadingUI(this.listView);
        this.adapter = new PicTaskListAdapter(this);
        this.listView.setAdapter(this.adapter);
        this.scrollListener = new PageScrollListener();
        this.listView.setOnScrollListener(this.scrollListener);
        this.emptyLayout = (LinearLayout) this.findViewById(R.id.noDataLL);
        MessageCenter.getInstance().register(this);
    }

    @Override
    protected void initListener() {
        this.requestPage(1, true);
    }

    /**
     * showLoading separates the first load, with the full loading bar and a retry dialog, from
     * paging, which uses only the footer. The two paths clean up differently on failure.
     */
    public void requestPage(int page, final boolean showLoading) {
        if (showLoading) {
            this.showLoadingBar("jietu/list", 2);
        }

        HashMap params = new HashMap();
        params.put("page", "" + page);
        String url = AppConstants.apiBaseUrl + "jietu/list";
        RequestDispatcher.getInstance().request(this, url, HttpRequest.buildParams(params, "leeencry"), new ZKBaseActivity.ApiCallback() {
            @Override
            public void onError(int ret, String msg, HttpRequest request) {
                super.onError(ret, msg, request);
                if (showLoading) {
                    PicTaskListAty.this.hideLoadingBar("jietu/list");
                    // Only error 51 on the first load offers a retry; other errors there just hide
                    // the bar. Paging errors clear isLoading, so a later scroll can try the page
                    // again.
                    if (ret == 51) {
                        AppUtils.showNetRetryDialog("jietu/list", 2, PicTaskListAty.this, request);
                    }
                } else {
                    PicTaskListAty.this.stopPageLoading();
                }
            }

            @Override
            public void onSuccess(Object obj) {
                // The loading bar is hidden even when this request was a paging request that never
                // showed it.
                PicTaskListAty.this.hideLoadingBar("jietu/list");
                tagPicTaskListData listData = JsonParser.fromJson((JSONObject) obj, tagPicTaskListData.class);
                if (listData != null) {
                    PicTaskListAty.this.onDataLoaded(listData);
                } else {
                    Toaster.getInstance().showRes(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                    // After a parse failure during paging, isLoading is cleared. After a parse
                    // failure on the first load, isLoading stays true, so scrolling never starts
                    // paging.
                    if (!showLoading) {
                        PicTaskListAty.this.stopPageLoading();
                    }
                }

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through onBack, which unregisters from MessageCenter (registered in
        // initData) before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.onBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBack() {
        MessageCenter.getInstance().unregister(this);
        ActivityNavigator.finishActivity(this);
    }

    public void onDataLoaded(tagPicTaskListData data) {
        this.isLoading = false;
        this.stopLoading();
        if ((this.adapter != null) && (this.listView != null) && (data != null)) {
            // Page 1 clears the old items, so a reload replaces the list instead of appending to
            // it. The curPage and maxPage stored next are what PageScrollListener compares.
            if (data.curPage == 1) {
                this.adapter.reset();
            }

            this.adapter.setMaxPage(data.maxPage);
            this.adapter.setCurPage(data.curPage);
            this.adapter.addItems(data.appList);
            this.refreshListView();
            // The empty layout is hidden when any item exists and shown through
            // showEmptyView when none do.
            if (this.adapter.getCount() > 0) {
                if (this.emptyLayout.getVisibility() != View.GONE) {
                    this.emptyLayout.setVisibility(View.GONE);
                }
            } else {
                this.showEmptyView();
            }

        }
    }

    public void showEmptyView() {
        this.emptyLayout.setVisibility(View.VISIBLE);
    }

    public void updateAdapterItem(String code, String actionId) {
        if (this.adapter != null) {
            this.adapter.markTaskDone(code, actionId);
        }
    }

    public void stopPageLoading() {
        this.isLoading = false;
        this.stopLoading();
    }

    private void stopLoading() {
        this.loadingUI.hideLoading();
    }

    private void startLoading() {
        this.loadingUI.showLoading();
    }

    private void refreshListView() {
        if (this.listView != null) {
            Refreshable.refreshChildren(this.listView);
        }
    }

    @Override
    public void onEvent(int msgId, int arg1, int arg2, Object data) {
        if (8 == msgId) {
            // Payload: code@%actionId, optionally followed by @%message
            String[] parts = data.toString().split("@%");
            this.updateAdapterItem(parts[0], parts[1]);
            // A third part, when present, becomes the dialog content. A payload with exactly two
            // parts only updates the item, and one with more than three shows no dialog.
            if (parts.length == 3) {
                this.showUploadSuccessDialog(parts[2]);
            }
        }
    }

    private void showUploadSuccessDialog(String content) {
        // Empty content shows no dialog. Non-empty content is rendered as HTML and aligned to the
        // left.
        if (!TextUtils.isEmpty(content)) {
            final DialogHelper dialog = new DialogHelper(this);
            dialog.show(2, new DialogListener() {
                @Override
                public void onConfirm() {
                    super.onConfirm();
                    dialog.dismiss();

                }

                @Override
                public void onCancel() {
                    super.onCancel();
                    dialog.dismiss();
                }
            });
            dialog.setTitle("截图上传成功");
            dialog.setContentHtml(content);
            dialog.setContentGravity(Gravity.LEFT);
            dialog.setButtonText("好的");
            dialog.setButtonTextColor(this.getResources().getColor(R.color.purple_6447b5));
            dialog.setCancelable(true);
            dialog.setCancelableOnTouchOutside(false);
            dialog.showDialog();
        }
    }

    @Override
    public void setNeedReload(boolean reload) {
    }

    class PageScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (!PicTaskListAty.this.isLoading) {
                if ((PicTaskListAty.this.adapter != null) && (PicTaskListAty.this.adapter.getCount() != 0)) {
                    // The loading footer has become visible: request the next page if there is one
                    if ((firstVisibleItem + visibleItemCount) - 1 == PicTaskListAty.this.adapter.getCount()) {
                        int curPage = PicTaskListAty.this.adapter.getCurPage();
                        int maxPage = PicTaskListAty.this.adapter.getMaxPage();
                        // Paging stops once curPage reaches maxPage; both values come from the
                        // last response passed to onDataLoaded.
                        if (curPage < maxPage) {
                            int nextPage = PicTaskListAty.this.adapter.getCurPage() + 1;
                            if (nextPage > 1) {
                                // isLoading is set before the request, so scroll events during it
                                // are ignored until onDataLoaded or stopPageLoading clears it.
                                PicTaskListAty.this.startLoading();
                                PicTaskListAty.this.isLoading = true;
                                PicTaskListAty.this.requestPage(nextPage, false);
                            }

                        }
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Children are refreshed only when scrolling stops, not on every scroll event.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                PicTaskListAty.this.refreshListView();
            }

        }
    }
}
