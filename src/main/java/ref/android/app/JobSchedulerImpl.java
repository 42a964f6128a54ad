package ref.android.app;

import android.os.IInterface;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.app.JobSchedulerImpl.
 */
public class JobSchedulerImpl {
    public static Class<?> TYPE = RefClass.load(JobSchedulerImpl.class, "android.app.JobSchedulerImpl");
    public static FieldRef<IInterface> mBinder;
}
