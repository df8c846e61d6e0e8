/*
 * Stores monitored task records in the app_monitor_info table of SelteTiaApp.db, keyed by package
 * name, and maps rows back into DoTaskRecord objects. saveOrUpdate chooses between update and
 * insert by first calling exists on the package name. saveAll and loadTasks share the same
 * taskType >= 1 filter, so saveAll skips type 0 records and loadTasks never returns them. Every
 * method catches and prints exceptions instead of throwing: a failed read gives an empty or false
 * result, and a failed write is lost without notice. close releases the helper's database after
 * the last use.
 */
package com.fc.seltetia.dotask;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fc.seltetia.database.DownloadMonitorDbHelper;
import com.lingku.apploadlib.log.LogUtil;

import java.util.ArrayList;

/**
 * App任务Dao
 */
public class AppMonitorDao {

    /**
     * Supplies the column-name fields used by every query below; created once in the constructor.
     */
    private DownloadMonitorDbHelper dbHelper;

    /**
     * Opens SelteTiaApp.db through the helper, passing 3 as the version.
     */
    public AppMonitorDao(Context context) {
        dbHelper = new DownloadMonitorDbHelper(context,
                "SelteTiaApp.db", null, 3);
    }

    /**
     * Removes every row of the table and logs the deleted count; when the helper or database is
     * null it only writes a log line.
     */
    public void deleteAll() {
        try {
            if (dbHelper != null) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                if (db != null) {
                    int count = db.delete("app_monitor_info", null, null);
                    LogUtil.info("AppMonitorDao", "db delete " + count + " data");
                } else {
                    LogUtil.info("AppMonitorDao", "db is null");
                }
            } else {
                LogUtil.info("AppMonitorDao", "dbHelper is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否存在包名
     */
    public boolean exists(String packageName) {
        // Looks for rows whose package-name column equals packageName, and any match gives true.
        // An exception, such as a failed open, leaves the answer false, which makes saveOrUpdate
        // insert.
        boolean res = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            cursor = db.query("app_monitor_info", null,
                    dbHelper.monitorPackageNameColumn + "=?", new String[]{packageName}, null, null, null);
            if (cursor.getCount() > 0) {
                res = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Returns only records already reported, meaning rows whose post-status column is 1. The field
     * mapping below is the same as in loadTasks.
     */
    public ArrayList<DoTaskRecord> queryFinishedTasks() {
        ArrayList<DoTaskRecord> tasks = new ArrayList<DoTaskRecord>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query("app_monitor_info", null, dbHelper.monitorPostStatusColumn + "=1",
                    null, null, null, null);
            DoTaskRecord log;
            while (cursor.moveToNext()) {
                log = new DoTaskRecord();
                log.appName = cursor.getString(cursor.getColumnIndex(dbHelper.monitorAppNameColumn));
                log.taskType = cursor.getInt(cursor.getColumnIndex(dbHelper.monitorTaskTypeColumn));
                log.taskAward = cursor.getString(cursor.getColumnIndex(dbHelper.monitorTaskAwardColumn));
                log.score = cursor.getString(cursor.getColumnIndex(dbHelper.monitorScoreColumn));
                log.packageName = cursor.getString(cursor.getColumnIndex(dbHelper.monitorPackageNameColumn));
                // progress and totalSeconds are kept in the finish-time and end-time columns
                // respectively, the same pairing that saveOrUpdate writes.
                log.progress = cursor.getInt(cursor.getColumnIndex(dbHelper.monitorFinishTimeColumn));
                log.totalSeconds = cursor.getInt(cursor.getColumnIndex(dbHelper.monitorEndTimeColumn));
                log.recordTime = cursor.getLong(cursor.getColumnIndex(dbHelper.monitorRecordTimeColumn));
                log.postStatus = cursor.getInt(cursor.getColumnIndex(dbHelper.monitorPostStatusColumn));
                log.appId = cursor.getString(cursor.getColumnIndex(dbHelper.monitorAppIdColumn));
                log.pfPkg = cursor.getString(cursor.getColumnIndex(dbHelper.monitorPfPkgColumn));
                // The open flag is stored as an integer: 1 reads as true and any other value as
                // false.
                log.pfOpenFlag = cursor.getInt(cursor.getColumnIndex(dbHelper.monitorPfOpenFlagColumn)) == 1;
                tasks.add(log);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return tasks;
    }

    /**
     * 更新任务
     */
    public void saveOrUpdate(DoTaskRecord task) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(dbHelper.monitorAppNameColumn, task.appName);
            values.put(dbHelper.monitorTaskTypeColumn, task.taskType);
            values.put(dbHelper.monitorTaskAwardColumn, task.taskAward);
            values.put(dbHelper.monitorScoreColumn, task.score);
            values.put(dbHelper.monitorFinishTimeColumn, task.progress);
            values.put(dbHelper.monitorEndTimeColumn, task.totalSeconds);
            values.put(dbHelper.monitorPostStatusColumn, task.postStatus);
            values.put(dbHelper.monitorRecordTimeColumn, task.recordTime);
            values.put(dbHelper.monitorAppIdColumn, task.appId);
            values.put(dbHelper.monitorPfPkgColumn, task.pfPkg);
            values.put(dbHelper.monitorPfOpenFlagColumn, task.pfOpenFlag ? 1 : 0);

            // The package name is the row key, so an existing row is updated in place and keeps
            // its package. Two records with the same package but different appIds therefore end up
            // sharing one row.
            if (exists(task.packageName)) {
                // if exists , according to packageName
                db.update("app_monitor_info", values,
                        dbHelper.monitorPackageNameColumn + "=?", new String[]{task.packageName});
            } else {
                // The package column is set only on insert, because on update it already equals
                // the where-clause value.
                values.put(dbHelper.monitorPackageNameColumn, task.packageName);
                db.insert("app_monitor_info", "_id", values);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Arguments are bound in where-clause order, package name first and then appId, which is the
     * reverse of the parameter list. A row is removed only when both values match.
     */
    public void deleteByPackageAndAppId(String appId, String packageName) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("app_monitor_info", dbHelper.monitorPackageNameColumn + "=? and " + dbHelper.monitorAppIdColumn + "=? ",
                    new String[]{packageName, appId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Refills the caller's list in place: the list is cleared first, then every row with taskType
     * >= 1 is appended. If the query fails, the list is left empty or partly filled.
     */
    public void loadTasks(ArrayList<DoTaskRecord> tasks) {
        if (tasks == null) {
            tasks = new ArrayList<DoTaskRecord>();
        }
        tasks.clear();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            cursor = db.query("app_monitor_info", null, dbHelper.monitorTaskTypeColumn + ">=1",
                    null, null, null, null);

            DoTaskRecord log;
            while (cursor.moveToNext()) {
                log = new DoTaskRecord();
                log.appName = cursor.getString(cursor.getColumnIndex(dbHelper.monitorAppNameColumn));
                log.taskType = cursor.getInt(cursor.getColumnIndex(dbHelper.monitorTaskTypeColumn));
                log.taskAward = cursor.getString(cursor.getColumnIndex(dbHelper.monitorTaskAwardColumn));
                log.score = cursor.getString(cursor.getColumnIndex(dbHelper.monitorScoreColumn));
                log.packageName = cursor.getString(cursor.getColumnIndex(dbHelper.monitorPackageNameColumn));
                log.progress = cursor.getInt(cursor.getColumnIndex(dbHelper.monitorFinishTimeColumn));
                log.totalSeconds = cursor.getInt(cursor.getColumnIndex(dbHelper.monitorEndTimeColumn));
                log.recordTime = cursor.getLong(cursor.getColumnIndex(dbHelper.monitorRecordTimeColumn));
                log.postStatus = cursor.getInt(cursor.getColumnIndex(dbHelper.monitorPostStatusColumn));
                log.appId = cursor.getString(cursor.getColumnIndex(dbHelper.monitorAppIdColumn));
                log.pfPkg = cursor.getString(cursor.getColumnIndex(dbHelper.monitorPfPkgColumn));
                log.pfOpenFlag = cursor.getInt(cursor.getColumnIndex(dbHelper.monitorPfOpenFlagColumn)) == 1;
                tasks.add(log);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sends each record with taskType >= 1 through saveOrUpdate, which costs one exists query plus
     * one write per record. For example, a list with types [0, 1, 2] saves two rows.
     */
    public void saveAll(ArrayList<DoTaskRecord> tasks) {
        if (tasks == null) return;

        DoTaskRecord task;
        for (int i = 0; i < tasks.size(); i++) {
            task = tasks.get(i);
            if (task.taskType >= 1)
                this.saveOrUpdate(task);
        }
    }

    /**
     * Closes the helper's database; MonitorAppMgr.release drops its reference to this dao right
     * afterwards.
     */
    public void close() {
        dbHelper.close();
    }
}
