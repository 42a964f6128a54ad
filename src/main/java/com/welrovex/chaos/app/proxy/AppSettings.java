package com.welrovex.chaos.app.proxy;

/**
 * Switches for how the cloned app's process is fitted to the virtual space. Both are on: the
 * secure-settings provider is fetched again through the hooks, and FileProvider roots follow the
 * redirected paths.
 */
public class AppSettings {
    private static final AppSettings sInstance = new AppSettings();

    public static AppSettings getInstance() {
        return sInstance;
    }

    public boolean clearSettingsProvider() {
        return true;
    }

    public boolean redirectFileProvider() {
        return true;
    }
}
