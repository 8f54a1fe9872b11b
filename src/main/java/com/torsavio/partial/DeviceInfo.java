/*
 * Holds one camera channel's record and round-trips it through JSON for the shared item list.
 * ToJSONObject writes every field but Snapshot, and LoadFromJSONObject reads the same keys back,
 * falling back to defaults for missing ones. Assign reuses that round trip and then copies the
 * snapshot by hand. Two records match when UID and channel index agree, and a record with no UID
 * counts as empty.
 */
package com.torsavio.partial;

import android.graphics.Bitmap;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.Tools;

import org.json.JSONObject;

/**
 * One camera channel in the device list. The snapshot stays in memory and is not written to JSON.
 */
public class DeviceInfo extends AbstractObject.IDataItem {
    /**
     * Written under "DataItemType" by ToJSONObject; LoadFromJSONObject never reads it back.
     */
    protected String _DataItemType = "DeviceInfo";

    public long DBID = 0;
    public String UID = "";
    public String NickName = "";
    public String DeviceID = "";
    public String AccessCode = "";
    public String Password = "";
    public String ExtraInfo = "";
    public int EventNotification = 0;
    public int ChannelIndex = 0;
    public Bitmap Snapshot = null;

    public boolean ShowTipsForFormatSDCard = false;
    public int TpnsInterval = 0;
    public int VideoQuality = 0;

    /**
     * Leaves ShowTipsForFormatSDCard, TpnsInterval and VideoQuality at their defaults, since they
     * are not among the parameters.
     */
    public DeviceInfo(long dbID, String uid, String nickName, String deviceID, String accessCode, String password,
                      String extraInfo, int eventNotification, int channelIndex, Bitmap snapshot) {
        DBID = dbID;
        UID = uid;
        NickName = nickName;
        DeviceID = deviceID;
        AccessCode = accessCode;
        Password = password;
        ExtraInfo = extraInfo;
        EventNotification = eventNotification;
        ChannelIndex = channelIndex;
        Snapshot = snapshot;
    }

    /**
     * A null sJObj leaves every field at its declared default.
     */
    public DeviceInfo(JSONObject sJObj) {
        LoadFromJSONObject(sJObj);
    }

    @Override
    public boolean LoadFromJSONObject(JSONObject sJObj) {
        // On null, returns false and leaves the fields unchanged.
        if (sJObj != null) {
            try {
                // Each missing key takes the given default; for example, a JSON with no "UID" sets
                // UID to "", and IsEmpty then returns true.
                DBID = sJObj.optLong("DBID", 0);
                UID = sJObj.optString("UID", "");
                NickName = sJObj.optString("NickName", "");
                DeviceID = sJObj.optString("DeviceID", "");
                AccessCode = sJObj.optString("AccessCode", "");
                Password = sJObj.optString("Password", "");
                ExtraInfo = sJObj.optString("ExtraInfo", "");
                EventNotification = sJObj.optInt("EventNotification", 0);
                ChannelIndex = sJObj.optInt("ChannelIndex", 0);
                ShowTipsForFormatSDCard = sJObj.optBoolean("ShowTipsForFormatSDCard", false);
                TpnsInterval = sJObj.optInt("TpnsInterval", 0);
                VideoQuality = sJObj.optInt("VideoQuality", 0);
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
            sJObj.put("DataItemType", _DataItemType);
            sJObj.put("DBID", DBID);
            sJObj.put("UID", UID);
            sJObj.put("NickName", NickName);
            sJObj.put("DeviceID", DeviceID);
            sJObj.put("AccessCode", AccessCode);
            sJObj.put("Password", Password);
            sJObj.put("ExtraInfo", ExtraInfo);
            sJObj.put("EventNotification", EventNotification);
            sJObj.put("ChannelIndex", ChannelIndex);
            sJObj.put("ShowTipsForFormatSDCard", ShowTipsForFormatSDCard);
            sJObj.put("TpnsInterval", TpnsInterval);
            sJObj.put("VideoQuality", VideoQuality);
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
            // Any other IDataItem fails the cast and returns false.
            DeviceInfo nDI = (DeviceInfo) nII;
            // The JSON copy carries all fields, DBID included, but not Snapshot, so Snapshot is
            // copied next and both records then share the same Bitmap object.
            LoadFromJSONObject(nDI.ToJSONObject());
            Snapshot = nDI.Snapshot;
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    @Override
    public boolean IsEmpty() {
        // UID can still be null through the public field or the first constructor, so null counts
        // as empty too.
        return UID == null || UID.length() == 0;
    }

    @Override
    public boolean Equals(AbstractObject.IDataItem oldII) {
        // Only UID and ChannelIndex decide equality, so an edited NickName or Password still
        // matches the stored record.
        return (oldII instanceof DeviceInfo) && UID.equals(((DeviceInfo) oldII).UID)
                && ChannelIndex == ((DeviceInfo) oldII).ChannelIndex;
    }
}
