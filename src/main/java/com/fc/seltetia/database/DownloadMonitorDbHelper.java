/*
 * Opens the SQLite database with two tables. download_file_info stores a thread id, start and end
 * positions and a completed size for each download URL and save path. app_monitor_info stores
 * monitored app task records. Column names are public fields, so other code can build queries with
 * the same strings. onCreate writes the full current schema, and onUpgrade adds the columns that
 * older schemas lack, chosen by the old version number.
 */
package com.fc.seltetia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lingku.apploadlib.log.LogUtil;

public class DownloadMonitorDbHelper extends SQLiteOpenHelper {

    /**
     * Instance fields, so callers read them from a helper object; renaming one changes newly
     * created tables but not columns already on disk.
     */
    public String threadIdColumn = "downThreadId";
    public String completedSizeColumn = "completedSize";
    public String positionStartColumn = "positionStart";
    public String positionEndColumn = "positionEnd";
    public String downUrlColumn = "downUrl";
    public String fileSavePathColumn = "fileSavePath";


    public String monitorAppNameColumn = "monitor_appName";
    public String monitorTaskTypeColumn = "monitor_taskType";
    public String monitorTaskAwardColumn = "monitor_taskAward";
    public String monitorPackageNameColumn = "monitor_packageName";
    public String monitorFinishTimeColumn = "monitor_finishTime";
    public String monitorEndTimeColumn = "monitor_endTime";
    public String monitorRecordTimeColumn = "monitor_recordTime";
    public String monitorPostStatusColumn = "monitor_postStatus";
    public String monitorAppIdColumn = "monitor_appId";
    public String monitorPfPkgColumn = "monitor_pfPkg";
    public String monitorPfOpenFlagColumn = "monitor_pfOpenFlag";
    public String monitorScoreColumn = "monitor_score";


    public DownloadMonitorDbHelper(Context context, String name,
                                   SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database has no schema yet; IF NOT EXISTS keeps it harmless if a
        // table already exists.
        db.execSQL("CREATE TABLE IF NOT EXISTS download_file_info (_id INTEGER PRIMARY KEY," + threadIdColumn + " INTEGER," + positionStartColumn + " INTEGER," + positionEndColumn + " INTEGER," + completedSizeColumn + " INTEGER," + downUrlColumn + " VARCHAR," + fileSavePathColumn + " VARCHAR)");
        // Fresh installs get pfPkg, pfOpenFlag and score directly, matching the columns an upgrade
        // adds.
        db.execSQL("CREATE TABLE IF NOT EXISTS app_monitor_info (_id INTEGER PRIMARY KEY," + monitorAppNameColumn + " VARCHAR," + monitorTaskTypeColumn + " INTEGER," + monitorTaskAwardColumn + " VARCHAR," + monitorPackageNameColumn + " VARCHAR," + monitorFinishTimeColumn + " INTEGER," + monitorEndTimeColumn + " INTEGER," + monitorRecordTimeColumn + " INTEGER," + monitorPostStatusColumn + " INTEGER," + monitorAppIdColumn + " VARCHAR," + monitorPfPkgColumn + " VARCHAR," + monitorPfOpenFlagColumn + " INTEGER," + monitorScoreColumn + " VARCHAR )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 lacked all three trailing columns and version 2 lacked only score; for
        // example, upgrading from 1 adds three columns, from 2 adds one. Any other old version
        // changes nothing.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE app_monitor_info ADD " + monitorPfPkgColumn + " VARCHAR");

            db.execSQL("ALTER TABLE app_monitor_info ADD " + monitorPfOpenFlagColumn + " INTEGER");

            db.execSQL("ALTER TABLE app_monitor_info ADD " + monitorScoreColumn + " VARCHAR");

            LogUtil.log("tag", "dataBase onUpgrade ok 1");
        } else if (oldVersion == 2) {
            db.execSQL("ALTER TABLE app_monitor_info ADD " + monitorScoreColumn + " VARCHAR");
            LogUtil.log("tag", "dataBase onUpgrade ok 2");
        }
    }
}
