package com.torsavio.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Logging, file and image helpers shared by the SDK and the app.
 */
public class Tools {
    private static final String TAG = "TorsavioSDK";

    public static class Log {
        /**
         * Levels 0 to 4 map to android.util.Log VERBOSE to ERROR: 0 trace, 2 info, 3 warning, 4 error.
         */
        public static void Print(int level, String msg) {
            android.util.Log.println(android.util.Log.VERBOSE + level, TAG, msg);
        }
    }

    /**
     * Logs ex with the method it was caught in; where is the class of an anonymous
     * `new Object(){}` created inside that method.
     */
    public static void ExceptionMsgPrintOut(Exception ex, Class<?> where) {
        String name = "";
        if (where != null && where.getEnclosingClass() != null) {
            Method method = where.getEnclosingMethod();
            name = where.getEnclosingClass().getSimpleName() + "." + (method != null ? method.getName() : "<init>");
        }
        android.util.Log.e(TAG, name + " : " + ex, ex);
    }

    public static Bitmap DecodeImage(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Returns the whole file, or null when it can't be read.
     */
    public static byte[] File2Bytes(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Replaces the file with data; throws when it can't be written.
     */
    public static void Bytes2File(String path, byte[] data) throws IOException {
        try (FileOutputStream output = new FileOutputStream(path)) {
            output.write(data);
        }
    }

    /**
     * The first IPv4 address of an interface other than loopback, or "" when there is none.
     */
    public static String GetLocalIPv4Address() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return "";
    }
}
