package ref.android.app.job;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.app.job.JobParameters.
 */
public class JobParameters {
    public static Class<?> TYPE = RefClass.load(JobParameters.class, "android.app.job.JobParameters");
    public static FieldRef<Integer> jobId;
}
