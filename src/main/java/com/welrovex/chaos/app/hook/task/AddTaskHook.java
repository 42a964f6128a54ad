package com.welrovex.chaos.app.hook.task;

import android.content.pm.ApplicationInfo;

/**
 * Says whether the cloned app is made with the temporary package-manager interface and an empty
 * provider map; no app in this build needs that.
 */
public class AddTaskHook {

    public static boolean isNeeded(ApplicationInfo info) {
        return false;
    }
}
