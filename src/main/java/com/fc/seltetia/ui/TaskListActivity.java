/*
 * Hosts three swipeable task pages: high at index 0, large at 1 and sign at 2. It coordinates
 * their loading, tab badges, floating icons and usage-access prompts. Pages 0 and 2 load paged
 * lists whose callbacks write doingTask, serverTime and load times back into package-private
 * fields. Page 1 loads a web URL. A per-day scan record and cached task counts, both kept as JSON
 * in PrefsHelper, decide which tab badges show. MessageCenter events switch pages and reload
 * lists, and onBack is the exit path that stops timers, releases the web page and unregisters from
 * events.
 */
package com.fc.seltetia.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.fc.seltetia.R;
import com.fc.seltetia.base.ZKBaseActivity;
import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.model.tagDoingTask;
import com.fc.seltetia.model.tagOpenUsageTask;
import com.fc.seltetia.model.tagScanRecord;
import com.fc.seltetia.model.tagTaskListTips;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.ui.high.HighPicTaskGalleryAty;
import com.fc.seltetia.ui.high.HighPicTaskWebGalleryAty;
import com.fc.seltetia.ui.high.HighPicTaskWebShotAty;
import com.fc.seltetia.ui.high.HighTaskInforActivity;
import com.fc.seltetia.ui.market.PlatformCommentJTAty;
import com.fc.seltetia.ui.market.PlatformDownAty;
import com.fc.seltetia.ui.market.PlatformDownJTAty;
import com.fc.seltetia.utils.ActivityNavigator;
import com.fc.seltetia.utils.AppUtils;
import com.fc.seltetia.utils.JsonParser;
import com.fc.seltetia.utils.PrefsHelper;
import com.fc.seltetia.utils.TimeUtil;
import com.fc.seltetia.view.CustomViewPager;
import com.fc.seltetia.view.DialogHelper;
import com.fc.seltetia.view.DialogListener;
import com.fc.seltetia.view.TabClickListener;
import com.fc.seltetia.view.ViewHeaderReqUsage;
import com.fc.seltetia.view.ViewPageHighTask;
import com.fc.seltetia.view.ViewPageLargeTask;
import com.fc.seltetia.view.ViewPageSignTask;
import com.fc.seltetia.view.ViewPagerTitle;
import com.fc.seltetia.view.ViewTitle;
import com.fc.seltetia.view.ViewUsageGuide;
import com.brasarel.event.EventListener;
import com.brasarel.event.MessageCenter;
import com.brasarel.picViewer.ViewPagerAdapter;
import com.brasarel.request.HttpRequest;
import com.brasarel.request.RequestCallback;
import com.brasarel.request.RequestDispatcher;
import com.brasarel.util.SystemUtil;
import com.brasarel.util.Toaster;
import com.google.gson.Gson;
import com.lingku.apploadlib.log.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskListActivity extends ZKBaseActivity implements EventListener {

    /**
     * Set only by SignTaskListCallback from the sign list reply.
     */
    int serverTime; //服务端时间
    /**
     * Static, so it outlives this activity. initView sets it from the "titleBg" extra, and
     * initData applies it only when positive; otherwise the default title colour resource is used.
     */
    public static int titleBgColor = 0;
    /**
     * Load flag per page index (0 high, 1 large, 2 sign). refreshTab reloads any page whose flag
     * is 0.
     */
    private int[] pageLoaded = new int[]{0, 0, 0};
    /**
     * Epoch milliseconds of each page's last load. It stays 0 until the page is marked loaded, so
     * refreshTab always treats an unloaded page as stale.
     */
    public long[] pageLoadTime = new long[]{0l, 0l, 0l};
    /**
     * Start page taken from the "disIndex" extra; a value above 2 falls back to 0.
     */
    private int initialPage = 0;
    /**
     * Set by onEvent after it switches pages for a finished or downloaded task. onResume consumes
     * it to force a full refresh of page 0 or 2 instead of the lighter one.
     */
    private boolean needsRefresh;
    /**
     * Set when the usage-access settings screen is opened. The next onResume clears it and sends a
     * type 3 report if access is now held.
     */
    private boolean waitingUsageSettings;
    /**
     * Set when the page asks for a reload; consumed on resume of page 1.
     */
    private boolean pendingReload;

    private ViewTitle titleView;
    private CustomViewPager viewPager;
    private ViewPagerTitle pagerTitle;
    private ArrayList<View> pageViews;
    /**
     * Package-private so the list and give-up callbacks in this package can call into these pages.
     */
    ViewPageHighTask highTaskPage;
    private ViewPageLargeTask largeTaskPage;
    ViewPageSignTask signTaskPage;

    /**
     * Created in initData on the calling thread's looper. Timer ticks post their view changes
     * through it.
     */
    public Handler handler;
    /**
     * Epoch ms stored by onRefreshInterval; onResume measures page 1's idle time from it.
     */
    private long lastPauseTime;
    /**
     * Compared with whole seconds elapsed since lastPauseTime; both are set in onRefreshInterval.
     */
    private long refreshIntervalSeconds;
    /**
     * Overlay that swallows every touch while visible, because its listener returns true;
     * showToastLayer and hideToastLayer toggle it.
     */
    private RelativeLayout toastLayout;

    private ViewHeaderReqUsage headerUsage;
    private ViewUsageGuide usageGuide;
    /**
     * Latest usage-access prompt from a list reply; a successful type 3 report sets its HasReward
     * to 1.
     */
    private tagOpenUsageTask openUsageTask;

    /**
     * Cleared on a give-up, on the events handled in onEvent, and on each list reply that carries
     * a new value.
     */
    tagDoingTask doingTask; //正在做的任务
    private RelativeLayout largeLayout;
    private ImageView hbIcon;

    /**
     * Per-day record of which tabs were viewed, persisted under "scanRecord". It is null until
     * loadCachedState or refreshTaskTips fills it.
     */
    private tagScanRecord scanRecord;
    /**
     * Cached counts from task/task_num: ListNum 0 and 1 feed the high badge, 2 the large badge,
     * and 3 or 4 the sign badge.
     */
    tagTaskListTips taskTips;
    private RelativeLayout addFriendLayout;
    private ImageView wechatIcon;
    private Timer timer;
    /**
     * Incremented on the timer thread every 400 ms; its parity decides whether wechatIcon shows.
     */
    private int tickCount;

    /**
     * Selects the tab. When a scan record exists, it also marks that page viewed, persists the
     * record and recomputes the badges, so the viewed tab's badge drops to 0. During initListener
     * scanRecord is still null, so only the tab is selected.
     */
    public void markPageScanned(int pageIndex) {
        pagerTitle.selectTab(pageIndex);
        if (scanRecord != null) {
            if (pageIndex == 0) {
                scanRecord.isScanHigh = true;
            } else if (pageIndex == 1) {
                scanRecord.isScanLarge = true;
            } else if (pageIndex == 2) {
                scanRecord.isScanSign = true;
            }
            saveScanRecord();
            updateRedTips();
        }
    }

    /**
     * Needs both taskTips and scanRecord, and reads ListNum indices 0 to 4. Example: ListNum {2,
     * 3, 5, 0, 4} with no tab viewed gives tab 0 a badge of 5 (2+3) and tab 1 a badge of 5; since
     * index 3 is 0, the sign tab shows 4 with the false flag.
     */
    final void updateRedTips() {
        if (taskTips != null && scanRecord != null) {
            if (!scanRecord.isScanHigh) {
                LogUtil.debug("tag", "show app tip:" + taskTips.ListNum[0] + "_" + taskTips.ListNum[1]);
                pagerTitle.setRedTips(0, taskTips.ListNum[0] + taskTips.ListNum[1]);
            } else {
                LogUtil.debug("tag", "hide app tip");
                pagerTitle.setRedTips(0, 0);
            }
            if (!scanRecord.isScanLarge) {
                LogUtil.debug("tag", "show large tip:" + taskTips.ListNum[2]);
                pagerTitle.setRedTips(1, taskTips.ListNum[2]);
            } else {
                LogUtil.debug("tag", "hide large tip");
                pagerTitle.setRedTips(1, 0);
            }
            // Only a positive index 3 consults the scan record; otherwise index 4 is shown whether
            // or not the sign tab was viewed.
            if (taskTips.ListNum[3] > 0) {
                if (!scanRecord.isScanSign) {
                    LogUtil.debug("tag", "show sign today tip:" + taskTips.ListNum[3]);
                    pagerTitle.setSignTips(taskTips.ListNum[3], true);
                } else {
                    LogUtil.debug("tag", "hide sign today tip");
                    pagerTitle.setSignTips(0, true);
                }
            } else {
                LogUtil.debug("tag", "show sign tomorrow tip:" + taskTips.ListNum[4]);
                pagerTitle.setSignTips(taskTips.ListNum[4], false);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-checks the date each time the activity restarts, so scan flags and cached tips reset
        // once the local date changes.
        refreshTaskTips(viewPager.getCurrentItem());
    }

    public tagDoingTask getDoingTask() {
        return doingTask;
    }

    public int getServerTime() {
        return serverTime;
    }

    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    /**
     * Called by the list callbacks on a successful reply; the stored time drives refreshTab's
     * staleness check.
     */
    public void markPageLoaded(int pageIndex) {
        pageLoaded[pageIndex] = 1;
        pageLoadTime[pageIndex] = System.currentTimeMillis();
    }

    public void setCurrentPage(int pageIndex) {
        viewPager.setCurrentItem(pageIndex);
    }

    @Override
    protected void initView() {
        if (getIntent() != null) {
            String disFirst = getIntent().getStringExtra("disIndex");
            if (TextUtils.isEmpty(disFirst)) {
                initialPage = 0;
            } else {
                // Only values above 2 fall back to 0; for example "1" opens the large page.
                initialPage = Integer.valueOf(disFirst);
                if (initialPage > 2) {
                    initialPage = 0;
                }
            }

            String bgColorRgb = getIntent().getStringExtra("titleBg");
            if (!TextUtils.isEmpty(bgColorRgb)) {
                titleBgColor = Integer.valueOf(bgColorRgb);
            } else {
                titleBgColor = 0;
            }
        }
        // Resets the shared weChatService, so the add-friend icon and its blinking stay off until
        // it is set again.
        AppState.weChatService = null;
    }

    @Override
    protected void initData(Bundle saveInstanceState) {
        setContentView(R.layout.activity_tasklist);
        // Paired with the unregister in onBack.
        MessageCenter.getInstance().register(this);
        titleView = (ViewTitle) findViewById(R.id.title);
        titleView.setTitleRes(this, R.string.task_title);
        // Only a positive colour overrides the title; 0, which is also used when the extra is
        // missing, selects R.color.title_bg.
        if (titleBgColor>0)
            titleView.setBgColorRgb(titleBgColor);
        else
            titleView.setBgColor(R.color.title_bg);
        viewPager = findViewById(R.id.viewPager);
        pagerTitle = findViewById(R.id.pageTitle);
        pagerTitle.setData(new TabClickListener() {
            @Override
            public void onTabClick(int index) {
                super.onTabClick(index);
                // The tab index maps straight to a page.
                setCurrentPage(index);
            }
        }, new int[]{R.string.page_title_app, R.string.page_title_large, R.string.page_title_sign});
        highTaskPage = new ViewPageHighTask(this);
        largeTaskPage = new ViewPageLargeTask(this);
        signTaskPage = new ViewPageSignTask(this);
        pageViews = new ArrayList<View>();
        pageViews.add(highTaskPage);
        pageViews.add(largeTaskPage);
        pageViews.add(signTaskPage);
        viewPager.setAdapter(new ViewPagerAdapter(pageViews));
        // Swipes and tab clicks both end here. The page is marked viewed, then refreshTab decides
        // whether it must reload.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markPageScanned(position);
                refreshTab(position);
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // With three pages, a limit of 2 keeps all of them alive; reloading is governed by
        // pageLoaded instead.
        viewPager.setOffscreenPageLimit(2);
        toastLayout = (RelativeLayout) findViewById(R.id.toastRL);
        toastLayout.setVisibility(View.GONE);
        toastLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        handler = new Handler();
        headerUsage = findViewById(R.id.headerUsage);
        usageGuide = findViewById(R.id.usageGuide);

        largeLayout = (RelativeLayout) findViewById(R.id.largeRL);
        hbIcon = (ImageView) findViewById(R.id.hbIcon);
        largeLayout.setVisibility(View.GONE);
        largeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (largeTaskPage != null) {
                    loadBgImage(true);
                }
            }
        });

        addFriendLayout = (RelativeLayout) findViewById(R.id.addFriend);
        wechatIcon = ((ImageView) findViewById(R.id.wechatIcon));
        addFriendLayout.setVisibility(View.INVISIBLE);
        // A click stops the blink timer and leaves the icon visible. It also sets isClick to 1
        // before showing the dialog, which stops any tick from hiding the icon.
        addFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                wechatIcon.setVisibility(View.VISIBLE);
                if (largeTaskPage != null) {
                    if (AppState.weChatService != null) {
                        AppState.weChatService.isClick = 1;
                    }
                    largeTaskPage.showAddFriendDialog();
                }
            }
        });
    }

    /**
     * Acts only while page 1 is current. A null bitmap hides the add-friend layout; a non-null one
     * starts the blink timer and shows the layout.
     */
    @Override
    public void onWeChatIconLoaded(final Bitmap bitmap) {
        super.onWeChatIconLoaded(bitmap);
        if (viewPager.getCurrentItem() == 1) {
            if (bitmap != null) {
                startTickTimer();
                wechatIcon.setImageBitmap(bitmap);
                wechatIcon.setVisibility(View.VISIBLE);
                addFriendLayout.setVisibility(View.VISIBLE);
            } else {
                addFriendLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Only one timer at a time: later calls do nothing until a click or onBack cancels it and
     * nulls the field.
     */
    private void startTickTimer() {
        if (timer != null) {
            return;
        }
        timer = new Timer();
        // The first tick runs immediately, then one every 400 ms. Odd counts show the icon and
        // even counts hide it, so one blink cycle takes 800 ms. Views are changed only through
        // handler, because Timer runs on its own thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tickCount++;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A tick changes nothing once isClick is not 0, once weChatService is
                        // null, or while the layout is hidden.
                        if (AppState.weChatService != null && AppState.weChatService.isClick == 0 && addFriendLayout.getVisibility() == View.VISIBLE) {
                            if (tickCount % 2 == 1) {
                                wechatIcon.setVisibility(View.VISIBLE);
                            } else {
                                wechatIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
            }
        }, 0, 400);
    }

    /**
     * The image is shown only while page 1 is current; updateFloatingViews hides it again on other
     * pages.
     */
    @Override
    public void onJeImageLoaded(final Bitmap bitmap) {
        super.onJeImageLoaded(bitmap);
        if (viewPager.getCurrentItem() == 1) {
            hbIcon.setImageBitmap(bitmap);
            largeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both list callbacks call this method. It can show the usage header but never hides it, and
     * it shows the header only on devices flagged by AppUtils.isUnsupportedDevice.
     */
    void updateOpenUsage(tagOpenUsageTask openTask) {
        openUsageTask = openTask;
        if (AppUtils.isUnsupportedDevice(getApplicationContext()) && openUsageTask != null) {
            headerUsage.setShow(true);
            headerUsage.setData(this, openUsageTask);
        }
    }

    @Override
    protected void initListener() {
        // The order matters. markPageScanned only selects the tab here because scanRecord is still
        // null. loadCachedState then restores the record and tips, and refreshTaskTips marks the
        // page viewed and fetches counts if needed.
        markPageScanned(initialPage);
        setCurrentPage(initialPage);
        loadCachedState();
        refreshTaskTips(initialPage);
        // ViewPager does not report selecting the page it already shows, so page 0 needs this
        // direct call; other start pages reach refreshTab through onPageSelected.
        if (initialPage == 0) {
            refreshTab(initialPage);
        }
    }

    private void loadCachedState() {
        scanRecord = readScanRecord();
        taskTips = readTaskTips();
    }

    private void saveScanRecord() {
        if (scanRecord != null) {
            PrefsHelper.getInstance().putString("scanRecord", new Gson().toJson(scanRecord));
        }
    }

    // Resets the scan record on a new day, marks the given page as viewed and refreshes the tab tips
    private void refreshTaskTips(int pageIndex) {
        // The date is built from seconds since the epoch so that it compares directly with
        // taskTips.Time, which is formatted the same way.
        String today = TimeUtil.formatTime(System.currentTimeMillis() / 1000L, "yyyy-MM-dd");
        LogUtil.debug("tag", "today date: " + today);
        if (scanRecord != null) {
            LogUtil.debug("tag", "prefer scanRecord: same day");
            // A record from an earlier date is removed from prefs and replaced, so every tab
            // counts as unviewed again.
            if (!today.equals(scanRecord.localTime)) {
                LogUtil.debug("tag", "prefer scanRecord: different day");
                PrefsHelper.getInstance().putString("scanRecord", "");
                scanRecord = new tagScanRecord();
                scanRecord.localTime = today;
            }
        } else {
            LogUtil.debug("tag", "prefer scanRecord: new record");
            scanRecord = new tagScanRecord();
            scanRecord.localTime = today;
        }
        // Example: opening on page 2 sets isScanSign and persists the record; an index outside 0
        // to 2 marks nothing.
        if (pageIndex == 0) {
            scanRecord.isScanHigh = true;
            saveScanRecord();
        } else if (pageIndex == 1) {
            scanRecord.isScanLarge = true;
            saveScanRecord();
        } else if (pageIndex == 2) {
            scanRecord.isScanSign = true;
            saveScanRecord();
        }
        // Cached tips are reused only when their Time falls on today's date. Stale tips are wiped,
        // and stale or missing tips are refetched using this page's default slot list.
        if (taskTips != null) {
            String tipsDay = TimeUtil.formatTime(taskTips.Time, "yyyy-MM-dd");
            LogUtil.debug("tag", "taskTips day: " + tipsDay);
            if (today.equals(tipsDay)) {
                LogUtil.debug("tag", "taskTips reuse");
                updateRedTips();
            } else {
                PrefsHelper.getInstance().putString("taskTips", "");
                taskTips = null;
                fetchTaskNum(pageIndex, buildShowList(pageIndex));
            }
        } else {
            fetchTaskNum(pageIndex, buildShowList(pageIndex));
        }
    }

    /**
     * Returns null for a missing, empty or malformed entry, which makes refreshTaskTips create a
     * fresh record.
     */
    private tagScanRecord readScanRecord() {
        String scanStr = PrefsHelper.getInstance().getString("scanRecord", "");
        if (!TextUtils.isEmpty(scanStr)) {
            LogUtil.debug("tag", "prefer scanRecord:" + scanStr);
            try {
                return JsonParser.fromJson(new JSONObject(scanStr), tagScanRecord.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LogUtil.debug("tag", "prefer scanRecord: null");
        return null;
    }

    /**
     * Returns null on a missing, empty or malformed entry, which leads refreshTaskTips to fetch
     * new counts.
     */
    private tagTaskListTips readTaskTips() {
        String tipsStr = PrefsHelper.getInstance().getString("taskTips", "");
        if (!TextUtils.isEmpty(tipsStr)) {
            LogUtil.debug("tag", "prefer taskTips:" + tipsStr);
            try {
                return JsonParser.fromJson(new JSONObject(tipsStr), tagTaskListTips.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LogUtil.debug("tag", "prefer taskTips:null");
        return null;
    }

    /**
     * Requests counts only for the other tabs: slots 0 and 1 for the high tab, 2 for the large tab
     * and 3 for the sign tab. Example: page 1 gets [0, 1, 3] and skips its own slot 2.
     */
    private JSONArray buildShowList(int pageIndex) {
        int[] showList;
        if (pageIndex == 0) {
            showList = new int[]{2, 3};
        } else if (pageIndex == 1) {
            showList = new int[]{0, 1, 3};
        } else {
            showList = new int[]{0, 1, 2};
        }
        JSONArray showArr = new JSONArray();
        for (int slot : showList) {
            showArr.put(slot);
        }
        return showArr;
    }

    /**
     * Like buildShowList, but it leaves out slots for tabs already viewed today. Example: on page
     * 2 with the high tab viewed and the large tab not, it sends [2]. It reads scanRecord without
     * a null check, so refreshTaskTips must already have created the record.
     */
    private void fetchPageTaskNum() {
        int pageIndex = viewPager.getCurrentItem();
        List<Integer> showList = new ArrayList<Integer>();
        if (pageIndex == 0) {
            if (!scanRecord.isScanLarge) {//App页未查看过Large任务
                showList.add(2);
            }
            showList.add(3);
        } else if (pageIndex == 1) {
            if (!scanRecord.isScanHigh) {//Large页未查看过App任务
                showList.add(0);
                showList.add(1);
            }
            if (!scanRecord.isScanSign) {//Large页未查看过Sign任务
                showList.add(3);
            }
        } else {
            if (!scanRecord.isScanHigh) {//签到页未查看过App任务
                showList.add(0);
                showList.add(1);
            }
            if (!scanRecord.isScanLarge) {//签到页未查看过Large任务
                showList.add(2);
            }
        }
        JSONArray showArr = new JSONArray();
        for (int i : showList) {
            showArr.put(i);
        }
        fetchTaskNum(pageIndex, showArr);
    }

    /**
     * Type carries the page index as text. TaskNumCallback caches the reply and updates the
     * badges.
     */
    private void fetchTaskNum(int pageIndex, JSONArray showArr) {
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("Type", pageIndex + "");
        paramMap.put("ShowList", showArr);

        RequestDispatcher.getInstance().request(null, AppConstants.apiBaseUrl + "task/task_num", HttpRequest.buildParams(paramMap, "leeencry"), new TaskNumCallback(this));
    }

    /**
     * With refresh true, it clears pageLoaded[0] and shows the "apptask/index" bar, which
     * HighTaskListCallback hides under the same key. pageNum is sent as text.
     */
    public void loadHighTasks(int pageNum, boolean refresh) {
        if (refresh) {
            pageLoaded[0] = 0;
            showLoadingBar("apptask/index", 3);
        }
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("page", pageNum + "");
        RequestDispatcher.getInstance().request(this, AppConstants.apiBaseUrl + "apptask/index", HttpRequest.buildParams(paramMap, "leeencry"), new HighTaskListCallback(this, refresh));
    }

    /**
     * A refresh shows the "shendu/list" bar, which SignTaskListCallback hides; pageLoaded[2] is
     * set again on success.
     */
    public void loadSignTasks(int pageNum, boolean refresh) {
        if (refresh) {
            showLoadingBar("shendu/list", 3);
        }
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("page", pageNum + "");
        RequestDispatcher.getInstance().request(this, AppConstants.apiBaseUrl + "shendu/list", HttpRequest.buildParams(paramMap, "leeencry"), new SignTaskListCallback(this, refresh));
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.debug("tag", "TaskListActivity,onResume()");
        // On return from the usage-access settings: if access is now held, the header hides and a
        // type 3 report is sent. Its success toasts the header text and marks the prompt rewarded.
        if (waitingUsageSettings) {
            waitingUsageSettings = false;
            if (SystemUtil.hasUsageAccess(getApplicationContext())) {
                headerUsage.setShow(false);
                reportPowerUse(3, headerUsage.getText(), openUsageTask);
            }
        }
        int pageIndex = viewPager.getCurrentItem();
        // Outside page 2 the header is kept in step with the access state. It is hidden and
        // reported once access is granted, or shown when a prompt exists on a flagged device.
        if (pageIndex != 2) {
            if (headerUsage.isShow()) {
                if (SystemUtil.hasUsageAccess(getApplicationContext())) {
                    headerUsage.setShow(false);
                    reportPowerUse(3, headerUsage.getText(), openUsageTask);
                }
            } else if (AppUtils.isUnsupportedDevice(getApplicationContext()) && openUsageTask != null) {
                headerUsage.setShow(true);
                headerUsage.setData(this, openUsageTask);
            }
        }
        if (pageIndex == 0) {
            if (highTaskPage != null) {
                // needsRefresh forces refreshData(true, true) once; otherwise the page gets
                // refreshData(false, false).
                if (needsRefresh) {
                    needsRefresh = false;
                    highTaskPage.refreshData(true, true);
                } else {
                    highTaskPage.refreshData(false, false);
                }
            }
        } else if (pageIndex == 1) {//大额
            if (pendingReload && largeTaskPage != null) {
                pendingReload = false;
                // Reloads only when at least refreshIntervalSeconds whole seconds have passed
                // since onRefreshInterval. Example: with an interval of 60, 59.9 s elapsed
                // truncates to 59, so nothing reloads, yet pendingReload is already consumed.
                if ((System.currentTimeMillis() - lastPauseTime) / 1000 >= refreshIntervalSeconds) {
                    resumeWebView();
                }
            }
        } else if (pageIndex == 2) {
            if (signTaskPage != null) {
                if (needsRefresh) {
                    needsRefresh = false;
                    signTaskPage.requestFirstPage(true, true);
                } else {
                    signTaskPage.requestFirstPage(false, false);
                }
            }
        }
    }

    // Shows the floating icons only on the large task page
    private void updateFloatingViews(int pageIndex) {
        // The large icon requires largeHbInfo with JeTime >= 0 and Show equal to 1. On page 1 its
        // image is loaded only when the icon is not already visible, and onJeImageLoaded then
        // shows it.
        if (AppState.largeHbInfo != null && AppState.largeHbInfo.JeTime >= 0 && AppState.largeHbInfo.Show == 1) {
            if (pageIndex == 1) {
                if (largeLayout.getVisibility() != View.VISIBLE) {
                    loadJeImage();
                }
            } else if (largeLayout.getVisibility() == View.VISIBLE) {
                largeLayout.setVisibility(View.GONE);
            }
        }
        // The add-friend layout is hidden with INVISIBLE, matching its initial state in initData.
        if (AppState.weChatService != null && AppState.weChatService.isShow == 1) {
            if (pageIndex == 1) {
                if (addFriendLayout.getVisibility() != View.VISIBLE) {
                    loadWeChatIcon();
                }
            } else if (addFriendLayout.getVisibility() == View.VISIBLE) {
                addFriendLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Runs on every page change, and directly at start for page 0. Page 1 always hides the usage
     * header; other pages show it when a prompt exists on a flagged device.
     */
    private void refreshTab(int pageIndex) {
        updateFloatingViews(pageIndex);
        if (pageIndex == 1) {
            headerUsage.setShow(false);
        } else if (openUsageTask != null && AppUtils.isUnsupportedDevice(getApplicationContext())) {
            headerUsage.setShow(true);
            headerUsage.setData(this, openUsageTask);
        }
        // Forces a reload once the page is older than AppState.pageRefreshSeconds. A page never
        // loaded has time 0 and always exceeds it.
        if ((System.currentTimeMillis() - pageLoadTime[pageIndex]) / 1000 > AppState.pageRefreshSeconds) {
            // Example: with pageRefreshSeconds 300, a page loaded 301 s ago gives 301 > 300 and
            // reloads; at exactly 300 s it is kept.
            pageLoaded[pageIndex] = 0;
        }
        // Pages 0 and 2 clear their list and request page 1 with a loading bar; page 1 reloads its
        // web URL.
        if (pageLoaded[pageIndex] == 0) {
            if (pageIndex == 0) {
                highTaskPage.clearList();
                loadHighTasks(1, true);
            } else if (pageIndex == 1) {
                openHugeUrl();
            } else if (pageIndex == 2) {
                signTaskPage.clearList();
                loadSignTasks(1, true);
            }
        }
    }

    @Override
    public void onNoLargeData() {
        super.onNoLargeData();
        if (largeTaskPage != null) {
            largeTaskPage.showNoData();
        }
    }

    /**
     * Does nothing without loginInfo or with an empty hugeUrl, which leaves page 1 as it was.
     */
    public void openHugeUrl() {
        if (AppState.loginInfo != null && !TextUtils.isEmpty(AppState.loginInfo.hugeUrl)) {
            largeTaskPage.loadUrl(AppState.loginInfo.hugeUrl);
        }
    }

    /**
     * The cleanup runs before finishActivity: the blink timer, the web page and the sign page
     * timer are stopped, and MessageCenter stops delivering events to this activity.
     */
    @Override
    public void onBack() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (largeTaskPage != null) {
            largeTaskPage.releaseWeb();
        }
        if (signTaskPage != null) {
            signTaskPage.cancelTimer();
        }
        MessageCenter.getInstance().unregister(this);
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int key_code, KeyEvent event) {
        switch (key_code) {
            case KeyEvent.KEYCODE_BACK:
                // Back always goes through onBack so the cleanup runs; the default handling is
                // skipped.
                onBack();
                return true;
        }
        return super.onKeyDown(key_code, event);
    }

    public void showToastLayer() {
        toastLayout.setVisibility(View.VISIBLE);
    }

    public void hideToastLayer() {
        toastLayout.setVisibility(View.GONE);
    }

    /**
     * In cases 9 and 7, taskType 2 targets the sign page and taskType 1 or 3 the high page; any
     * other taskType is ignored there.
     */
    @Override
    public void onEvent(int what, int taskType, int arg2, Object extra) {
        switch (what) {
            // Case 2 ignores a null extra. Otherwise it switches to page 2 for taskType 2, or to
            // page 0 for any other type, and refetches counts only if the page actually changed.
            // needsRefresh is then set so that onResume reloads that page in full.
            case 2:
                if (extra != null) {
                    doingTask = null;
                    if (taskType == 2) {
                        if (getCurrentPage() != 2) {
                            setCurrentPage(2);
                            fetchPageTaskNum();
                        }
                    } else {
                        if (getCurrentPage() != 0) {
                            setCurrentPage(0);
                            fetchPageTaskNum();
                        }
                    }
                    needsRefresh = true;
                }
                break;
            // extra must be non-null; its text is the task id, which is removed from the high page
            // before the activity switches to page 0.
            case 11:
                String gaveId = extra.toString();
                doingTask = null;
                if (highTaskPage != null) {
                    highTaskPage.removeDownloadedTask(gaveId);
                }
                if (getCurrentPage() != 0) {
                    setCurrentPage(0);
                    fetchPageTaskNum();
                }
                needsRefresh = true;
                break;
            // Case 9 clears the affected list and reloads it from page 1 with a loading bar.
            case 9:
                doingTask = null;
                if (taskType == 2) {
                    if (signTaskPage != null) {
                        signTaskPage.clearList();
                        loadSignTasks(1, true);
                    }
                } else if (taskType == 1 || taskType == 3) {
                    if (highTaskPage != null) {
                        highTaskPage.clearList();
                        loadHighTasks(1, true);
                    }
                }
                break;
            // Case 7 refreshes only the row whose id is extra's text, instead of reloading the
            // list.
            case 7:
                doingTask = null;
                if (taskType == 2) {
                    if (signTaskPage != null) {
                        signTaskPage.refreshItem(extra.toString());
                    }
                } else if (taskType == 1 || taskType == 3) {
                    if (highTaskPage != null) {
                        highTaskPage.refreshItem(extra.toString());
                    }
                }
                break;
            // Unlike 9 and 7, taskType 3 is ignored here.
            case 6:
                if (taskType == 1) {
                    if (highTaskPage != null) {
                        highTaskPage.clearList();
                        loadHighTasks(1, true);
                    }
                } else if (taskType == 2) {
                    if (signTaskPage != null) {
                        signTaskPage.clearList();
                        loadSignTasks(1, true);
                    }
                }
                break;
        }
    }

    /**
     * The left button gives up through giveUpTask, the right opens the task's detail screen, and
     * cancel only closes the dialog. taskType is the tab that GiveUpCallback later retries on;
     * doingTask.type is sent as the server-side type.
     */
    public void showGiveUpDialog(final int taskType, final tagDoingTask doingTask) {
        final DialogHelper dialog = new DialogHelper(TaskListActivity.this);
        dialog.show(1, new DialogListener() {
            @Override
            public void onLeftClick() {
                super.onLeftClick();
                dialog.dismiss();
                giveUpTask(taskType, doingTask.id, doingTask.type);
            }

            @Override
            public void onRightClick() {
                super.onRightClick();
                dialog.dismiss();
                openTaskDetail(doingTask);
            }

            @Override
            public void onCancel() {
                super.onCancel();
                dialog.dismiss();
            }
        });
        dialog.showTaskDoing();
        dialog.showDialog();
    }

    /**
     * Shows the "giveup" bar, which GiveUpCallback hides on both success and error. innerType
     * picks the page to refresh and taskType the page to retry.
     */
    public void giveUpTask(int taskType, String taskId, int innerType) {
        showLoadingBar("giveup", 1);
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("id", taskId + "");
        paramMap.put("type", innerType + "");
        RequestDispatcher.getInstance().request(this, AppConstants.apiBaseUrl + "giveup", HttpRequest.buildParams(paramMap, "leeencry"), new GiveUpCallback(this, innerType, taskId, taskType));
    }

    /**
     * Routes by doingTask.type. Types 1 and 2 open fixed screens, and type 2 forces autoDown to
     * "0". Type 3 branches on jttype, and for jttype 5 also on AppMarketType and JTNum. Other
     * type, jttype or AppMarketType values open nothing.
     */
    public void openTaskDetail(tagDoingTask doingTask) {
        Bundle bundle = new Bundle();
        bundle.putString("appId", doingTask.id + "");
        // autoDown is "1" only when SystemUtil.getAutoDownState returns 1.
        if (SystemUtil.getAutoDownState(this) == 1) {
            bundle.putString("autoDown", "1");
        } else {
            bundle.putString("autoDown", "0");
        }
        if (doingTask.type == 1) {
            ActivityNavigator.startActivityWithBundle(this, PlayTaskDetailActivity.class, bundle);
        } else if (doingTask.type == 2) {
            bundle.putString("autoDown", "0");
            ActivityNavigator.startActivityWithBundle(this, SignTaskInforActivity.class, bundle);
        } else if (doingTask.type == 3) {
            // jttype 5 needs usage access; when it is missing, the permission dialog is shown
            // instead of a screen.
            boolean shouldReject = needsUsageAccess(doingTask.jttype);
            if (shouldReject) {
                showUsagePermissionDialog();
                return;
            }
            switch (doingTask.jttype) {
                case 1:
                    ActivityNavigator.startActivityWithBundle(this, HighTaskInforActivity.class, bundle);
                    break;
                case 2: //图片收集
                    ActivityNavigator.startActivityWithBundle(this, HighPicTaskGalleryAty.class, bundle);
                    break;
                case 3: //网页快照
                    ActivityNavigator.startActivityWithBundle(this, HighPicTaskWebShotAty.class, bundle);
                    break;
                case 4:
                    ActivityNavigator.startActivityWithBundle(this, HighPicTaskWebGalleryAty.class, bundle);
                    break;
                case 5: //应用市场
                    if (doingTask.AppMarketType == 3) {
                        if (doingTask.JTNum == 0) {
                            ActivityNavigator.startActivityWithBundle(this, PlatformDownAty.class, bundle);
                        } else {
                            ActivityNavigator.startActivityWithBundle(this, PlatformDownJTAty.class, bundle);
                        }
                    } else if (doingTask.AppMarketType == 1 || doingTask.AppMarketType == 2) {
                        ActivityNavigator.startActivityWithBundle(this, PlatformCommentJTAty.class, bundle);
                    }
                    break;
            }
        }
    }

    /**
     * True only for jttype 5 on API 21 (Lollipop) or later while usage access is missing; earlier
     * API levels never require it.
     */
    public boolean needsUsageAccess(final int jttype) {
        return jttype == 5 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !SystemUtil.hasUsageAccess(getApplicationContext());
    }

    public void showSignNoData() {
        if (signTaskPage != null) {
            signTaskPage.setNoDataVisible();
        }
    }

    /**
     * The dialog cannot be cancelled. The right button opens the usage guide, which sends report
     * type 1.
     */
    public void showUsagePermissionDialog() {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.show(1, new DialogListener() {
            @Override
            public void onLeftClick() {
                dialog.dismiss();
            }

            @Override
            public void onRightClick() {
                dialog.dismiss();
                showUsageGuide();
            }
        });
        dialog.setTitle("系统提示");
        dialog.setContent("您需要前往设置找到【" + AppUtils.getAppName(getApplicationContext()) + "】，并允许访问使用记录，才可以开始该类型任务。");
        dialog.setLeftButtonTextRes(R.string.dialog_btn_cancel);
        dialog.setRightButtonText("前往设置");
        dialog.setRightButtonTextColor(getResources().getColor(R.color.purple_6447b5));
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    public void showUsageGuide() {
        reportPowerUse(1, null, null);
        usageGuide.showGuide(this);
    }

    /**
     * waitingUsageSettings is set before leaving so that onResume checks the grant on return. The
     * catch covers devices where the settings screen cannot be started.
     */
    public void openUsageAccessSettings() {
        waitingUsageSettings = true;
        reportPowerUse(2, null, null);
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            Toaster.getInstance().show("跳转授权页面失败", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Call sites send type 1 from showUsageGuide, type 2 from openUsageAccessSettings and type 3
     * from onResume. message and openTask are captured for the type 3 success path.
     */
    private void reportPowerUse(final int type, final String message, final tagOpenUsageTask openTask) {
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("Type", type + "");
        paramMap.put("NewStat", "1");
        RequestDispatcher.getInstance().request(null, AppConstants.apiBaseUrl + "stat/power_use", HttpRequest.buildParams(paramMap, "leeencry"), new RequestCallback() {
            @Override
            public void onSuccess(Object obj) {
                // Only type 3 has a success effect: it toasts the header text and sets HasReward
                // to 1 on the captured prompt.
                if (type == 3) {
                    if (!TextUtils.isEmpty(message)) {
                        Toaster.getInstance().show(message, Toast.LENGTH_SHORT);
                    }
                    if (openTask != null) {
                        openTask.HasReward = 1;
                    }
                }
            }

            @Override
            public void onError(int retCode, String retDesc, HttpRequest request) {
                // retCode 51 requeues the same request while its retry count is below 3; other
                // errors are dropped.
                if (retCode == 51 && request.getRetryCount() < 3) {
                    RequestDispatcher.getInstance().enqueue(null, request);
                }
            }

            @Override
            public void onLoginExpired() {

            }
        });
    }

    @Override
    public void setNeedReload(boolean reload) {
        // false also clears any pending reload.
        this.pendingReload = reload;
    }

    /**
     * Stores the interval and the moment it was received; onResume compares page 1's elapsed time
     * against both.
     */
    @Override
    public void onRefreshInterval(int seconds) {
        super.onRefreshInterval(seconds);
        this.refreshIntervalSeconds = seconds;
        this.lastPauseTime = System.currentTimeMillis();
    }
}
