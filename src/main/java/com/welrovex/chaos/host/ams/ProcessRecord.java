package com.welrovex.chaos.host.ams;

import android.content.IntentFilter;
import android.os.IBinder;

import com.welrovex.chaos.plugclient.AppThreadProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One virtual process of a cloned app, running in the stub process slot ":p<slot>".
 */
public class ProcessRecord {
    public final int userId;
    public final int slot;
    public int pid;
    public String processName;
    public String packageName;
    public Set<String> packages = new HashSet<>();
    public AppThreadProxy client;
    public boolean attached;
    public boolean dead;
    // bound service connections this process holds
    public Set<IBinder> binders = new HashSet<>();
    // dynamic receivers registered by the process, by receiver binder
    public final Map<IBinder, ArrayList<IntentFilter>> receiverFilters = new HashMap<>();

    public ProcessRecord(int userId, int slot) {
        this.userId = userId;
        this.slot = slot;
    }

    @Override
    public String toString() {
        return "ProcessRecord{p" + slot + " pid=" + pid + " " + packageName + "/" + processName + (dead ? " dead" : "") + "}";
    }
}
