/*
 * Reacts to package added, removed or replaced broadcasts. It first has every AppTask held by
 * DownloadManager update itself and then refreshes the task list. For an added or removed package
 * it also posts an event carrying the package name.
 */
package cn.seltetia.dotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.seltetia.download.AppTask;
import cn.seltetia.download.DownloadManager;

import com.brasarel.event.EventBus;
import com.brasarel.util.Logger;

import java.util.Map;

public class AppInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (action.equals(Intent.ACTION_PACKAGE_ADDED) || Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                || Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            // Each tracked AppTask is updated before refreshTasks runs, so the refresh works from
            // updated tasks.
            for (Map.Entry<String, AppTask> item : DownloadManager.getInstance().appTasks.entrySet()) {
                item.getValue().update();
            }

            DownloadManager.refreshTasks();
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                Logger.d("tag", "install app finish");
                // For a package URI the scheme-specific part is the bare package name, and that
                // name is the event payload; a replaced package posts no event.
                EventBus.getInstance().post(12, 0, intent.getData().getSchemeSpecificPart());
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                Logger.d("tag", "remove app finish");
                EventBus.getInstance().post(13, 0, intent.getData().getSchemeSpecificPart());
            }

        }
    }

}
