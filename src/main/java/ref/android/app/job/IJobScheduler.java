package ref.android.app.job;

import ref.RefClass;
import ref.RefMethod;

/**
 * Mirror of android.app.job.IJobScheduler. From U on, schedule, enqueue, cancel and
 * getPendingJob take the job namespace as their first argument.
 */
public class IJobScheduler {
    public static Class<?> TYPE = RefClass.load(IJobScheduler.class, "android.app.job.IJobScheduler");
    public static RefMethod<Integer> schedule;
    public static RefMethod<Integer> enqueue;
    public static RefMethod<Void> cancel;
    public static RefMethod<Void> cancelAll;
    public static RefMethod<android.app.job.JobInfo> getPendingJob;
    // a List before Q, a ParceledListSlice from Q, a map of namespaces from U
    public static RefMethod<Object> getAllPendingJobs;
    public static RefMethod<Object> getAllPendingJobsInNamespace;
}
