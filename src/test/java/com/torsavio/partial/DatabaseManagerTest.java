/*
 * Tests the static device list and SystemInfo of DatabaseManager: saving to a JSON file and
 * loading it back, loading from the backup when the main file is damaged, lookup and removal by
 * UID and channel, SystemInfo defaults from empty JSON, and migration of rows from the SQLite
 * database of DatabaseManagerV1. The list and SystemInfo are static and shared by all tests, so
 * startEmpty resets both before each one.
 */
package com.torsavio.partial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startEmpty() throws Exception {
        // Loading a file that isn't there empties the list.
        assertFalse(DatabaseManager.LoadData(new File(folder.getRoot(), "none.json").getPath()));
        // A fresh SystemInfo so that values set by one test do not reach the next.
        DatabaseManager._SystemInfo = new DatabaseManager.SystemInfo();
    }

    private static DeviceInfo Camera(String uid, int channel) {
        // The channel is put into the nickname and password, so a loaded device can be matched to
        // the one saved.
        DeviceInfo device = new DeviceInfo(0, uid, "Door " + channel, uid, "admin", "pw" + channel, "", 1, channel, null);
        device.ShowTipsForFormatSDCard = true;
        device.VideoQuality = 2;
        DatabaseManager.Add(device);
        return device;
    }

    @Test
    public void deviceListIsSavedAndLoadedBack() throws Exception {
        Camera("CAM-A", 0);
        Camera("CAM-B", 3);
        DatabaseManager._SystemInfo._Account = "owner@example.com";
        DatabaseManager._SystemInfo._IsAutoLogin = false;
        String path = new File(folder.getRoot(), "devices.json").getPath();
        assertTrue(DatabaseManager.SaveData(path));
        // SaveDataAsync writes on another thread. Its copy is checked through its .backup file,
        // which is polled for up to about 5 s until it is as long as the synchronous file, then
        // compared byte for byte.
        assertTrue(DatabaseManager.SaveDataAsync(path + ".async"));
        File saved = new File(path);
        File async = new File(path + ".async.backup");
        for (int i = 0; i < 500 && async.length() < saved.length(); i++) {
            Thread.sleep(10);
        }
        assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(async.toPath()));
        // Replaced so that the values asserted after loading can only have come from the file.
        DatabaseManager._SystemInfo = new DatabaseManager.SystemInfo();

        assertTrue(DatabaseManager.LoadData(path));
        assertEquals("owner@example.com", DatabaseManager._SystemInfo._Account);
        assertFalse(DatabaseManager._SystemInfo._IsAutoLogin);
        DeviceInfo device = DatabaseManager.Get("CAM-B", 3);
        assertEquals("Door 3", device.NickName);
        assertEquals("pw3", device.Password);
        assertEquals("admin", device.AccessCode);
        assertTrue(device.ShowTipsForFormatSDCard);
        assertEquals(2, device.VideoQuality);
        // Remove returns the removed device itself, and afterwards Get finds nothing for that UID
        // and channel.
        assertSame(device, DatabaseManager.Remove("CAM-B", 3));
        assertNull(DatabaseManager.Get("CAM-B", 3));
        assertEquals("CAM-A", DatabaseManager.Get("CAM-A", 0).UID);
    }

    @Test
    public void damagedFileLoadsFromTheBackup() throws Exception {
        Camera("CAM-A", 1);
        String path = new File(folder.getRoot(), "devices.json").getPath();
        DatabaseManager.SaveData(path);
        // Overwrites the main file with truncated JSON; LoadData must still succeed, and the
        // device must come from the backup written by SaveData.
        Files.write(new File(path).toPath(), "[{\"UID\":".getBytes());

        assertTrue(DatabaseManager.LoadData(path));
        assertEquals("Door 1", DatabaseManager.Get("CAM-A", 1).NickName);
    }

    @Test
    public void getPrefersTheChannelAndRemoveWithoutOneTakesTheFirst() {
        DeviceInfo first = Camera("CAM-A", 0);
        DeviceInfo second = Camera("CAM-A", 1);
        assertSame(second, DatabaseManager.Get("CAM-A", 1));
        // No CAM-A device has channel 9, so Get falls back to the first device with that UID.
        assertSame(first, DatabaseManager.Get("CAM-A", 9));
        // Channel -1 removes the first device with the UID; afterwards only the channel 1 device
        // is left, so Get for channel 0 falls back to it.
        assertSame(first, DatabaseManager.Remove("CAM-A", -1));
        assertSame(second, DatabaseManager.Get("CAM-A", 0));
    }

    @Test
    public void systemInfoFallsBackToDefaults() {
        DatabaseManager.SystemInfo info = new DatabaseManager.SystemInfo();
        // An empty JSON object still loads and yields every default asserted below.
        assertTrue(info.LoadFromJSONObject(new JSONObject()));
        assertEquals("www.video-service.example", info._ServerURL);
        assertEquals("", info._RemoteDebuggerURL);
        assertEquals(1883, info._RemoteDebuggerPort);
        assertTrue(info._IsAutoLogin);
        assertEquals(0, info._ExtObject.length());
        assertTrue(info.IsEmpty());
        // A SystemInfo loaded from empty JSON reports empty, but a freshly constructed one does
        // not.
        assertFalse(new DatabaseManager.SystemInfo().IsEmpty());
    }

    @Test
    public void oldDatabaseRowsBecomeDevices() throws Exception {
        // The old SQLite helper, opened on the Robolectric application, with two rows inserted
        // into its device table.
        DatabaseManagerV1 old = new DatabaseManagerV1(RuntimeEnvironment.getApplication());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x3 PNG stored as the snapshot of row 0; row 1 gets a null snapshot.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        for (int i = 0; i < 2; i++) {
            ContentValues row = new ContentValues();
            row.put("dev_nickname", "Garden " + i);
            row.put("dev_uid", "OLD-" + i);
            row.put("dev_name", "unused");
            row.put("view_acc", "admin");
            row.put("view_pwd", "secret" + i);
            row.put("event_notification", 1);
            row.put("camera_channel", i);
            row.put("snapshot", i == 0 ? png.toByteArray() : null);
            // Row 0 stores 0 and row 1 stores 1; the assertions expect ShowTipsForFormatSDCard
            // false and true.
            row.put("ask_format_sdcard", i);
            old.getWritableDatabase().insert("device", null, row);
        }

        // With false, the old rows are migrated and left in place: the table still has 2 rows
        // afterwards.
        assertTrue(DatabaseManager.LoadData(old, false));
        DeviceInfo device = DatabaseManager.Get("OLD-0", 0);
        assertEquals("Garden 0", device.NickName);
        assertEquals("secret0", device.Password);
        assertEquals("admin", device.AccessCode);
        assertEquals(4, device.Snapshot.getWidth());
        assertFalse(device.ShowTipsForFormatSDCard);
        // No column sets this value, so the migrated device has 180.
        assertEquals(180, device.TpnsInterval);
        device = DatabaseManager.Get("OLD-1", 1);
        assertNull(device.Snapshot);
        assertTrue(device.ShowTipsForFormatSDCard);
        assertEquals(2, DatabaseUtils.queryNumEntries(old.getReadableDatabase(), "device"));

        // With true, the rows are migrated again and then deleted from the old table.
        assertTrue(DatabaseManager.LoadData(old, true));
        assertEquals("OLD-1", DatabaseManager.Get("OLD-1", 1).UID);
        assertEquals(0, DatabaseUtils.queryNumEntries(old.getReadableDatabase(), "device"));
    }
}
