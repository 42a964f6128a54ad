/*
 * Application class that keeps a static reference to itself and, at attach time, initializes
 * CRuntime and installs MultiDex. It also stores a host address and a JSON app list through plain
 * setters and getters. initPlatformSafely runs AppInitializer.init and logs any exception instead
 * of throwing it.
 */
package com.welrovex.chaosapp.application;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.dkplat.AppInitializer;

import org.json.JSONArray;

public class BLYApplication extends Application {

    public static boolean enabled = true;

    private static BLYApplication instance;
    private JSONArray appList;
    // 用于保存主机地址
    private String hostAddress;

    /**
     * Returns null until attachBaseContext has run, and returns this application from then on.
     */
    public static BLYApplication getInstance() {
        return instance;
    }

    private void initPlatform() {
        AppInitializer.init();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set in attachBaseContext, before onCreate, so getInstance already works during the rest
        // of attach.
        instance = this;
        CRuntime.init(this);
        MultiDex.install(this);
    }

    //返回宿主地址
    public String getHostAddress() {
        return this.hostAddress;
    }

    //返回我们应用的app列表
    public JSONArray getAppList() {
        return this.appList;
    }

    /**
     * Exceptions from AppInitializer.init are printed and swallowed, so callers cannot tell
     * whether initialization succeeded.
     */
    public void initPlatformSafely() {
        try {
            initPlatform();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public void setAppList(JSONArray appList) {
        this.appList = appList;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
