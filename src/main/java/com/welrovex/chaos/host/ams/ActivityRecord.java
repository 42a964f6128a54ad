package com.welrovex.chaos.host.ams;

import android.content.ComponentName;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One activity of a cloned app, living in a stub activity of the host.
 */
public class ActivityRecord {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public final int activityId = nextId.getAndIncrement();
    public final TaskRecord task;
    public final ProcessRecord process;
    public final ComponentName component;
    public final IBinder token;
    public final String affinity;
    public final int flags;
    public final int launchMode;
    public final int theme;
    public boolean finished;

    public ActivityRecord(TaskRecord task, ProcessRecord process, ComponentName component, IBinder token, String affinity, int flags, int launchMode, int theme) {
        this.task = task;
        this.process = process;
        this.component = component;
        this.token = token;
        this.affinity = affinity;
        this.flags = flags;
        this.launchMode = launchMode;
        this.theme = theme;
    }

    @Override
    public String toString() {
        return "ActivityRecord{" + activityId + " " + component.flattenToShortString() + (finished ? " finished" : "") + "}";
    }
}
