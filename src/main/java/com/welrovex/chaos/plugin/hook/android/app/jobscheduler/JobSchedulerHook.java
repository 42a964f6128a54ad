/*
 * Redirects an app's JobScheduler calls into JobManager: scheduled and enqueued jobs get an id
 * from JobManager and have their service rewritten to the JobStub component in the current
 * process, and cancel, lookup and listing calls are answered through JobManager. install fetches
 * the host's JobScheduler, builds the hook from IJobSchedulerStub.asInterface and, if that yields
 * a proxy, stores it into the scheduler's mBinder field; otherwise it rebuilds the hook around the
 * binder already held in that field. Several hooks answer locally only in a plugin process and
 * otherwise return false or defer to MethodHook. On U, argument positions shift when a leading
 * argument precedes the job id or job.
 */
package com.welrovex.chaos.plugin.hook.android.app.jobscheduler;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.IInterface;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.welrovex.chaos.client.job.JobManager;
import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.ConstantHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.plugin.stub.JobStub;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ref.android.app.JobSchedulerImpl;
import ref.android.app.job.IJobSchedulerStub;
import ref.android.content.pm.ParceledListSlice;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerHook extends BinderHook {

    /**
     * Most recent instance created by install; it is replaced when the fallback constructor is
     * used.
     */
    static JobSchedulerHook instance;

    public JobSchedulerHook() {
        super(IJobSchedulerStub.asInterface, Context.JOB_SCHEDULER_SERVICE);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void install() {
        // The scheduler is fetched before the version check; below Lollipop nothing else happens.
        JobScheduler jobScheduler = (JobScheduler) CRuntime.hostContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (FeatureFlags.atLeastLollipop()) {
            instance = new JobSchedulerHook();
            IInterface proxy = instance.getProxy();
            // Without a proxy, hook the binder the scheduler already holds
            if (proxy == null && JobSchedulerImpl.mBinder != null) {
                Object mb = JobSchedulerImpl.mBinder.get(jobScheduler);
                // The new instance is built around that existing IInterface through the second
                // constructor, and the proxy local stays null, so the write below is skipped.
                instance = new JobSchedulerHook((IInterface) mb);
            }

            // Skips the write when the field already holds this exact proxy object.
            if (proxy != null && JobSchedulerImpl.mBinder.get(jobScheduler) != proxy) {
                JobSchedulerImpl.mBinder.set(jobScheduler, proxy);
            }
        }
    }

    @Override
    public void registerHooks() {
        methodHooks.put("schedule", new ScheduleHook());
        // enqueue is registered only from O on, the two empty-list answers only from Q on, and
        // getAllPendingJobsInNamespace only from U on, reusing AllPendingJobsHook.
        if (FeatureFlags.isAtLeastO()) {
            methodHooks.put("enqueue", new EnqueueHook());
        }
        methodHooks.put("cancel", new CancelHook());
        methodHooks.put("cancelAll", new CancelAllHook());
        methodHooks.put("getPendingJob", new PendingJobHook());
        methodHooks.put("getAllPendingJobs", new AllPendingJobsHook());
        // scheduleAsPackage answers with RESULT_FAILURE instead of going through JobManager as
        // schedule does.
        methodHooks.put("scheduleAsPackage", new ConstantHook(JobScheduler.RESULT_FAILURE));
        if (FeatureFlags.isAtLeastQ()) {
            // The ParceledListSlice wrapping an empty list is built once here, at registration,
            // not per call.
            methodHooks.put("getAllJobSnapshots", new ConstantHook(ParceledListSlice.ctor.newInstance(new ArrayList<>())));
            methodHooks.put("getStartedJobs", new ConstantHook(new ArrayList<>()));
        }
        if (FeatureFlags.isAtLeastU()) {
            methodHooks.put("getAllPendingJobsInNamespace", new AllPendingJobsHook());
        }
    }

    /**
     * Used by install's fallback to wrap an existing IInterface instead of the asInterface
     * reference.
     */
    public JobSchedulerHook(IInterface iInterface) {
        super(iInterface, Context.JOB_SCHEDULER_SERVICE);
    }

    @Override
    public String getServiceName() {
        return Context.JOB_SCHEDULER_SERVICE;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static class ScheduleHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            // prepare runs before any id is allocated, and allocateJobId gives the id that
            // replaces the app's own.
            JobManager.get().prepare();
            // findArgIndex locates the JobInfo by type rather than by position; the cast on the
            // next line assumes a match was found.
            int index = BinderHook.findArgIndex(args, JobInfo.class);
            JobInfo jobInfo = (JobInfo) args[index];
            int jobId = JobManager.get().allocateJobId(jobInfo);

            // Route the job to the stub service under the allocated id
            ref.android.app.job.JobInfo.jobId.set(jobInfo, jobId);
            // The component pairs getProcessName() as its package with the JobStub class name.
            ref.android.app.job.JobInfo.service.set(jobInfo, new ComponentName(getProcessName(), JobStub.class.getName()));
            // Outside a plugin process false is returned, with the JobInfo in args already
            // rewritten in place.
            if (!CRuntime.isPluginProcess()) {
                return false;
            }
            // In a plugin process JobManager keeps the job and the caller receives RESULT_SUCCESS.
            JobManager.get().schedule(jobInfo);
            setResult(JobScheduler.RESULT_SUCCESS);
            return true;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private class EnqueueHook extends ScheduleHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            JobInfo jobInfo;
            JobWorkItem jobWorkItem;
            int jobIndex = 0;
            int workItemIndex = 1;
            // With three arguments the job and work item follow a leading argument
            if (FeatureFlags.isAtLeastU() && args != null && args.length == 3) {
                // Example: on U with arguments (x, job, work) the indices become 1 and 2; with two
                // arguments, or below U, they stay 0 and 1.
                jobIndex = 1;
                workItemIndex = 2;
            }

            jobInfo = (JobInfo) args[jobIndex];
            jobWorkItem = (JobWorkItem) args[workItemIndex];
            // Both checks throw before JobManager.prepare runs.
            if (jobInfo.isPersisted()) {
                throw new IllegalArgumentException("Can't enqueue work for persisted jobs");
            }
            if (jobWorkItem == null) {
                throw new NullPointerException("work is null");
            }
            JobManager.get().prepare();
            // Only jobs for which isBlocked reports true get a new id and the JobStub component;
            // others keep their own id and service.
            if (isBlocked(jobInfo.getService().getPackageName())) {
                int jobId = JobManager.get().allocateJobId(jobInfo);

                ref.android.app.job.JobInfo.jobId.set(jobInfo, jobId);
                ref.android.app.job.JobInfo.service.set(jobInfo, new ComponentName(getProcessName(), JobStub.class.getName()));
            }
            // After that rewrite the service package equals getProcessName(), so a rewritten job
            // is enqueued locally unless this is the host process; an untouched job is handled
            // locally only if its package already matches the process name.
            if (TextUtils.equals(jobInfo.getService().getPackageName(), getProcessName()) && !CRuntime.isHostProcess()) {
                JobManager.get().enqueue(jobInfo, jobWorkItem);
                setResult(JobScheduler.RESULT_SUCCESS);
                return true;
            }
            return false;
        }
    }

    private static class CancelHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            int idIndex = 0;
            // On U a second Integer argument is taken as the job id, so (x, 7) reads 7 from index
            // 1; otherwise index 0 is used.
            if (FeatureFlags.isAtLeastU() && args != null && args.length > 1 && args[1] instanceof Integer) {
                idIndex = 1;
            }
            int appId = (int) args[idIndex];
            int selfId = JobManager.get().mapJobId(appId);
            // The mapped id is written back into args, so the default path below also sees it.
            args[idIndex] = selfId;

            if (CRuntime.isPluginProcess()) {
                JobManager.get().cancel(selfId);
                setResult(null);
                return true;
            }
            return super.shouldReplace(who, method, args);
        }
    }

    private static class CancelAllHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            // cancelAll runs in every process before the plugin check; only the way the call
            // returns depends on that check.
            JobManager.get().cancelAll();

            if (CRuntime.isPluginProcess()) {
                setResult(null);
                return true;
            }

            return super.shouldReplace(who, method, args);
        }
    }

    private static class PendingJobHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            int jobIdIndex = 0;
            if (FeatureFlags.isAtLeastU() && args != null && args.length > 1 && args[1] instanceof Integer) {
                jobIdIndex = 1;
            }

            int jobId = (int) args[jobIdIndex];
            // The id is passed as given, without mapJobId as in CancelHook, and whatever
            // getPendingJob returns becomes the result in every process.
            JobInfo jobInfo = JobManager.get().getPendingJob(jobId);
            setResult(jobInfo);
            return true;
        }
    }

    private static class AllPendingJobsHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            final List<JobInfo> allPendingJobs = JobManager.get().getAllPendingJobs();
            // From Q on the list is wrapped in a ParceledListSlice; earlier versions get the List
            // itself, and the call arguments are not read.
            if (FeatureFlags.isAtLeastQ()) {
                setResult(ParceledListSlice.ctor.newInstance(allPendingJobs));
            } else {
                setResult(allPendingJobs);
            }
            return true;
        }
    }
}
