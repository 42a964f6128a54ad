package com.welrovex.chaos.plugin.stub.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One plugin service running inside a stub service: its instance, start state, bindings (by the
 * stub intent's type) and the client connections registered for it.
 */
public class ServiceRecord {
    private Service service;
    private boolean started;
    private int startId;
    long startTime;
    long createTime;
    final Map<String, IBinder> bindings = new HashMap<>();
    final Set<IBinder> connections = new HashSet<>();

    public boolean isCreated() {
        return service != null;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
        this.createTime = System.currentTimeMillis();
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void increaseStartId() {
        startId++;
    }

    public int getStartId() {
        return startId;
    }

    /**
     * The plugin service's binder for one binding; onBind runs once per binding.
     */
    public IBinder bind(String type, Intent intent) {
        synchronized (bindings) {
            if (bindings.containsKey(type)) {
                return bindings.get(type);
            }
            IBinder binder = service.onBind(intent);
            bindings.put(type, binder);
            return binder;
        }
    }
}
