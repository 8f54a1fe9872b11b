/*
 * Keeps the shared device list _DataList and a static SystemInfo. They are filled either from an
 * old SQLite database or from a JSON file, and saved back to JSON. Each static list method works
 * inside a lock on _DataList, so loads, saves, lookups and removals cannot run at the same time.
 * The JSON file is one array: the SystemInfo object first, then one object per device. On load, an
 * item whose DataItemType is "SystemInfo" goes to _SystemInfo and every other item becomes a
 * DeviceInfo. Errors are logged and turned into a false or null return.
 */
package com.torsavio.partial;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.DataManager;
import com.torsavio.cloud.Tools;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseManager extends DataManager {
    public static SystemInfo _SystemInfo = new SystemInfo();

    /**
     * The private constructor keeps the class from being instantiated; all of its list methods are
     * static.
     */
    private DatabaseManager() {
    }

    /**
     * 從資料庫讀取配置
     */
    public static boolean LoadData(DatabaseManagerV1 myDB, boolean bRemove) {
        try {
            synchronized (_DataList) {
                // A null database returns false before the list is cleared, so the current list is
                // kept.
                if (myDB == null)
                    return false;

                long iID = 0;
                String strUID = "";
                String strNickName = "";
                String strPassword = "";
                String strAccessCode = "";
                int iSubCam = 0;
                int iEvent = 0;
                Bitmap bSnapshot = null;
                boolean bAskFormatSDCard = false;

                try {
                    // The list is cleared before the query, so if the query fails the list stays
                    // empty and false is returned.
                    _DataList.clear();
                    Tools.Log.Print(2, "Try to LoadData From OLD Database");
                    SQLiteDatabase dbR = myDB.getReadableDatabase();
                    // The column order fixes the indexes read below: 0 _id, 1 nickname, 2 uid, 5
                    // view_acc, 6 view_pwd, 7 event, 8 channel, 9 snapshot, 10 the format flag.
                    // Columns 3 and 4 are fetched but not read. At most 16 rows are read, in _id
                    // order.
                    Cursor c = dbR.query("device",
                            new String[]{"_id", "dev_nickname", "dev_uid", "dev_name", "dev_pwd", "view_acc",
                                    "view_pwd", "event_notification", "camera_channel", "snapshot", "ask_format_sdcard"},
                            null,
                            null,
                            null,
                            null,
                            "_id LIMIT 16");//SQLite not support "TOP"
                    while (c.moveToNext()) {
                        // A row that throws is logged and skipped, and the loop goes on with the
                        // next row.
                        try {
                            iID = c.getLong(0);
                            strNickName = c.getString(1);
                            strUID = c.getString(2);
                            strAccessCode = c.getString(5);
                            strPassword = c.getString(6);
                            iEvent = c.getInt(7);
                            iSubCam = c.getInt(8);
                            byte[] blob = c.getBlob(9);
                            // The flag is true only when the column holds exactly 1; any other
                            // number gives false.
                            bAskFormatSDCard = (c.getInt(10) == 1);

                            // bSnapshot is reset for each row, so a row without an image does not
                            // reuse the previous row's bitmap.
                            if (blob != null && blob.length > 0) {
                                bSnapshot = Tools.DecodeImage(blob);
                            } else {
                                bSnapshot = null;
                            }

                            DeviceInfo nD = new DeviceInfo(
                                    iID,
                                    strUID,
                                    strNickName,
                                    strUID,
                                    strAccessCode,
                                    strPassword,
                                    "",
                                    iEvent,
                                    iSubCam,
                                    bSnapshot);
                            nD.ShowTipsForFormatSDCard = bAskFormatSDCard;
                            // Every migrated device gets these fixed values, whatever the old
                            // database held.
                            nD.TpnsInterval = 180;
                            nD.VideoQuality = 1;
                            Add(nD);
                            // With bRemove, each old record is removed by its UID right after the
                            // device is added, while the cursor is still iterating.
                            if (bRemove)
                                myDB.removeDeviceByUID(strUID);
                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        }
                    }
                    c.close();
                    dbR.close();
                    return true;
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object() {
                    }.getClass());
                }
                return false;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    public static boolean LoadData(String strPath) {
        try {
            synchronized (_DataList) {
                try {
                    // Clearing first means a missing or unreadable file leaves an empty device
                    // list, while _SystemInfo keeps its previous values.
                    _DataList.clear();
                    JSONArray arrObjs = null;
                    byte[] buffer = Tools.File2Bytes(strPath);
                    if (buffer != null && buffer.length > 0) {
                        try {
                            // The text is decoded with the platform default charset, the same one
                            // SaveData encodes with.
                            arrObjs = new JSONArray(new String(buffer, Charset.defaultCharset()));
                        } catch (Exception e) {
                            // Only a parse failure of the main file falls back to the backup; a
                            // missing or empty main file does not. If the backup also fails to
                            // parse, that exception goes to the outer catch and false is returned.
                            Tools.Log.Print(3, "Load DeviceInfo from Backup : " + strPath);
                            buffer = Tools.File2Bytes(strPath + ".backup");
                            if (buffer != null && buffer.length > 0) {
                                arrObjs = new JSONArray(new String(buffer, Charset.defaultCharset()));
                            }
                        }
                    }


                    if (arrObjs != null) {
                        Tools.Log.Print(2, "Try to Load DeviceInfo from : " + strPath);
                        for (int i = 0; i < arrObjs.length(); i++) {
                            try {
                                JSONObject sJObj = arrObjs.getJSONObject(i);
                                // An item without DataItemType gets "" and is treated as a device.
                                String strDataItemType = sJObj.optString("DataItemType", "");
                                if (strDataItemType.equals("SystemInfo")) {
                                    _SystemInfo.LoadFromJSONObject(sJObj);
                                } else {
                                    DeviceInfo nDI = new DeviceInfo(sJObj);
                                    // A device with an empty UID is dropped. Unlike the database
                                    // path, which calls Add, this path puts devices straight into
                                    // _DataList.
                                    if (nDI.UID.length() > 0) {
                                        _DataList.add(nDI);
                                    }
                                }
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {
                                }.getClass());
                            }
                        }

                        // Success needs only a non-empty array. An array holding just the
                        // SystemInfo item, or one whose items all failed, still returns true with
                        // an empty device list.
                        if (arrObjs.length() > 0) {
                            Tools.Log.Print(2, "LoadData DeviceInfo to : " + strPath + " Success!");
                            return true;
                        }
                    }
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object() {
                    }.getClass());
                }
                Tools.Log.Print(4, "LoadData DeviceInfo to : " + strPath + " fail!");
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    public static boolean SaveData(String strPath) {
        try {
            synchronized (_DataList) {
                try {
                    JSONArray arrObjs = new JSONArray();
                    // SystemInfo is written first, at index 0. Loading does not depend on that
                    // position, because it checks DataItemType instead.
                    arrObjs.put(_SystemInfo.ToJSONObject());
                    for (int i = 0; i < _DataList.size(); i++) {
                        arrObjs.put(_DataList.get(i).ToJSONObject());
                    }
                    byte[] buffer = arrObjs.toString().getBytes(Charset.defaultCharset());
                    Tools.Bytes2File(strPath, buffer);
                    // Both files get the same bytes. The backup is written after the main file, so
                    // if the first write throws, the backup is not touched.
                    Tools.Bytes2File(strPath + ".backup", buffer);
                    Tools.Log.Print(0, "Save DeviceInfo to : " + strPath);
                    return true;
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object() {
                    }.getClass());
                }
                Tools.Log.Print(4, "Save DeviceInfo to : " + strPath + " fail");
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    public static boolean SaveDataAsync(final String strPath) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SaveData(strPath);
                }
            }).start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        // True is returned at once, whatever SaveData later does. The save still takes the lock,
        // so it waits for any load or lookup that is running.
        return true;
    }

    public static DeviceInfo Get(String strUUID, int iChannel) {
        try {
            synchronized (_DataList) {
                DeviceInfo rD = null;
                try {
                    // The first pass looks for an exact UID and channel match; the second takes
                    // the first entry with that UID on any channel. Example: the list holds UID A
                    // on channels 0 and 1. Get(A, 1) returns the channel 1 entry, and Get(A, 2)
                    // returns the channel 0 entry.
                    for (int i = 0; i < _DataList.size(); i++) {
                        // Each entry is cast to DeviceInfo. An entry of another type throws, the
                        // exception is logged, and null is returned.
                        rD = (DeviceInfo) _DataList.get(i);
                        if (rD != null && rD.UID.equals(strUUID) && rD.ChannelIndex == iChannel) {
                            return rD;
                        }
                    }

                    for (int i = 0; i < _DataList.size(); i++) {
                        rD = (DeviceInfo) _DataList.get(i);
                        if (rD != null && rD.UID.equals(strUUID)) {
                            return rD;
                        }
                    }

                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object() {
                    }.getClass());
                }
                return null;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return null;
    }

    public static DeviceInfo Remove(String strUUID, int iChannelIndex) {
        try {
            synchronized (_DataList) {
                try {
                    for (int i = 0; i < _DataList.size(); i++) {
                        DeviceInfo rD = (DeviceInfo) _DataList.get(i);
                        // A negative iChannelIndex matches any channel. Either way, only the first
                        // matching entry is removed, and it is returned; null means nothing
                        // matched.
                        if (rD != null && rD.UID.equals(strUUID) && (iChannelIndex < 0 || rD.ChannelIndex == iChannelIndex)) {
                            _DataList.remove(i);
                            return rD;
                        }
                    }
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object() {
                    }.getClass());
                }
                return null;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return null;
    }


    public static class SystemInfo extends AbstractObject.IDataItem {
        /**
         * This value is written into the JSON so that LoadData(String) can tell this item apart
         * from the devices.
         */
        protected String _DataItemType = "SystemInfo";

        public String _Account = "";
        public String _Password = "";
        public String _UDID = "";
        public String _Token = "";
        public String _PrevSelectedDevice = "";

        public String _ServerURL = "www.video-service.example";
        public String _RemoteDebuggerURL = "debugger.video-service.example";
        public boolean _IsDebuggerMode = false;
        public boolean _IsAutoLogin = true;
        public int _RemoteDebuggerPort = 1883;

        public JSONObject _ExtObject = null;

        @Override
        public boolean LoadFromJSONObject(JSONObject sJObj) {
            if (sJObj != null) {
                try {
                    // Missing keys fall back to defaults. RemoteDebuggerURL falls back to ""
                    // rather than the field's initial value, so IsEmpty becomes true after loading
                    // a file without that key.
                    _ServerURL = sJObj.optString("ServerURL", "www.video-service.example");
                    _Account = sJObj.optString("Account", "");
                    _Password = sJObj.optString("Password", "");
                    _Token = sJObj.optString("Token", "");
                    _UDID = sJObj.optString("UDID", "");
                    _PrevSelectedDevice = sJObj.optString("PrevSelectedDevice", "");
                    _IsAutoLogin = sJObj.optBoolean("IsAutoLogin", true);
                    _IsDebuggerMode = sJObj.optBoolean("IsDebuggerMode", false);
                    _RemoteDebuggerURL = sJObj.optString("RemoteDebuggerURL", "");
                    _RemoteDebuggerPort = sJObj.optInt("RemoteDebuggerPort", 1883);
                    // After a load, ExtObject is never null: a missing key, or a value that is not
                    // an object, gives a new empty object.
                    _ExtObject = sJObj.optJSONObject("ExtObject");
                    if (_ExtObject == null) {
                        _ExtObject = new JSONObject();
                    }
                    return true;
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object() {
                    }.getClass());
                }
            }
            return false;
        }

        @Override
        public JSONObject ToJSONObject() {
            try {
                JSONObject sJObj = new JSONObject();
                sJObj.put("ServerURL", _ServerURL);
                sJObj.put("Account", _Account);
                sJObj.put("Password", _Password);
                sJObj.put("Token", _Token);
                sJObj.put("UDID", _UDID);
                sJObj.put("DataItemType", _DataItemType);
                sJObj.put("PrevSelectedDevice", _PrevSelectedDevice);
                sJObj.put("IsAutoLogin", _IsAutoLogin);
                sJObj.put("IsDebuggerMode", _IsDebuggerMode);
                sJObj.put("RemoteDebuggerURL", _RemoteDebuggerURL);
                sJObj.put("RemoteDebuggerPort", _RemoteDebuggerPort);
                // Before any load _ExtObject is null, and org.json's put with a null value leaves
                // the key out.
                sJObj.put("ExtObject", _ExtObject);
                return sJObj;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }

        @Override
        public boolean Assign(AbstractObject.IDataItem nII) {
            try {
                // Only the three debugger fields are copied; account, token, server URL and
                // ExtObject keep their values. An item that is not a SystemInfo fails the cast, is
                // logged, and false is returned.
                SystemInfo nSI = (SystemInfo) nII;
                _IsDebuggerMode = nSI._IsDebuggerMode;
                _RemoteDebuggerURL = nSI._RemoteDebuggerURL;
                _RemoteDebuggerPort = nSI._RemoteDebuggerPort;
                return true;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return false;
        }

        @Override
        public boolean IsEmpty() {
            try {
                // Emptiness depends on _RemoteDebuggerURL alone. A null value throws, is logged,
                // and gives false.
                if (_RemoteDebuggerURL.length() == 0) {
                    return true;
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return false;
        }

        @Override
        public boolean Equals(AbstractObject.IDataItem oldII) {
            // True is returned for any argument, without comparing fields.
            return true;
        }
    }
}
