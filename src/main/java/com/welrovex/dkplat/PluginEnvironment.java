package com.welrovex.dkplat;

import android.content.Context;

import com.welrovex.chaos.cache.util.DeviceIdUtils;

public class PluginEnvironment {

    public static String getDeviceId(Context context) {
        return DeviceIdUtils.getHostDeviceId(context);
    }

    // the app's auth code: the member cache keeps it as the device id
    public static String getPluginKey(Context context) {
        return getDeviceId(context);
    }
}
