package com.welrovex.chaos.client.job;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.os.VirtualDirs;
import com.welrovex.chaos.plugin.hook.base.IBinderImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ref.android.app.job.IJobScheduler;
import ref.android.app.job.IJobSchedulerStub;
import ref.android.content.pm.ParceledListSliceRef;
import ref.android.os.ServiceManagerRef;

/**
 * The cloned app's jobs as JobSchedulerHook hands them over: each job id of the app is mapped to
 * a stub id under which the job is scheduled with the system for JobStub. The mapping is kept in
 * VirtualDirs.getJobListFile(), so every process of the app and every restart sees the same ids.
 * Calls go to the system scheduler's own binder, past the hook.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobManager {
    private static JobManager instance;

    // app job id -> record
    private final Map<Integer, JobRecord> jobs = new HashMap<>();
    private Object scheduler;

    public static synchronized JobManager get() {
        if (instance == null) {
            instance = new JobManager();
        }
        return instance;
    }

    /** Reads the mapping again, as another process of the app may have changed it. */
    public synchronized void prepare() {
        jobs.clear();
        File file = VirtualDirs.getJobListFile();
        if (!file.exists()) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            if (in.read(bytes) == bytes.length) {
                parcel.unmarshall(bytes, 0, bytes.length);
                parcel.setDataPosition(0);
                int count = parcel.readInt();
                for (int i = 0; i < count; i++) {
                    JobRecord r = new JobRecord();
                    r.appId = parcel.readInt();
                    r.stubId = parcel.readInt();
                    r.service = ComponentName.readFromParcel(parcel);
                    jobs.put(r.appId, r);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Returns the stub id for the app's job, keeping the one the app's id already has. Must be
     * called with the job as the app built it, before its id and service are rewritten.
     */
    public synchronized int allocateJobId(JobInfo jobInfo) {
        JobRecord r = jobs.get(jobInfo.getId());
        if (r == null) {
            r = new JobRecord();
            r.appId = jobInfo.getId();
            r.stubId = 1;
            while (findByStubId(r.stubId) != null) {
                r.stubId++;
            }
            jobs.put(r.appId, r);
        }
        r.service = jobInfo.getService();
        save();
        return r.stubId;
    }

    /** Schedules the rewritten job (stub id, JobStub) with the system. */
    public synchronized void schedule(JobInfo jobInfo) {
        if (FeatureFlags.isAtLeastU()) {
            IJobScheduler.schedule.invoke(getScheduler(), null, jobInfo);
        } else {
            IJobScheduler.schedule.invoke(getScheduler(), jobInfo);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public synchronized void enqueue(JobInfo jobInfo, JobWorkItem work) {
        if (FeatureFlags.isAtLeastU()) {
            IJobScheduler.enqueue.invoke(getScheduler(), null, jobInfo, work);
        } else {
            IJobScheduler.enqueue.invoke(getScheduler(), jobInfo, work);
        }
    }

    /** The stub id of the app's job id, or -1 when the app has no such job. */
    public synchronized int mapJobId(int appId) {
        prepare();
        JobRecord r = jobs.get(appId);
        return r != null ? r.stubId : -1;
    }

    /** The app's job (its own id and service) scheduled under this stub id, or null. */
    public synchronized JobRecord findJob(int stubId) {
        prepare();
        return findByStubId(stubId);
    }

    /** Cancels the job with this stub id and forgets its mapping. */
    public synchronized void cancel(int stubId) {
        prepare();
        if (FeatureFlags.isAtLeastU()) {
            IJobScheduler.cancel.invoke(getScheduler(), null, stubId);
        } else {
            IJobScheduler.cancel.invoke(getScheduler(), stubId);
        }
        JobRecord r = findByStubId(stubId);
        if (r != null) {
            jobs.remove(r.appId);
            save();
        }
    }

    public synchronized void cancelAll() {
        IJobScheduler.cancelAll.invoke(getScheduler());
        jobs.clear();
        save();
    }

    /** The system's pending job for the app's id, shown with the app's own id and service. */
    public synchronized JobInfo getPendingJob(int appId) {
        prepare();
        JobRecord r = jobs.get(appId);
        if (r == null) {
            return null;
        }
        JobInfo jobInfo;
        if (FeatureFlags.isAtLeastU()) {
            jobInfo = IJobScheduler.getPendingJob.invoke(getScheduler(), null, r.stubId);
        } else {
            jobInfo = IJobScheduler.getPendingJob.invoke(getScheduler(), r.stubId);
        }
        if (jobInfo != null) {
            r.restore(jobInfo);
        }
        return jobInfo;
    }

    /** The system's pending jobs that belong to the app, shown with the app's ids and services. */
    @SuppressWarnings("unchecked")
    public synchronized List<JobInfo> getAllPendingJobs() {
        prepare();
        List<JobInfo> pending;
        if (FeatureFlags.isAtLeastU()) {
            pending = ParceledListSliceRef.getList.invoke(IJobScheduler.getAllPendingJobsInNamespace.invoke(getScheduler(), (Object) null));
        } else if (FeatureFlags.isAtLeastQ()) {
            pending = ParceledListSliceRef.getList.invoke(IJobScheduler.getAllPendingJobs.invoke(getScheduler()));
        } else {
            pending = (List<JobInfo>) IJobScheduler.getAllPendingJobs.invoke(getScheduler());
        }
        List<JobInfo> result = new ArrayList<>();
        for (JobInfo jobInfo : pending) {
            JobRecord r = findByStubId(jobInfo.getId());
            if (r != null) {
                r.restore(jobInfo);
                result.add(jobInfo);
            }
        }
        return result;
    }

    /** The system's IJobScheduler itself; the service cache holds the hook's wrapper of it. */
    private Object getScheduler() {
        if (scheduler == null) {
            IBinder binder = ServiceManagerRef.checkService.invoke(Context.JOB_SCHEDULER_SERVICE);
            if (binder instanceof IBinderImpl) {
                binder = ((IBinderImpl) binder).getDelegate();
            }
            scheduler = IJobSchedulerStub.asInterface.invoke(binder);
        }
        return scheduler;
    }

    private JobRecord findByStubId(int stubId) {
        for (JobRecord r : jobs.values()) {
            if (r.stubId == stubId) {
                return r;
            }
        }
        return null;
    }

    private void save() {
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = new FileOutputStream(VirtualDirs.getJobListFile())) {
            parcel.writeInt(jobs.size());
            for (JobRecord r : jobs.values()) {
                parcel.writeInt(r.appId);
                parcel.writeInt(r.stubId);
                ComponentName.writeToParcel(r.service, parcel);
            }
            out.write(parcel.marshall());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
    }

    public static class JobRecord {
        public int appId;
        int stubId;
        // the app's own job service
        public ComponentName service;

        void restore(JobInfo jobInfo) {
            ref.android.app.job.JobInfo.jobId.set(jobInfo, appId);
            ref.android.app.job.JobInfo.service.set(jobInfo, service);
        }
    }
}
