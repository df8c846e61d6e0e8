/*
 * Opens the task hub from the main page after a login and checks its lists, grabs and give-ups
 * against the calls recorded by the StandIn rule's server. openHub() logs in, registers two logo
 * images with Device.imageCached and follows the hub jump. names(), row() and tapTask() find task
 * rows by app name. sent() reads one parameter from each recorded call in order, so the tests can
 * check the exact series of IDs sent to each API.
 */
package com.fc.seltetia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasarel.cache.ImageLoader;
import com.brasarel.cache.ImageRequest;
import com.brasarel.cache.LoadCallback;
import com.brasarel.event.MessageCenter;
import com.fc.seltetia.R;
import com.fc.seltetia.adapter.TomorrowSignAdapter;
import com.fc.seltetia.model.tagSignTaskListData;
import com.fc.seltetia.model.tagNewPlayTaskListItem;
import com.fc.seltetia.state.AppState;
import com.fc.seltetia.utils.PrefsHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;
import testutil.Device;
import testutil.StandIn;
import testutil.Wait;

/** The task hub: its pages from the stand-in, grabbing a task, paging, a refused grab, giving up. */
@RunWith(RobolectricTestRunner.class)
public class TaskHubTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void setUp() throws Exception {
        // the hub keeps the day's counts and viewed tabs; each test starts on a new day's hub
        PrefsHelper.getInstance().putString("taskTips", "");
        // Clearing these saved values makes the tab tips and viewed-tab state start empty in every
        // test.
        PrefsHelper.getInstance().putString("scanRecord", "");
    }

    /** Logs in, and the main page jumps to the hub as its script would. */
    private TaskListActivity openHub(String jump) {
        // Both logo URLs are registered with Device.imageCached before the hub opens. The hub is
        // then built from the intent the jump started.
        Device.prepare();
        MainActivityNew main = Device.launch();
        Wait.until(() -> AppState.isLoggedIn);
        for (String logo : new String[]{"img/app.png", "img/market.png"}) {
            Device.imageCached(standIn.server().baseUrl() + "files/" + logo);
        }
        Device.pageCalls(main, "onJump", jump);
        Intent hub = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TaskListActivity.class, hub).setup().get();
    }

    private static ListView appList(TaskListActivity hub) {
        return hub.highTaskPage.findViewById(R.id.downlist);
    }

    /** The task rows' names in the app list, in order. */
    private static List<String> names(ListView list) {
        // Only items of type 2 are task rows. Any other item in the adapter is skipped.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof tagNewPlayTaskListItem && ((tagNewPlayTaskListItem) item).type == 2) {
                names.add(((tagNewPlayTaskListItem) item).highTaskListItem.AppName);
            }
        }
        return names;
    }

    /** Scrolls the app list to the task's row and taps it. */
    private static View tapTask(ListView list, String name) {
        View row = row(list, name);
        row.findViewById(R.id.rl).performClick();
        return row;
    }

    /** Scrolls the app list to the task's row. */
    private static View row(ListView list, String name) {
        // The search takes the first type 2 item with the given name, so the name must be in the
        // list.
        int position = 0;
        while (!(list.getAdapter().getItem(position) instanceof tagNewPlayTaskListItem)
                || ((tagNewPlayTaskListItem) list.getAdapter().getItem(position)).type != 2
                || !name.equals(((tagNewPlayTaskListItem) list.getAdapter().getItem(position)).highTaskListItem.AppName)) {
            position++;
        }
        // getChildAt below counts from the first visible row, so the row must be among the
        // laid-out children after the selection. The name check confirms the right view was found.
        list.setSelection(position);
        Wait.until(() -> true);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertEquals(name, ((TextView) row.findViewById(R.id.name)).getText().toString());
        return row;
    }

    private List<String> sent(String api, String key) {
        List<String> values = new ArrayList<>();
        for (StubServer.Call call : standIn.server().calls(api)) {
            // optString gives an empty string for a missing key, so each call adds one entry and
            // the list keeps the order of the calls.
            values.add(call.params.optString(key));
        }
        return values;
    }

    @Test
    public void hubListsTheTasksAndATapOpensTheTaskGrabbed() throws Exception {
        // A type 1 jump opens the hub. The titleBgColor number is kept as given, 16737792, in a
        // static field of the activity.
        TaskListActivity hub = openHub("{\"type\":1,\"data\":{\"titleBgColor\":16737792}}");
        assertEquals(16737792, TaskListActivity.titleBgColor);
        ListView list = appList(hub);
        Wait.until(() -> names(list).size() > 0);
        assertEquals("[试玩速记, 高奖阅读, 图集收藏, 网页快照, 网页填报, 市场下载, 市场下载截图, 市场好评]", names(list).toString());
        // the other tabs' red tips: one large task, one sign task today
        View tabs = hub.findViewById(R.id.pageTitle);
        // The tab tips only change after the task_num call. Tabs 2 and 3 are expected to show 1
        // each.
        Wait.until(() -> !standIn.server().calls("task/task_num").isEmpty());
        assertEquals("1", ((TextView) tabs.findViewById(R.id.page_title_item_2).findViewById(R.id.tip)).getText().toString());
        assertEquals("1", ((TextView) tabs.findViewById(R.id.page_title_item_3).findViewById(R.id.tip)).getText().toString());

        // A tap sends a rob request for the task's ID. The detail screen opens only after that,
        // with the same ID, and asks xianshi/info for it.
        tapTask(list, "试玩速记");
        Wait.until(() -> shadowOf(hub).peekNextStartedActivity() != null);
        assertEquals("[1001]", sent("xianshi/rob", "IDTask").toString());
        Intent detail = shadowOf(hub).getNextStartedActivity();
        assertEquals(PlayTaskDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", detail.getStringExtra("appId"));
        Robolectric.buildActivity(PlayTaskDetailActivity.class, detail).setup();
        Wait.until(() -> !standIn.server().calls("xianshi/info").isEmpty());
        assertEquals("[1001]", sent("xianshi/info", "IDTask").toString());
    }

    @Test
    public void signPagesLoadOnScrollUpToMaxPage() throws Exception {
        TaskListActivity hub = openHub("{\"type\":2}");
        ListView list = hub.signTaskPage.findViewById(R.id.extralist);
        // Two shendu/list calls are expected before the sign list is complete: page 1 and page 2.
        Wait.until(() -> standIn.server().calls("shendu/list").size() == 2 && Device.texts(list).contains("签到日历"));
        assertEquals("今日签到\n\n签到天气\n0.30\n\n以下签到明日开启，请勿卸载\n签到日历\n0.20\n", Device.texts(list));
        // further scrolls to the end ask for no page past maxPage
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // A scroll to the end is simulated with the list's current positions. The pages sent stay
        // [1, 2], so no request is made past the last page.
        scroll.onScroll(list, list.getFirstVisiblePosition(), list.getChildCount(), list.getCount());
        Wait.until(() -> true);
        assertEquals("[1, 2]", sent("shendu/list", "page").toString());

        // a later page that holds a day already listed but no tasks for it changes no row
        TomorrowSignAdapter adapter = (TomorrowSignAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        tagSignTaskListData.tagSignSubListItem day = new tagSignTaskListData.tagSignSubListItem();
        day.date = adapter.getDateAt(0);
        int rows = adapter.getCount();
        // A page-3 entry whose date equals the first listed day and which has no tasks must not
        // add a row.
        adapter.appendPage(new ArrayList<>(java.util.Collections.singletonList(day)), 3);
        assertEquals(rows, adapter.getCount());
    }

    @Test
    public void aGrabWhileAnotherTaskIsDoingIsRefusedAndGivingUpFreesIt() throws Exception {
        TaskListActivity hub = openHub("{\"type\":1}");
        ListView list = appList(hub);
        Wait.until(() -> names(list).size() > 0);
        tapTask(list, "图集收藏");
        Wait.until(() -> shadowOf(hub).peekNextStartedActivity() != null);
        assertEquals("2002", shadowOf(hub).getNextStartedActivity().getStringExtra("appId"));

        // back on the hub, which has not heard of it: the stand-in refuses a second task and the list reloads
        tapTask(list, "网页快照");
        Wait.until(() -> standIn.server().calls("apptask/index").size() == 2 && names(list).size() > 0);
        assertEquals("[2002, 2003]", sent("gaoe/rob", "IDTask").toString());
        assertNull(shadowOf(hub).getNextStartedActivity());
        assertEquals("图集收藏", names(list).get(0));
        // The row of the task in progress shows the doing mark. A tap opens its detail with no new
        // rob call, which is why 2002 appears only once in the later rob list.
        View doing = tapTask(list, "图集收藏");
        assertEquals(View.VISIBLE, doing.findViewById(R.id.taskDoing).getVisibility());
        assertEquals("2002", shadowOf(hub).getNextStartedActivity().getStringExtra("appId"));

        // a tap on another task asks to give up the doing one first; giving up grabs the tapped task
        tapTask(list, "网页快照");
        Dialog ask = ShadowDialog.getLatestDialog();
        // The left button gives up the task in progress. The list then reads giveup with id 2002
        // and type 3, followed by a second rob for 2003.
        ask.findViewById(R.id.dialog_btn_left).performClick();
        Wait.until(() -> shadowOf(hub).peekNextStartedActivity() != null);
        assertEquals("[2002]", sent("giveup", "id").toString());
        assertEquals("[3]", sent("giveup", "type").toString());
        assertEquals("[2002, 2003, 2003]", sent("gaoe/rob", "IDTask").toString());
        Intent detail = shadowOf(hub).getNextStartedActivity();
        assertEquals(com.fc.seltetia.ui.high.HighPicTaskWebShotAty.class.getName(), detail.getComponent().getClassName());
        assertEquals("2003", detail.getStringExtra("appId"));
        // the given-up task is grabbable again in the list
        View freed = row(list, "图集收藏");
        assertEquals(View.GONE, freed.findViewById(R.id.taskDoing).getVisibility());
        assertEquals(View.VISIBLE, freed.findViewById(R.id.gold).getVisibility());
        // a detail screen's "task gone" (bus 9) reloads the list: the task now doing is on top
        MessageCenter.getInstance().post(9, 3, 0, "2003");
        Wait.until(() -> standIn.server().calls("apptask/index").size() == 3 && names(list).size() > 0);
        assertEquals("网页快照", names(list).get(0));
    }
}
