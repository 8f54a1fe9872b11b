package com.torsavio.partial;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsavio.cloud.Tools;

/**
 * The old device database, which DatabaseManager.LoadData imports from.
 */
public class DatabaseManagerV1 extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "device.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseManagerV1(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_nickname TEXT, dev_uid TEXT, "
                + "dev_name TEXT, dev_pwd TEXT, view_acc TEXT, view_pwd TEXT, event_notification INTEGER, "
                + "camera_channel INTEGER, snapshot BLOB, ask_format_sdcard INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema, so there is nothing to upgrade.
    }

    /**
     * Deletes every row of the camera with this UID.
     */
    public void removeDeviceByUID(String uid) {
        try {
            getWritableDatabase().delete("device", "dev_uid = ?", new String[]{uid});
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }
}
