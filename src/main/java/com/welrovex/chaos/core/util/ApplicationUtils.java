package com.welrovex.chaos.core.util;

import android.app.Application;

/**
 * Step after the cloned app's Application is made; nothing more is attached in this build.
 */
public class ApplicationUtils {

    public static void attach(Application app, String packageName) {
    }
}
