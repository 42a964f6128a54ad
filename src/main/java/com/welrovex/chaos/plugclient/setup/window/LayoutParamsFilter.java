package com.welrovex.chaos.plugclient.setup.window;

import android.view.WindowManager;

import com.welrovex.chaos.hook.window.WindowManagerHook;

/**
 * The cloned app's windows are added through WindowSessionHook, which fits their layout params
 * to the host (package name, overlay type); the filter itself changes nothing further.
 */
public class LayoutParamsFilter {

    // windows opened before the system-service hooks are in place go through the hook as well
    public static void install() {
        if (WindowManagerHook.instance == null) {
            WindowManagerHook.install();
        }
    }

    public static WindowManager.LayoutParams filter(WindowManager.LayoutParams params) {
        return params;
    }
}
