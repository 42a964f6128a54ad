package com.welrovex.chaos.cache.util;

import android.util.Log;

import com.welrovex.chaos.os.CRuntime;

public class DebugFlags {

    public static boolean isEnabled() {
        return CRuntime.debugEnabled;
    }

    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            sb.append(p);
        }
        return sb.toString();
    }

    public static String format(String msg, Object arg) {
        return msg + ": " + arg;
    }

    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }
}
