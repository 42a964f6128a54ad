package com.welrovex.chaos.host.ams;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloned app's activities that share one system task of the host.
 */
public class TaskRecord {
    public final int taskId;
    public final String affinity;
    public final int launchMode;
    public final Intent rootIntent;
    public final int parentTaskId;
    public final List<ActivityRecord> activities = new ArrayList<>();

    public TaskRecord(int taskId, String affinity, int launchMode, Intent rootIntent, int parentTaskId) {
        this.taskId = taskId;
        this.affinity = affinity;
        this.launchMode = launchMode;
        this.rootIntent = rootIntent;
        this.parentTaskId = parentTaskId;
    }

    /**
     * Base and top of the live activities (not finished, process not dead); null when none is
     * live.
     */
    public TaskSummary getSummary() {
        synchronized (activities) {
            TaskSummary summary = null;
            for (ActivityRecord record : activities) {
                if (record.finished || record.process.dead) {
                    continue;
                }
                if (summary == null) {
                    summary = new TaskSummary();
                    summary.baseActivity = record.component;
                    summary.baseIntent = rootIntent;
                }
                summary.topActivity = record.component;
                summary.numActivities++;
            }
            return summary;
        }
    }

    public void logEvent(String event) {
        Log.d("CTask", event + " task " + taskId + " " + affinity + " " + activities);
    }

    public static class TaskSummary {
        public ComponentName baseActivity;
        public ComponentName topActivity;
        public int numActivities;
        public Intent baseIntent;
    }
}
