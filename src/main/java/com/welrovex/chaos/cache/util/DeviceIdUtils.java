package com.welrovex.chaos.cache.util;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

public class DeviceIdUtils {

    public static String getHostDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** MD5 hex of the host's ANDROID_ID. */
    public static String getDeviceIdHash(Context context) {
        String id = getHostDeviceId(context);
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(String.valueOf(id).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(String.valueOf(id).hashCode());
        }
    }
}
