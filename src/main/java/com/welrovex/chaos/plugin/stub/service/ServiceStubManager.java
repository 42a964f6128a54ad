package com.welrovex.chaos.plugin.stub.service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;

import com.welrovex.chaos.app.proxy.AppManager;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugclient.AppThreadProxy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The plugin services of this stub process: created inside the stub services (ServiceStub),
 * started, bound and stopped there, and reported to the engine.
 */
public class ServiceStubManager {
    private static final ServiceStubManager instance = new ServiceStubManager();
    private final Map<ComponentName, ServiceRecord> records = new HashMap<>();
    private Service stub;

    public static ServiceStubManager getInstance() {
        return instance;
    }

    public void attachStub(Service stub) {
        this.stub = stub;
    }

    public synchronized ServiceRecord getRecord(ComponentName component, boolean create) {
        ServiceRecord record = records.get(component);
        if (record == null && create) {
            record = new ServiceRecord();
            records.put(component, record);
        }
        return record;
    }

    /**
     * When a client first connected to the service; 0 when none did.
     */
    public synchronized long getStartTime(ComponentName component) {
        ServiceRecord record = records.get(component);
        return record != null ? record.startTime : 0L;
    }

    /**
     * Loads the plugin's service class, attaches it to the app and runs its onCreate.
     */
    public Service createService(ServiceInfo info, ComponentName component, ServiceRecord record, int reason) throws Exception {
        Application app = AppManager.getInstance().getApplication(info.packageName);
        Context base = app != null ? app : stub;
        ClassLoader loader = app != null ? app.getClassLoader() : getClass().getClassLoader();
        Service service = (Service) loader.loadClass(info.name).newInstance();
        for (Method method : Service.class.getDeclaredMethods()) {
            if ("attach".equals(method.getName()) && method.getParameterTypes().length == 6) {
                method.setAccessible(true);
                method.invoke(service, base, CRuntime.activityThread, info.name, new Binder(), app != null ? app : stub.getApplication(), null);
                break;
            }
        }
        service.onCreate();
        return service;
    }

    /**
     * A client connection to the service, as the engine reports it.
     */
    public synchronized void registerService(ComponentName component, AppThreadProxy caller, IBinder connection) {
        ServiceRecord record = getRecord(component, true);
        record.connections.add(connection);
        if (record.startTime == 0L) {
            record.startTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * A client connection went away; services neither started nor connected any more are
     * destroyed.
     */
    public synchronized void attachAppThread(AppThreadProxy caller, IBinder connection) {
        Iterator<Map.Entry<ComponentName, ServiceRecord>> it = records.entrySet().iterator();
        while (it.hasNext()) {
            ServiceRecord record = it.next().getValue();
            if (record.connections.remove(connection) && record.connections.isEmpty() && !record.isStarted()) {
                destroy(record);
                it.remove();
            }
        }
    }

    public synchronized void unbind(String type, ComponentName component, IBinder connection) {
        ServiceRecord record = records.get(component);
        if (record == null) {
            return;
        }
        record.bindings.remove(type);
        if (connection != null) {
            record.connections.remove(connection);
        }
        if (record.bindings.isEmpty() && record.connections.isEmpty() && !record.isStarted()) {
            destroy(record);
            records.remove(component);
        }
    }

    /**
     * Stops the service for another process; false when it is not running here.
     */
    public synchronized boolean checkService(ComponentName component, int callingPid) {
        ServiceRecord record = records.remove(component);
        if (record == null || !record.isCreated()) {
            return false;
        }
        destroy(record);
        return true;
    }

    public synchronized List getServices() {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (Map.Entry<ComponentName, ServiceRecord> entry : records.entrySet()) {
            ServiceRecord record = entry.getValue();
            if (!record.isCreated()) {
                continue;
            }
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = entry.getKey();
            info.pid = Process.myPid();
            info.uid = Process.myUid();
            info.process = CRuntime.plugProcess;
            info.started = record.isStarted();
            info.activeSince = record.createTime;
            info.clientCount = record.connections.size();
            services.add(info);
        }
        return services;
    }

    private void destroy(ServiceRecord record) {
        if (record.isCreated()) {
            try {
                record.getService().onDestroy();
            } catch (Throwable e) {
            }
        }
    }
}
