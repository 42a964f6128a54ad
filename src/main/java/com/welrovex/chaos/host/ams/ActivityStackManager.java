/*
 * Keeps a model of guest activities grouped into tasks keyed by system task id, and decides for
 * each launch request which task it joins and whether the launch is handled here or turned into a
 * stub intent for the host system to start. startActivityFromClient and startActivitiesFromClient
 * lock taskRecords, find the source record by token, and run the locked paths. Those paths derive
 * a LaunchTarget and ClearType from intent flags, launch mode and document mode, then look up the
 * target task. During launches records are only marked finished; scheduleCleanUp posts to a
 * main-looper handler that later removes finished and dead records and drops empty tasks.
 * getRunningTasks and getRecentTasks filter the system's task lists against this model and put
 * guest components in place of host stub data.
 */
package com.welrovex.chaos.host.ams;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.cache.common.IntentUtils;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.StubIntents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityStackManager {
    /**
     * Keyed by system task id, as passed to addActivityRecord and matched against
     * RunningTaskInfo.id and RecentTaskInfo.id. Guarded by synchronizing on this object.
     */
    public SparseArray<TaskRecord> taskRecords = new SparseArray<>();
    /**
     * One flag for the whole manager, not per task. startActivityLocked sets it when certain named
     * activities are first launched into their own task while single-top handling applies. Only
     * the second launch of one particular named activity sets it back to false.
     */
    boolean mainLaunched = false;
    /**
     * Host system service used to bring tasks to front and to read the running and recent task
     * lists that the public getters filter.
     */
    private ActivityManager activityManager;
    /**
     * Bound to the main looper, so every cleanup pass runs on the main thread, however far from it
     * scheduleCleanUp was called.
     */
    private StackHandler handler = new StackHandler(Looper.getMainLooper());

    public ActivityStackManager() {
        // CRuntime.hostContext must already be set when this manager is built, or this lookup
        // fails.
        this.activityManager = (ActivityManager) CRuntime.hostContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static int maskFlags(int flags, int mask) {
        // Clears the mask bits and keeps every other bit, e.g. flags 0b1011 with mask 0b0010 gives
        // 0b1001.
        return flags & ~mask;
    }

    public static boolean hasFlags(int flags, int mask) {
        // True when any bit of the mask is set, not all of them: mask 0x3 with flags 0x1 gives
        // true.
        return (flags & mask) != 0;
    }

    public static void addFlags(Intent intent, int flags) {
        // ORs into the existing flags, so flags already on the intent are kept.
        intent.setFlags(intent.getFlags() | flags);
    }

    public static void removeFlags(Intent intent, int mask) {
        // Reads, masks and writes back, so only the bits named in mask are cleared from the
        // intent.
        intent.setFlags(maskFlags(intent.getFlags(), mask));
    }

    public static boolean hasFlag(Intent intent, int flag) {
        return hasFlags(intent.getFlags(), flag);
    }

    // 复制 FLAG_ACTIVITY_FORWARD_RESULT 和 FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
    public static void copyLaunchFlags(Intent intent, Intent otherIntent) {
        // Only bits that are both in the mask and set on otherIntent are added; no bit already on
        // intent is cleared.
        intent.setFlags(intent.getFlags() | (otherIntent.getFlags() & 0x2200000));
    }

    private boolean markAffinityRecords(TaskRecord taskRecord, String affinity) {
        // Marks every record in every other task that allows task reparenting and whose affinity
        // equals the given key, and reports whether any was marked. Marked records stay in their
        // lists until a cleanup pass, which the caller must schedule. A null taskRecord matches no
        // task, so all tasks are scanned.
        boolean found = false;
        for (int i = 0; i < taskRecords.size(); i++) {
            TaskRecord task = taskRecords.valueAt(i);
            if (task != taskRecord) {
                for (ActivityRecord activityRecord : task.activities) {
                    if ((activityRecord.flags & ActivityInfo.FLAG_ALLOW_TASK_REPARENTING) != 0 && TextUtils.equals(activityRecord.affinity, affinity)) {
                        activityRecord.finished = true;
                        found = true;
                    }
                }
            }
        }
        return found;
    }

    private ActivityRecord findActivityRecord(ProcessRecord processRecord, IBinder binder) {
        // processRecord is only checked for null; the match is by token identity alone, across
        // every task.
        if (!(processRecord == null || binder == null)) {
            for (int i = 0; i < taskRecords.size(); i++) {
                TaskRecord task = taskRecords.valueAt(i);
                for (int j = 0; j < task.activities.size(); j++) {
                    ActivityRecord record = task.activities.get(j);
                    // Tokens are compared by reference, so only the same binder object matches.
                    if (record.token == binder) {
                        return record;
                    }
                }
            }
        }
        return null;
    }

    // 根据 launchMode 和 taskAffinity 计算 task 的 key
    public static String getAffinityKey(ActivityInfo activityInfo) {
        // A single-instance activity gets a key of its own, so it never shares a task: activity
        // a.B in package a gives "LAUNCH_SINGLE_INSTANCE|a/a.B". The two activity names tested
        // here skip that key and fall through to the affinity rules below.
        if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE && !"com.ss.android.ugc.aweme.shortvideo.edit.newcover.NewCoverEditActivity".equals(activityInfo.name) && !"com.wuba.zhuanzhuan.activity.SlideCaptchaContainerActivity".equals(activityInfo.name)) {
            return "LAUNCH_SINGLE_INSTANCE|" + activityInfo.packageName + "/" + activityInfo.name;
        }
        // With neither affinity set, the package name is the key. Otherwise the activity's
        // taskAffinity wins over the application's.
        if (activityInfo.taskAffinity == null && activityInfo.applicationInfo.taskAffinity == null) {
            return activityInfo.packageName;
        }
        return activityInfo.taskAffinity != null ? activityInfo.taskAffinity : activityInfo.applicationInfo.taskAffinity;
    }

    private Intent findRecentTaskIntent(int taskId) {
        // Asks for every recent task, then returns the guest intent unwrapped from the stub base
        // intent of the task with this id. Null when the task is absent, has no base intent, or
        // its base intent is not a stub. addActivityRecord uses this as the root intent when none
        // was passed.
        List<ActivityManager.RecentTaskInfo> recentTaskInfos = activityManager.getRecentTasks(Integer.MAX_VALUE, 10);
        for (int i = 0; i < recentTaskInfos.size(); i++) {
            ActivityManager.RecentTaskInfo taskInfo = recentTaskInfos.get(i);
            if (taskInfo.id == taskId) {
                if (taskInfo.baseIntent != null) {
                    StubIntents.StubIntent localInfo = StubIntents.parseStubIntent(taskInfo.baseIntent);
                    if (localInfo != null) {
                        return localInfo.intent;
                    }
                }
            }
        }
        return null;
    }

    private void clearTaskRecords(TaskRecord task, ActivityRecord record, ClearType clearType) {
        // Called from addActivityRecord before the new record is added, so record is never in the
        // list and is not marked itself. Records are only marked finished here; removal waits for
        // the scheduled cleanup pass.
        boolean changed = false;
        if (task != null) {
            if (clearType == ClearType.TASK) {
                // TASK marks every record. On an empty list changed stays false and no cleanup is
                // scheduled.
                for (ActivityRecord activityRecord : task.activities) {
                    activityRecord.finished = true;
                    changed = true;
                }
            } else if (clearType == ClearType.ACTIVITY) {
                for (ActivityRecord activityRecord : task.activities) {
                    if (activityRecord.component.equals(record.component)) {
                        activityRecord.finished = true;
                        changed = true;
                    }
                }
            } else if (clearType == ClearType.TOP) {
                // TOP finds the topmost record with the same component and marks it and everything
                // above it. Example: [A,B,C,B,D] with B marks the B at index 3 and D, and leaves
                // the lower B alone.
                int topIndex = -1;
                for (int i = task.activities.size() - 1; i >= 0; i--) {
                    if (task.activities.get(i).component.equals(record.component)) {
                        topIndex = i;
                        break;
                    }
                }
                if (topIndex >= 0) {
                    for (int i = topIndex; i < task.activities.size(); i++) {
                        task.activities.get(i).finished = true;
                    }
                    changed = true;
                }
            }
        }
        if (changed) {
            scheduleCleanUp();
        }
    }

    private Intent buildLaunchIntent(
            ActivityRecord sourceRecord,
            String callingPackage,
            String callingActivity,
            Intent intent,
            ActivityInfo targetActivity,
            String affinity,
            Intent originalIntent,
            ClearType clearType,
            boolean forResult,
            boolean forwardResult) {
        // Stays 0 when there is no source record, and that 0 is written into the stub intent as
        // the source task id.
        int sourceTaskId = 0;
        if (sourceRecord != null) {
            sourceTaskId = sourceRecord.task.taskId;
        }
        // Makes sure the target package is ready in a stub process and gets that process's index.
        // A negative index means it could not be set up, and the whole launch yields null.
        int stubProcessIndex =
                ActivityManagerService.getInstance()
                        .installPackage(
                                targetActivity.packageName,
                                targetActivity.processName,
                                true,
                                IntentUtils.resolveLaunchExtra(targetActivity, intent));
        if (stubProcessIndex < 0) {
            return null;
        }
        // The caller's names are filled from the source record only when a result is expected or
        // forwarded; otherwise the passed values, possibly null, are used.
        if (forwardResult || forResult) {
            if (callingPackage == null && sourceRecord != null) {
                callingPackage = sourceRecord.component.getPackageName();
            }
            if (callingActivity == null && sourceRecord != null) {
                callingActivity = sourceRecord.component.getClassName();
            }
        }

        // The theme resolver is set up before each resolveTheme call, here and in
        // buildLaunchIntents.
        HostThemeResolver.init();
        // The clear type travels inside the stub intent as its ordinal. addActivityRecord later
        // receives it back as an int, so it can act on it when the activity is created.
        Intent launchIntent =
                StubIntents.createActivityStubIntent(
                        stubProcessIndex,
                        intent,
                        callingPackage,
                        callingActivity,
                        targetActivity,
                        affinity,
                        originalIntent,
                        HostThemeResolver.resolveTheme(targetActivity),
                        clearType.ordinal(),
                        sourceTaskId);

        // Carries the same mask bits that copyLaunchFlags copies from the guest intent over to the
        // outer stub intent.
        int launchFlags = intent.getFlags() & 0x2200000;
        if (launchFlags != 0) {
            IntentUtils.applyFlags(launchIntent, launchFlags);
        }
        return launchIntent;
    }

    /**
     * Hands the intent to the live top activity of the task and returns its result. On
     * DeadObjectException the process is marked dead, and on other RemoteException the record is
     * marked finished. getTopRecord then skips it on the next pass, until no live record remains
     * and false is returned. The intent built here is discarded; the call only checks that the
     * package can be installed, and false is returned when it cannot.
     */
    private boolean tryDeliverToTask(
            TaskRecord taskRecord,
            String callingPackage,
            String callingActivity,
            Intent intent,
            ActivityInfo targetActivity,
            String affinity,
            Bundle options) {
        // Each failed attempt marks the top record so the next getTopRecord returns the record
        // below it. The loop therefore ends with a return.
        while (true) {
            ActivityRecord record = getTopRecord(taskRecord);
            if (record == null) {
                return false;
            }
            if (buildLaunchIntent(
                    record,
                    callingPackage,
                    callingActivity,
                    intent,
                    targetActivity,
                    affinity,
                    taskRecord.rootIntent,
                    ClearType.NOTHING,
                    true,
                    false) != null) {
                try {
                    return record.process.client.startActivityFromRecord(record.token, intent, options);
                } catch (DeadObjectException e) {
                    record.finished = true;
                    record.process.dead = true;
                } catch (RemoteException e2) {
                    record.finished = true;
                    try {
                        // Any failure while finishing is ignored, so the loop can still move on to
                        // the next record.
                        record.process.client.finishActivity(record.token);
                    } catch (Throwable th) {
                    }
                }
            } else {
                return false;
            }
        }
    }

    private void notifyNewIntent(ActivityRecord record, String callingPackage, Intent intent) {
        try {
            // Any failure is swallowed, so callers treat the new intent as delivered whether or
            // not the remote call worked.
            record.process.client.deliverNewIntent(record.token, callingPackage, intent);
        } catch (Throwable th) {
        }
    }

    private TaskRecord findDocumentTask(Intent intent) {
        // SparseArray iterates in ascending key order, so when several tasks share the root
        // component, the one with the lowest task id is returned. The intent's component must be
        // non-null; both launch paths set it before calling this.
        for (int i = 0; i < taskRecords.size(); i++) {
            TaskRecord task = taskRecords.valueAt(i);
            if (task.rootIntent != null && intent.getComponent().equals(task.rootIntent.getComponent())) {
                return task;
            }
        }
        return null;
    }

    private TaskRecord findTaskByAffinity(String affinity) {
        // First match in ascending task id wins. A null affinity throws here, but getAffinityKey
        // always returns a non-null key when the activity's package name is set.
        for (int i = 0; i < taskRecords.size(); i++) {
            TaskRecord task =  taskRecords.valueAt(i);
            if (affinity.equals(task.affinity)) {
                return task;
            }
        }
        return null;
    }

    private ActivityRecord getTopRecord(TaskRecord task) {
        if (task == null) {
            return null;
        }
        // Locks the list itself rather than taskRecords, so it can also be called from paths that
        // do not hold the outer lock.
        synchronized (task.activities) {
            int recordSize = task.activities.size();
            for (int i = recordSize - 1; i >= 0; i--) {
                ActivityRecord record = task.activities.get(i);
                // A record counts as live only if it is not finished and its process is not marked
                // dead. Every "top" decision in this class relies on this filter.
                if (!record.finished && !record.process.dead) {
                    return record;
                }
            }
            return null;
        }
    }

    private boolean startActivitiesInTask(TaskRecord taskRecord, Intent[] intents, Bundle options) {
        // The whole intent array goes to the top live activity's client, which starts it from
        // inside the guest task. False, with no live activity or a remote failure, tells the
        // caller to fall back to the host.
        ActivityRecord topActivity = getTopRecord(taskRecord);
        if (topActivity == null) {
            return false;
        }
        try {
            return topActivity.process.client.startActivities(topActivity.token, intents, options);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    private Intent[] startActivitiesLocked(
            TaskRecord launchingTask, ActivityRecord sourceRecord, Intent[] intents, ActivityInfo[] activityInfos, Bundle options) {
        // Only the first intent and its ActivityInfo decide the target task; the remaining intents
        // follow it into the same task.
        LaunchTarget launchTarget = LaunchTarget.CURRENT;
        Intent firstIntent = intents[0];
        ActivityInfo firstActivityInfo = activityInfos[0];
        if (firstIntent.getComponent() == null) {
            firstIntent.setComponent(new ComponentName(firstActivityInfo.packageName, firstActivityInfo.name));
        }
        // Launching from a single-instance task forces NEW_TASK, because such a task holds only
        // its one activity.
        if (!(launchingTask == null || launchingTask.launchMode != ActivityInfo.LAUNCH_SINGLE_INSTANCE || (Intent.FLAG_ACTIVITY_NEW_TASK & firstIntent.getFlags()) != 0)) {
            firstIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        boolean hasNewTaskFlag = hasFlag(firstIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        // This path adds REORDER_TO_FRONT for CLEAR_TOP and derives no ClearType;
        // buildLaunchIntents always passes NOTHING.
        if (hasFlag(firstIntent, Intent.FLAG_ACTIVITY_CLEAR_TOP)) {
            addFlags(firstIntent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        // CLEAR_TASK is kept only together with NEW_TASK.
        if (hasFlag(firstIntent, Intent.FLAG_ACTIVITY_CLEAR_TASK) && !hasNewTaskFlag) {
            removeFlags(firstIntent, Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        if (FeatureFlags.supportsDocumentMode()) {
            int documentLaunchMode = firstActivityInfo.documentLaunchMode;
            if (documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_INTO_EXISTING) {
                launchTarget = LaunchTarget.DOCUMENT;
            } else if (documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_ALWAYS) {
                launchTarget = LaunchTarget.MULTIPLE;
            }
        }

        boolean hasMultipleTaskFlag = hasFlag(firstIntent, Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // Without NEW_TASK the target is always AFFINITY or MULTIPLE, overriding the document
        // choice above. CURRENT survives only with NEW_TASK on an activity that is not singleTask
        // and has no document launch mode.
        if (!hasNewTaskFlag) {
            if (hasMultipleTaskFlag) {
                launchTarget = LaunchTarget.MULTIPLE;
            } else {
                launchTarget = LaunchTarget.AFFINITY;
            }
        } else if (firstActivityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            if (hasMultipleTaskFlag) {
                launchTarget = LaunchTarget.MULTIPLE;
            } else {
                launchTarget = LaunchTarget.AFFINITY;
            }
        }

        // With no source task there is nothing current to launch into, so the affinity lookup is
        // used instead.
        if (launchingTask == null && launchTarget == LaunchTarget.CURRENT) {
            launchTarget = LaunchTarget.AFFINITY;
        }

        String affinityKey = getAffinityKey(firstActivityInfo);
        TaskRecord targetTask;
        if (launchTarget == LaunchTarget.AFFINITY) {
            targetTask = findTaskByAffinity(affinityKey);
        } else if (launchTarget == LaunchTarget.CURRENT) {
            targetTask = launchingTask;
        } else {
            targetTask = null;
        }

        // A found task passes its own stored affinity; otherwise the computed key is passed so the
        // new task is tagged with it.
        Intent[] launchIntents =
                buildLaunchIntents(
                        sourceRecord,
                        intents,
                        activityInfos,
                        targetTask,
                        targetTask != null ? targetTask.affinity : affinityKey);
        // Null tells the caller the launch is already done. Only when the target is the launching
        // task are the intents returned for the caller to start itself. A different task is tried
        // through its top activity, falling back to the host.
        if (targetTask == null) {
            CRuntime.hostContext.startActivities(launchIntents, options);
            return null;
        } else if (targetTask != launchingTask) {
            if (!startActivitiesInTask(targetTask, launchIntents, options)) {
                CRuntime.hostContext.startActivities(launchIntents, options);
            }
            return null;
        } else {
            return launchIntents;
        }
    }

    private void startActivityInNewTask(
            ActivityRecord sourceRecord,
            String callingPackage,
            String callingActivity,
            Intent intent,
            ActivityInfo targetActivity,
            String affinity,
            Bundle options) {
        // Built with no clear, no result, and the incoming intent as its own root, since it opens
        // a fresh task.
        Intent launchIntent =
                buildLaunchIntent(
                        sourceRecord,
                        callingPackage,
                        callingActivity,
                        intent,
                        targetActivity,
                        affinity,
                        intent,
                        ClearType.NOTHING,
                        false,
                        false);
        // When the package cannot be set up nothing is started, yet the caller still counts the
        // launch as delivered.
        if (launchIntent != null) {
            // MULTIPLE_TASK, NEW_TASK and NEW_DOCUMENT together ask the system for a separate task
            // even when one with the same stub already exists.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            CRuntime.hostContext.startActivity(launchIntent, options);
        }
    }

    private boolean hasMatchingRecord(TaskRecord taskRecord, ComponentName component) {
        if (taskRecord == null) {
            return false;
        }
        synchronized (taskRecord.activities) {
            int recordSize = taskRecord.activities.size();
            for (int i = recordSize - 1; i >= 0; i--) {
                ActivityRecord record = taskRecord.activities.get(i);
                // Only live records count, using the same test as getTopRecord.
                if (!record.finished && !record.process.dead && IntentUtils.isSameComponent(component, record.component)) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean markRecordsForClear(TaskRecord taskRecord, ClearType clearType, ComponentName component, boolean clearTop) {
        // Works like clearTaskRecords, but returns whether anything changed instead of scheduling
        // cleanup, and its TOP mode can keep the matched activity.
        boolean changed = false;
        if (clearType == ClearType.TASK) {
            for (ActivityRecord record : taskRecord.activities) {
                record.finished = true;
                changed = true;
            }
        } else if (clearType == ClearType.ACTIVITY) {
            for (ActivityRecord record2 : taskRecord.activities) {
                if (record2.component.equals(component)) {
                    record2.finished = true;
                    changed = true;
                }
            }
        } else if (clearType == ClearType.TOP) {
            // Finished and dead records are also searched, so the match can be a record that is
            // already finishing.
            int topIndex = -1;
            int recordSize = taskRecord.activities.size() - 1;
            while (recordSize >= 0) {
                if (taskRecord.activities.get(recordSize).component.equals(component)) {
                    topIndex = recordSize;
                    break;
                }
                recordSize--;
            }
            if (topIndex >= 0) {
                // With clearTop the match itself is kept and only records above it are marked:
                // [A,B,C,D] with B marks C and D, while without clearTop it marks B, C and D. If
                // the match is already on top and clearTop is set, nothing is marked and false is
                // returned.
                if (clearTop) {
                    topIndex++;
                }
                for (int i = topIndex; i < taskRecord.activities.size(); i++) {
                    taskRecord.activities.get(i).finished = true;
                    changed = true;
                }
            }
        }
        return changed;
    }

    private Intent[] buildLaunchIntents(
            ActivityRecord sourceRecord,
            Intent[] intents,
            ActivityInfo[] activityInfos,
            TaskRecord taskRecord,
            String affinity) {
        int sourceTaskId = 0;
        if (sourceRecord != null) {
            sourceTaskId = sourceRecord.task.taskId;
        }
        ArrayList<Intent> startIntents = new ArrayList<>();
        // Intents whose package cannot be set up are dropped. The returned array can then be
        // shorter than the input, and its positions no longer match activityInfos.
        for (int i = 0; i < intents.length; i++) {
            int stubProcessIndex =
                    ActivityManagerService.getInstance()
                            .installPackage(
                                    activityInfos[i].packageName,
                                    activityInfos[i].processName,
                                    true,
                                    IntentUtils.resolveLaunchExtra(activityInfos[i], intents[i]));
            if (stubProcessIndex >= 0) {
                // Unlike buildLaunchIntent, the calling names always come from the source record
                // here, whether or not a result is expected.
                String callingPackage = null;
                if (sourceRecord != null) {
                    callingPackage = sourceRecord.component.getPackageName();
                }

                String callingActivity = null;
                if (sourceRecord != null) {
                    callingActivity = sourceRecord.component.getClassName();
                }
                HostThemeResolver.init();
                boolean theme = HostThemeResolver.resolveTheme(activityInfos[i]);
                Intent startIntent =
                        StubIntents.createActivityStubIntent(
                                stubProcessIndex,
                                intents[i],
                                callingPackage,
                                callingActivity,
                                activityInfos[i],
                                affinity,
                                intents[i],
                                theme,
                                ClearType.NOTHING.ordinal(),
                                sourceTaskId);
                // Flags on the guest intent in the copied mask are carried to the stub intent.
                copyLaunchFlags(startIntent, intents[i]);
                // Depends only on taskRecord, so it is the same for every intent. A null task
                // counts as empty and gets NEW_TASK | MULTIPLE_TASK, which makes the system open a
                // new task.
                boolean taskIsEmpty = getTopRecord(taskRecord) == null;
                if (startIntent != null && taskIsEmpty) {
                    addFlags(startIntent, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                }
                startIntents.add(startIntent);
            }
        }
        return startIntents.toArray(new Intent[0]);
    }

    private boolean isHostPackage(ComponentName component) {
        // A null component is never the host.
        return component != null && TextUtils.equals(component.getPackageName(), CRuntime.packageName);
    }

    private boolean isSingleTopExempt(ActivityInfo activityInfo) {
        // For these packages startActivityLocked clears from the matched activity itself rather
        // than just above it, so the matched instance is finished too.
        return activityInfo != null && ("com.dazan.chat.android".equals(activityInfo.packageName)
                || "com.sagacious.market".equals(activityInfo.packageName)
                || "com.tokshine.shortvideo".equals(activityInfo.packageName));
    }

    // 只确定目标 task 并生成启动 intent，不向已有 activity 投递
    public Intent startActivityWithTask(
            TaskRecord sourceTask,
            ActivityRecord sourceRecord,
            String callingPackage,
            String callingActivity,
            Intent intent,
            ActivityInfo targetActivity,
            Bundle options,
            int resultTo) {
        LaunchTarget launchTarget = LaunchTarget.CURRENT;
        ClearType clearType = ClearType.NOTHING;
        // 判断是否需要返回数据
        boolean resultForward = resultTo >= 0
                && !hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK) && !hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Kept apart from resultForward: forwarding is passed through even when NEW_TASK or
        // CLEAR_TOP stops a result from being expected.
        boolean forwardResult = hasFlag(intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // TikTokEntryActivity 不处理 flag
        if (!targetActivity.name.endsWith(".tiktokapi.TikTokEntryActivity")) {
            //设置部分flag的行为
            if (intent.getComponent() == null) {
                // The component is filled in so later comparisons on intent.getComponent(), such
                // as findDocumentTask, never see null.
                intent.setComponent(new ComponentName(targetActivity.packageName, targetActivity.name));
            }
            // Forced only when the source task is single-instance and NEW_TASK is missing.
            if (sourceTask != null && sourceTask.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE && !hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP)) {
                // 不使用 FLAG_ACTIVITY_REORDER_TO_FRONT， 使用主动clear_top
                removeFlags(intent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // CLEAR_TOP also drops REORDER_TO_FRONT, so the ACTIVITY branch below cannot fire
                // along with it.
                clearType = ClearType.TOP;
            }
            if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK)) {
                boolean hasNewTaskFlag = hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                if (hasNewTaskFlag) {
                    // 新任务模式启动时清理整个任务
                    clearType = ClearType.TASK;
                } else {
                    // 非新任务模式下去掉该标识
                    removeFlags(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }
            // documentLaunchMode 为 INTO_EXISTING 时复用已有的 document task，为 ALWAYS 时每次新建 task
            if (FeatureFlags.supportsDocumentMode()) {
                int documentLaunchMode = targetActivity.documentLaunchMode;
                if (documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_INTO_EXISTING) {
                    // Document INTO_EXISTING replaces any earlier TOP choice with TASK.
                    clearType = ClearType.TASK;
                    launchTarget = LaunchTarget.DOCUMENT;
                } else if (documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_ALWAYS) {
                    launchTarget = LaunchTarget.MULTIPLE;
                }
            }
            // FLAG_ACTIVITY_NEW_TASK 时按 affinity 查找 task，同时带 FLAG_ACTIVITY_MULTIPLE_TASK 时新建 task
            if (hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK)) {
                if (hasFlag(intent, Intent.FLAG_ACTIVITY_MULTIPLE_TASK)) {
                    // NEW_TASK overrides the document target chosen above. INTO_EXISTING with
                    // NEW_TASK and no MULTIPLE_TASK is looked up by affinity, though clearType
                    // stays TASK.
                    launchTarget = LaunchTarget.MULTIPLE;
                } else {
                    launchTarget = LaunchTarget.AFFINITY;
                }
            }
            // 只有 FLAG_ACTIVITY_REORDER_TO_FRONT 时只清理相同的 activity
            if (clearType == ClearType.NOTHING && hasFlag(intent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) {
                clearType = ClearType.ACTIVITY;
            }

            // 没有来源 task 时按 affinity 查找
            if (sourceTask == null && launchTarget == LaunchTarget.CURRENT) {
                launchTarget = LaunchTarget.AFFINITY;
            }
        }
        // For activities whose names end with the suffix excluded above, launchTarget is still
        // CURRENT here. The source task is then the target even when it is null, and the intent's
        // component is left as it came.
        TaskRecord targetTask;
        String affinityKey = getAffinityKey(targetActivity);
        if (launchTarget == LaunchTarget.AFFINITY) {
            targetTask = findTaskByAffinity(affinityKey);
        } else if (launchTarget == LaunchTarget.DOCUMENT) {
            targetTask = findDocumentTask(intent);
        } else if (launchTarget == LaunchTarget.CURRENT) {
            targetTask = sourceTask;
        } else {
            // MULTIPLE never reuses a task.
            targetTask = null;
        }
        boolean taskChanged = false;
        if (hasFlag(intent, Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)) {
            // RESET_TASK_IF_NEEDED marks reparentable records of other tasks with the same
            // affinity. A null target makes this scan all tasks.
            taskChanged = markAffinityRecords(targetTask, affinityKey);
        }

        if ((targetActivity.flags & ActivityInfo.FLAG_MULTIPROCESS) != 0 && sourceRecord != null && sourceRecord.process != null && TextUtils.equals(sourceRecord.process.packageName, targetActivity.packageName)) {
            // A multiprocess activity started from its own package runs in the source's process.
            // This writes into the passed ActivityInfo itself.
            targetActivity.processName = sourceRecord.process.processName;
        }
        if (targetTask == null) {
            // 没有目标 task，直接生成新的启动 intent
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            if (taskChanged) {
                scheduleCleanUp();
            }
            // A fresh task has no source record and no root intent, and nothing to clear.
            return buildLaunchIntent(null, callingPackage, callingActivity, intent, targetActivity, affinityKey, null, ClearType.NOTHING, resultForward, forwardResult);
        } else {
            // The task is brought to front before the launch intent is built, even though nothing
            // is delivered here.
            activityManager.moveTaskToFront(targetTask.taskId, 0);
            if (taskChanged) {
                scheduleCleanUp();
            }

            // The two calls differ only in the last argument: with no live activity left, the
            // incoming intent becomes the task's new root.
            if (getTopRecord(targetTask) == null) {
                return forwardTasks(
                        sourceRecord,
                        targetActivity,
                        callingPackage,
                        callingActivity,
                        intent,
                        targetTask,
                        affinityKey,
                        clearType,
                        resultForward,
                        forwardResult,
                        true);
            }
            return forwardTasks(
                    sourceRecord,
                    targetActivity,
                    callingPackage,
                    callingActivity,
                    intent,
                    targetTask,
                    affinityKey,
                    clearType,
                    resultForward,
                    forwardResult,
                    false);
        }
    }

    // 在已有 task 中启动；task 中已没有存活的 activity 时以原 intent 作为根 intent
    private Intent forwardTasks(
            ActivityRecord sourceRecord,
            ActivityInfo targetActivity,
            String callingPackage,
            String callingActivity,
            Intent intent,
            TaskRecord targetTask,
            String affinityKey,
            ClearType clearType,
            boolean forResult,
            boolean forwardResult,
            boolean startHome) {
        // The task's stored affinity is used, not the computed key, so the stub intent keeps the
        // existing task's tag.
        Intent launchIntent =
                buildLaunchIntent(
                        sourceRecord,
                        callingPackage,
                        callingActivity,
                        intent,
                        targetActivity,
                        targetTask.affinity,
                        startHome ? intent : targetTask.rootIntent,
                        clearType,
                        forResult,
                        forwardResult);
        // The extra flags are added only when an intent was built and the task had no live
        // activity. They make the system start a new task rather than reuse the stub's.
        if (!(launchIntent == null || !startHome)) {
            addFlags(launchIntent, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        return launchIntent;
    }

    public int getRelativeRecordId(int taskId, IBinder token, int offset, boolean samePackage) {
        // Returns the activityId of the record offset places from the token's record. For [A,B,C]
        // with token C: offset -1 gives B's id, and offset +1 gives index 3, which is out of range
        // and yields -1. Finished and dead records are counted. samePackage makes a target from
        // another package give -1.
        synchronized (taskRecords) {
            TaskRecord task = taskRecords.get(taskId);
            if (task != null) {
                int size = task.activities.size();
                for (int i = size - 1; i >= 0; i--) {
                    ActivityRecord record = task.activities.get(i);
                    if (record.token == token) {
                        int index = i + offset;
                        if (index >= 0 && index < size) {
                            ActivityRecord target = task.activities.get(index);
                            if (samePackage && !TextUtils.equals(record.component.getPackageName(), target.component.getPackageName())) {
                                return -1;
                            }
                            return target.activityId;
                        }
                        return -1;
                    }
                }
                return -1;
            }
            return -1;
        }
    }

    public List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flags) {
        // Takes every recent task from the system with the caller's flags, edits or drops entries,
        // then truncates to maxNum. A negative maxNum makes subList throw. A truncated result is a
        // view of the list.
        List<ActivityManager.RecentTaskInfo> recentTasks = activityManager.getRecentTasks(Integer.MAX_VALUE, flags);
        synchronized (taskRecords) {
            Iterator<ActivityManager.RecentTaskInfo> it = recentTasks.iterator();
            while (it.hasNext()) {
                ActivityManager.RecentTaskInfo taskInfo = it.next();
                // An id of -1 marks a task the system no longer has running. It is kept only when
                // the fix flag is on, neither its base nor top activity is the host, and its base
                // intent unwraps to a guest intent.
                if (taskInfo.id == -1) {
                    if (isHostPackage(taskInfo.origActivity)) {
                        taskInfo.origActivity = null;
                    }
                    if (FeatureFlags.shouldFixRecentTasks() && !isHostPackage(taskInfo.baseActivity) && !isHostPackage(taskInfo.topActivity)) {
                        StubIntents.StubInfo taskIntent = StubIntents.parseStubInfo(taskInfo.baseIntent);
                        if (taskIntent != null) {
                            taskInfo.baseIntent = taskIntent.intent;
                            continue;
                        }
                    }
                    it.remove();
                    continue;
                }
                // A running task missing from the model is kept only when its base intent unwraps
                // to a guest intent, which then replaces the stub.
                TaskRecord task = taskRecords.get(taskInfo.id);
                if (task == null) {
                    StubIntents.StubInfo taskIntent = StubIntents.parseStubInfo(taskInfo.baseIntent);
                    if (taskIntent != null) {
                        taskInfo.baseIntent = taskIntent.intent;
                        continue;
                    }
                    it.remove();
                    continue;
                }
                // For a task the model knows, host component names are replaced with guest ones
                // taken from the model.
                if (isHostPackage(taskInfo.origActivity)) {
                    taskInfo.origActivity = null;
                }
                if (FeatureFlags.shouldFixRecentTasks() && isHostPackage(taskInfo.baseActivity) && task.rootIntent != null && task.rootIntent.getComponent() != null) {
                    taskInfo.baseActivity = task.rootIntent.getComponent();
                }
                if (FeatureFlags.shouldFixRecentTasks() && isHostPackage(taskInfo.topActivity)
                        && (task.rootIntent != null && task.rootIntent.getComponent() != null || task.activities.size() != 0)) {
                    // The last record is taken even if it is finished, since this does not filter
                    // live records.
                    if (task.activities.size() != 0) {
                        taskInfo.topActivity = task.activities.get(task.activities.size() - 1).component;
                        continue;
                    }
                    // Reached only with an empty activity list, and the condition above then
                    // guarantees the root component is non-null.
                    taskInfo.topActivity = task.rootIntent.getComponent();
                }
            }
        }
        if (recentTasks.size() > maxNum) {
            return recentTasks.subList(0, maxNum);
        }
        return recentTasks;
    }

    public List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
        // Asks for every running task so that filtering cannot drop guest tasks beyond the
        // system's limit; maxNum is applied afterwards.
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        synchronized (taskRecords) {
            Iterator<ActivityManager.RunningTaskInfo> it = runningTasks.iterator();
            while (it.hasNext()) {
                ActivityManager.RunningTaskInfo taskInfo = it.next();
                TaskRecord task = taskRecords.get(taskInfo.id);
                // Only tasks in the model with a non-null summary survive; host tasks and unknown
                // ids are removed.
                if (task != null) {
                    TaskRecord.TaskSummary summary = task.getSummary();
                    if (summary != null) {
                        taskInfo.baseActivity = summary.baseActivity;
                        taskInfo.topActivity = summary.topActivity;
                        taskInfo.numActivities = summary.numActivities;
                        if (FeatureFlags.shouldFixTaskBaseIntent()) {
                            taskInfo.baseIntent = summary.baseIntent;
                        }
                        continue;
                    }
                    it.remove();
                    continue;
                }
                it.remove();
            }
        }
        if (runningTasks.size() > maxNum) {
            return runningTasks.subList(0, maxNum);
        }
        return runningTasks;
    }

    public boolean hasActivitiesInTask(int taskId, boolean onlyCurrent, String affinity) {

        synchronized (taskRecords) {
            // An unknown task id gives false.
            TaskRecord currentTask = taskRecords.get(taskId);
            if (currentTask != null) {
                // With onlyCurrent, the task's own activities are skipped, and only its parent
                // task or related tasks are checked.
                if (!onlyCurrent) {
                    int i;
                    ActivityRecord record;
                    for (i = 0; i < currentTask.activities.size(); i++) {
                        record = currentTask.activities.get(i);
                        if (record != null && !record.finished && !record.process.dead) {
                            return true;
                        }
                    }
                }
                // When the parent task exists, only its live records decide the answer, and the
                // affinity search below is not run even if the parent has none.
                TaskRecord parentTask = taskRecords.get(currentTask.parentTaskId);
                if (parentTask != null) {
                    for (int i2 = 0; i2 < parentTask.activities.size(); i2++) {
                        ActivityRecord record = parentTask.activities.get(i2);
                        if (record != null && !record.finished && !record.process.dead) {
                            return true;
                        }
                    }
                } else {
                    for (int i3 = 0; i3 < taskRecords.size(); i3++) {
                        if (taskId != taskRecords.keyAt(i3)) {
                            TaskRecord task = taskRecords.valueAt(i3);
                            if (task.rootIntent != null) {
                                // The affinity argument is compared with the root intent's package
                                // and its component's package name, not with task affinities.
                                if (TextUtils.equals(task.rootIntent.getPackage(), affinity) || (task.rootIntent.getComponent() != null && TextUtils.equals(task.rootIntent.getComponent().getPackageName(), affinity))) {
                                    for (int i4 = 0; i4 < task.activities.size(); i4++) {
                                        ActivityRecord record = task.activities.get(i4);
                                        if (record != null && !record.finished && !record.process.dead) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
    }

    public void addActivityRecord(ProcessRecord procRecord, IBinder token, ComponentName component, int flags, int launchMode, String taskAffinity, String affinity, int taskId, Intent intent, int clearType, int theme,
                                  int parentTaskId) {
        synchronized (taskRecords) {
            TaskRecord task = taskRecords.get(taskId);
            if (task == null) {
                // Without a passed intent, the root is taken from the system's recent task entry
                // for this id, which may be null.
                task = new TaskRecord(taskId, affinity, launchMode, (intent != null) ? intent : findRecentTaskIntent(taskId), parentTaskId);
                taskRecords.put(taskId, task);
            }

            ActivityRecord record = new ActivityRecord(task, procRecord, component, token, taskAffinity, flags, launchMode, theme);
            // The int is the ClearType ordinal written by buildLaunchIntent, so 0 means NOTHING. A
            // value outside the enum's range throws here.
            if (clearType != 0) {
                clearTaskRecords(task, record, ClearType.values()[clearType]);
            }

            // Added after the clear, so the ACTIVITY and TOP clears cannot mark the new record.
            task.activities.add(record);
            logTaskEvent("Activity调试_create");
        }
    }


    public void onActivityFinished(IBinder token, boolean removeRecord) {
        // Every record with this token in every task is affected. Destroy removes it at once;
        // finish only marks it. No cleanup is scheduled here, so a marked record stays until some
        // later pass.
        synchronized (taskRecords) {
            for (int j = 0; j < taskRecords.size(); j++) {
                Iterator<ActivityRecord> it = taskRecords.valueAt(j).activities.iterator();
                while (it.hasNext()) {
                    ActivityRecord record = it.next();
                    if (record.token == token) {
                        if (removeRecord) {
                            it.remove();
                        } else {
                            record.finished = true;
                        }
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Activity调试_");
        sb.append(removeRecord ? "destroy" : "finish");
        // Logged after the lock is released; logTaskEvent takes the lock again itself.
        logTaskEvent(sb.toString());
    }

    public void removeProcessActivities(ProcessRecord app) {
        synchronized (taskRecords) {
            boolean needsCleanUp = false;
            for (int i = 0; i < taskRecords.size(); i++) {
                Iterator<ActivityRecord> it = taskRecords.valueAt(i).activities.iterator();
                while (it.hasNext()) {
                    ActivityRecord record = it.next();
                    // Processes are matched by slot, not by object, so records of an earlier
                    // process in the same slot also go.
                    if (record.process.slot == app.slot) {
                        it.remove();
                        needsCleanUp = true;
                    }
                }
            }
            if (needsCleanUp) {
                // Cleanup is scheduled so that tasks emptied by these removals are dropped.
                scheduleCleanUp();
            }
        }
    }

    public void logTaskEvent(String event) {

        synchronized (taskRecords) {
            for (int i = 0; i < taskRecords.size(); i++) {
                // The event tag goes to every task, not only the one that changed.
                taskRecords.valueAt(i).logEvent(event);
            }
        }
    }

    public void cleanUpFinishedActivities() {
        synchronized (taskRecords) {
            for (int j = 0; j < taskRecords.size(); j++) {
                TaskRecord task = taskRecords.valueAt(j);
                Iterator<ActivityRecord> it = task.activities.iterator();
                while (it.hasNext()) {
                    ActivityRecord record = it.next();
                    // Records of dead processes are removed without calling their client, since it
                    // cannot answer.
                    if (record.process.dead) {
                        it.remove();
                    } else if (record.finished) {
                        it.remove();
                        try {
                            // Finished records are removed first, then their client is asked to
                            // finish the activity. Only RemoteException is caught.
                            record.process.client.finishActivity(record.token);
                        } catch (RemoteException exception) {
                            exception.printStackTrace();
                        }
                    }
                }

                if (task.activities.isEmpty()) {
                    // removeAt shifts later tasks down one place, so j is stepped back to visit
                    // the next one. With three tasks, emptying the one at index 1 makes the former
                    // index 2 be visited next.
                    taskRecords.removeAt(j);
                    j--;
                }
            }
        }
    }

    public Intent[] startActivitiesFromClient(ProcessRecord procRecord, IBinder sourceToken,
                                              Intent[] intents, ActivityInfo[] targetActivities, Bundle options) {
        TaskRecord taskRecord;

        // The lock covers both the source lookup and the launch decision, so records cannot change
        // in between.
        synchronized (taskRecords) {
            ActivityRecord sourceRecord = findActivityRecord(procRecord, sourceToken);
            if (sourceRecord != null) {
                taskRecord = sourceRecord.task;
            } else {
                taskRecord = null;
            }
            // Returns intents only when the caller must start them within the source task; null
            // means the launch was already done.
            return startActivitiesLocked(taskRecord, sourceRecord, intents, targetActivities, options);
        }
    }


    public Intent startActivityFromClient(ProcessRecord procRecord, IBinder sourceToken,
                                          String callingPackage,
                                          String callingActivity,
                                          Intent intent, ActivityInfo targetActivity,
                                          Bundle options, int resultTo) {
        try {
            Intent launchIntent;
            // Lookup and decision run under one lock, as in startActivitiesFromClient.
            synchronized (taskRecords) {
                ActivityRecord sourceRecord;
                TaskRecord sourceTask;
                sourceRecord = findActivityRecord(procRecord, sourceToken);
                if (sourceRecord != null) {
                    sourceTask = sourceRecord.task;
                } else {
                    sourceTask = null;
                }
                launchIntent =
                        startActivityLocked(
                                sourceTask,
                                sourceRecord,
                                callingPackage,
                                callingActivity,
                                intent,
                                targetActivity,
                                options,
                                resultTo);

            }
            return launchIntent;
        } catch (Throwable th) {
            // Any failure also returns null, the same value as a launch handled here.
            return null;
        }
    }

    public void scheduleCleanUp() {
        // A pending request is removed first, so many calls between passes collapse into a single
        // cleanup.
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    private class StackHandler extends Handler {
        public StackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only message 0 is used, and it matches the id scheduleCleanUp sends.
            if (msg.what == 0) {
                cleanUpFinishedActivities();
            }
        }
    }

    public TaskRecord getTask(int taskId) {
        // Returns the live TaskRecord; its lists can change once this lock is released.
        synchronized (taskRecords) {
            return taskRecords.get(taskId);
        }
    }

    // 返回需要交给系统启动的 intent；已在 task 中处理时返回 null
    private Intent startActivityLocked(TaskRecord launchingTask, ActivityRecord sourceRecord,
                                      String callingPackage, String callingActivity,
                                      Intent intent,
                                      ActivityInfo targetActivity,
                                      Bundle options,
                                      int resultTo) {
        // CURRENT and NOTHING hold when no flag or mode changes them.
        LaunchTarget launchTarget = LaunchTarget.CURRENT;
        ClearType clearType = ClearType.NOTHING;
        int launchMode = targetActivity.launchMode;
        // A result is expected only with a non-negative resultTo and neither NEW_TASK nor
        // CLEAR_TOP: resultTo 5 together with NEW_TASK gives false.
        boolean resultForward = resultTo >= 0 && !hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK) && !hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        boolean forwardResult = hasFlag(intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // Stays null for MULTIPLE, so such launches always start a new task.
        TaskRecord targetTask = null;

        // Filled in so later component equality checks never see null.
        if (intent.getComponent() == null) {
            intent.setComponent(new ComponentName(targetActivity.packageName, targetActivity.name));
        }

        // NEW_TASK is forced only when the launching task is single-instance and the flag is
        // absent.
        if (!(launchingTask == null || launchingTask.launchMode != ActivityInfo.LAUNCH_SINGLE_INSTANCE || (Intent.FLAG_ACTIVITY_NEW_TASK & intent.getFlags()) != 0)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // CLEAR_TOP selects TOP and drops REORDER_TO_FRONT, so the ACTIVITY clear below is not
        // chosen as well.
        if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP)) {
            removeFlags(intent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            clearType = ClearType.TOP;
        }

        // CLEAR_TASK means TASK only together with NEW_TASK.
        if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK)) {
            boolean hasNewTaskFlag = hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            if (hasNewTaskFlag) {
                clearType = ClearType.TASK;
            } else {
                removeFlags(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }

        if (FeatureFlags.supportsDocumentMode()) {
            int documentLaunchMode = targetActivity.documentLaunchMode;
            if (documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_INTO_EXISTING) {
                // INTO_EXISTING replaces any TOP with TASK and looks up the task by root
                // component.
                clearType = ClearType.TASK;
                launchTarget = LaunchTarget.DOCUMENT;
            } else if (documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_ALWAYS) {
                launchTarget = LaunchTarget.MULTIPLE;
            }
        }

        // Read after the forced single-instance flag, so a launch from such a task counts as new.
        boolean newTask = hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK);

        // NEW_TASK overrides the document target: without MULTIPLE_TASK the task is looked up by
        // affinity.
        if (newTask) {
            if (hasFlag(intent, Intent.FLAG_ACTIVITY_MULTIPLE_TASK)) {
                launchTarget = LaunchTarget.MULTIPLE;
            } else {
                launchTarget = LaunchTarget.AFFINITY;
            }
        }

        boolean isSingleTop = hasFlag(intent, Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Launch modes come last and override earlier choices: singleTask, singleInstance and
        // singleInstancePerTask all clear to TOP and behave as single top.
        if (launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            isSingleTop = true;
        } else if (launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            clearType = ClearType.TOP;
            // singleTask still honours MULTIPLE_TASK, unlike the two single-instance modes below.
            if (hasFlag(intent, Intent.FLAG_ACTIVITY_MULTIPLE_TASK)) {
                launchTarget = LaunchTarget.MULTIPLE;
            } else {
                launchTarget = LaunchTarget.AFFINITY;
            }
            newTask = true;
            isSingleTop = true;
        } else if (launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
            clearType = ClearType.TOP;
            // Combined with getAffinityKey, the lookup finds only the task holding this same
            // single-instance activity.
            launchTarget = LaunchTarget.AFFINITY;
            newTask = true;
            isSingleTop = true;
        } else if (launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE_PER_TASK) {
            clearType = ClearType.TOP;
            // Handled like singleInstance here, but the lookup uses the ordinary affinity key.
            launchTarget = LaunchTarget.AFFINITY;
            newTask = true;
            isSingleTop = true;
        }

        // Only when nothing else chose a clear does REORDER_TO_FRONT clear earlier copies of the
        // same activity.
        if (clearType == ClearType.NOTHING && hasFlag(intent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) {
            clearType = ClearType.ACTIVITY;
        }

        // With no source task, CURRENT falls back to the affinity lookup.
        if (launchingTask == null && launchTarget == LaunchTarget.CURRENT) {
            launchTarget = LaunchTarget.AFFINITY;
        }

        String affinityKey = getAffinityKey(targetActivity);

        if (launchTarget == LaunchTarget.AFFINITY) {
            targetTask = findTaskByAffinity(affinityKey);
        } else if (launchTarget == LaunchTarget.DOCUMENT) {
            targetTask = findDocumentTask(intent);
        } else if (launchTarget == LaunchTarget.CURRENT) {
            targetTask = launchingTask;
        }

        boolean changed = false;
        // RESET_TASK_IF_NEEDED marks reparentable records in other tasks; a null target scans all
        // tasks.
        if (hasFlag(intent, Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)) {
            changed = markAffinityRecords(targetTask, affinityKey);
        }

        // A multiprocess activity from the source's own package runs in the source's process.
        if ((targetActivity.flags & ActivityInfo.FLAG_MULTIPROCESS) != 0 && sourceRecord != null && sourceRecord.process != null && TextUtils.equals(sourceRecord.process.packageName, targetActivity.packageName)) {
            targetActivity.processName = sourceRecord.process.processName;
        }

        // singleTask 的目标 task 中没有该 activity 时，只清理到它之上
        if (targetTask != null && clearType == ClearType.TASK && targetActivity.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            ComponentName component = new ComponentName(targetActivity.packageName, targetActivity.name);
            if (!hasMatchingRecord(targetTask, component)) {
                clearType = ClearType.TOP;
            }
        }
        boolean delivered = false;
        boolean toRootIntent = true;
        if (targetTask == null) {
            // No task to reuse: the launch is started from here, and delivered stays true so
            // nothing is returned.
            startActivityInNewTask(sourceRecord, callingPackage, callingActivity,
                    intent, targetActivity,
                    affinityKey, options);
            delivered = true;
        } else {
            // The found task is brought to front before deciding whether the launch is absorbed or
            // turned into an intent.
            activityManager.moveTaskToFront(targetTask.taskId, 0);
            if (targetTask == launchingTask) {
                if (isSingleTop) {
                    logTaskEvent("Activity调试_SingleTop");
                    Intent taskRoot = targetTask.rootIntent;
                    // Relaunching the task's root with NEW_TASK into a live task is absorbed. The
                    // value survives only in the branch below where the top record has the
                    // component, NEW_TASK is set, and no CLEAR_TASK, CLEAR_TOP or singleTask case
                    // applies; every other branch overwrites it.
                    boolean sameAsRoot = newTask && !resultForward && clearType != ClearType.TOP && taskRoot != null && IntentUtils.isSameIntent(taskRoot, intent) && getTopRecord(targetTask) != null;
                    delivered = sameAsRoot;
                    if (clearType == ClearType.TOP) {
                        // The exempt packages pass false, so the matched activity is finished too
                        // and is recreated.
                        changed |= markRecordsForClear(targetTask, clearType, intent.getComponent(), !isSingleTopExempt(targetActivity));
                    }

                    // When a result is expected the launch is never absorbed, and a fresh intent
                    // is always built.
                    if (!resultForward) {
                        // Read after marking, so for TOP the matched activity itself is the live
                        // top when it was present.
                        ActivityRecord topRecord = getTopRecord(targetTask);
                        if (topRecord != null) {
                            if (!intent.getComponent().equals(topRecord.component)) {
                                // For this one named activity launches alternate: the first is
                                // absorbed, the next builds a new launch, and so on.
                                if ("com.tencent.mm.plugin.account.ui.WelcomeActivity".equals(targetActivity.name)) {
                                    if (!mainLaunched) {
                                        mainLaunched = true;
                                        delivered = true;
                                    } else {
                                        mainLaunched = false;
                                        delivered = false;
                                    }
                                } else {
                                    delivered = false;
                                }
                            } else {
                                // The new intent goes to the existing top activity. The flags
                                // below then decide whether a new launch is built as well.
                                notifyNewIntent(topRecord, sourceRecord != null ? sourceRecord.component.getPackageName() : CRuntime.hostContext.getPackageName(), intent);
                                if (hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK)) {
                                    if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK)) {
                                        // With CLEAR_TASK an intent is still built after the new
                                        // intent has been delivered.
                                        delivered = false;
                                    } else if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP)) {
                                        // With CLEAR_TOP the launch is absorbed, except for one
                                        // named package.
                                        delivered = !"com.videogo".equals(targetActivity.packageName);
                                    } else if (!"com.meelive.ingkee".equals(targetActivity.packageName) && targetActivity.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                                        delivered = true;
                                    }
                                } else if (!mainLaunched && ("com.achievo.vipshop.homepage.activity.MainActivity".equals(targetActivity.name)
                                        || "cn.ledongli.ldl.home.activity.MainTabActivity".equals(targetActivity.name)
                                        || "com.alibaba.android.rimet.biz.SplashActivity".equals(targetActivity.name)
                                        || "com.xunlei.downloadprovider.frame.MainTabActivity".equals(targetActivity.name)
                                        || "com.jingdong.app.mall.MainFrameActivity".equals(targetActivity.name)
                                        || "com.chain.tourist.ui.main.MainConfigActivity".equals(targetActivity.name)
                                        || "com.yicong.ants.ui.main.MainConfigActivity".equals(targetActivity.name))) {
                                    mainLaunched = true;
                                    delivered = false;
                                } else {
                                    delivered = true;
                                }
                            }
                        } else {
                            delivered = false;
                        }
                    } else {
                        delivered = false;
                    }
                } else {
                    delivered = false;
                }
                toRootIntent = false;
            } else {
                if (isSingleTop) {
                    logTaskEvent("Activity调试_singleTop");
                    if (clearType == ClearType.TOP) {
                        // In another task the matched activity is always kept and only records
                        // above it are marked.
                        changed |= markRecordsForClear(targetTask, clearType, intent.getComponent(), true);
                    }
                    ActivityRecord topRecord = getTopRecord(targetTask);
                    // If the marked-down task now has this component on top, it gets the new
                    // intent and the launch is absorbed.
                    if (topRecord != null && intent.getComponent().equals(topRecord.component)) {
                        notifyNewIntent(topRecord, sourceRecord != null ? sourceRecord.component.getPackageName() : CRuntime.hostContext.getPackageName(), intent);
                        delivered = true;
                    }

                }
                if (!delivered) {
                    // A launch matching the task's root intent is not forwarded unless it clears
                    // to top; it falls through to building an intent.
                    boolean mayForward = clearType == ClearType.TOP || targetTask.rootIntent == null || !IntentUtils.isSameIntent(targetTask.rootIntent, intent);
                    if (mayForward
                    && tryDeliverToTask(targetTask, callingPackage, callingActivity, intent, targetActivity, affinityKey, options)) {
                        delivered = true;
                        // Cleanup is scheduled because tryDeliverToTask may have marked failed
                        // records finished.
                        changed = true;
                    }
                }
            }
        }

        if (changed) {
            // One pass handles records marked by any step above.
            scheduleCleanUp();
            logTaskEvent("Activity调试_taskChanged");
        }
        if (!delivered) {
            // Here targetTask is non-null, because a null target always sets delivered. With no
            // live activity left, the incoming intent becomes the root and NEW_TASK | MULTIPLE_TASK is
            // added to the launch flags. Otherwise the task's existing root intent is carried.
            toRootIntent = getTopRecord(targetTask) == null;
            Intent rootIntent;
            if (toRootIntent) {
                rootIntent = intent;
            } else {
                rootIntent = targetTask.rootIntent;
            }
            // The task's own affinity is used so the new activity joins its tag, and clearType
            // travels in the stub intent.
            Intent launchIntent = buildLaunchIntent(sourceRecord, callingPackage, callingActivity,
                    intent,
                    targetActivity,
                    targetTask.affinity, rootIntent, clearType, resultForward, forwardResult);
            if (launchIntent != null && toRootIntent) {
                addFlags(launchIntent, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }
            // Null here means the package could not be set up, not that the launch was handled.
            return launchIntent;
        }
        // Null means the launch was absorbed or already started from here.
        return null;
    }

    /**
     * How the target task is found: CURRENT uses the source task, AFFINITY looks up by affinity
     * key, DOCUMENT by root component, and MULTIPLE never reuses a task.
     */
    private enum LaunchTarget {
        CURRENT,
        AFFINITY,
        DOCUMENT,
        MULTIPLE
    }

    /**
     * The ordinal travels inside stub intents and returns as an int to addActivityRecord, so the
     * order of constants fixes the encoding.
     */
    public enum ClearType {
        /**
         * Ordinal 0, which addActivityRecord treats as no clearing.
         */
        NOTHING,
        TASK,
        ACTIVITY,
        TOP
    }
}
