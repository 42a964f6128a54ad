package ref.android.os;

import android.os.IBinder;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.os.ServiceManager.
 */
public class ServiceManager {
    public static Class<?> TYPE = RefClass.load(ServiceManager.class, "android.os.ServiceManager");
    public static StaticMethodRef<IBinder> checkService;
}
