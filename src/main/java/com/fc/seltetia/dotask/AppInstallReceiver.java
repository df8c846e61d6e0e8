/*
 * Reacts to package install, replace and removal broadcasts by recording the package name in the
 * installed-app cache, asking every registered task watcher to update, and refreshing the task
 * manager's installed list. It then posts a message to the message center, carrying the package
 * name, for the listeners that track these changes.
 */
package com.fc.seltetia.dotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fc.seltetia.cache.InstalledAppCache;
import com.fc.seltetia.task.TaskManager;
import com.fc.seltetia.task.TaskWatcher;
import com.brasarel.event.MessageCenter;

import java.util.Iterator;
import java.util.Map;

public class AppInstallReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// The package name is the scheme-specific part of the intent data, and it is stored with
		// an empty value because the cache is used only as a set of names.
		if (intent.getData() != null && !TextUtils.isEmpty(intent.getData().getSchemeSpecificPart())) {
			String packageName = intent.getData().getSchemeSpecificPart();
			InstalledAppCache.installedPackages.put(packageName, "");
		}
		
		// Every watcher is updated on every broadcast, whatever the action.
		Iterator<Map.Entry<String, TaskWatcher>> it = TaskManager.getInstance().watchers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, TaskWatcher> entry = it.next();
			entry.getValue().update();
		}

		TaskManager.refreshInstalledPackages();

		// 12: package added or replaced, 13: package removed
		if (action.equals(Intent.ACTION_PACKAGE_ADDED)
				|| action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			MessageCenter.getInstance().post(12, 0, 0, intent.getData().getSchemeSpecificPart());
		} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)
				|| action.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED)) {
			MessageCenter.getInstance().post(13, 0, 0, intent.getData().getSchemeSpecificPart());
		}
	}

}
