package ref.android.app.job;

import android.content.ComponentName;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.app.job.JobInfo.
 */
public class JobInfo {
    public static Class<?> TYPE = RefClass.load(JobInfo.class, "android.app.job.JobInfo");
    public static FieldRef<Integer> jobId;
    public static FieldRef<ComponentName> service;
}
