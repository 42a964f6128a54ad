package ref.android.app.job;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.job.IJobScheduler.Stub.
 */
public class IJobSchedulerStub {
    public static Class<?> TYPE = RefClass.load(IJobSchedulerStub.class, "android.app.job.IJobScheduler$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
