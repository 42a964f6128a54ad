package ref.android.os;

import android.os.IBinder;
import java.util.Map;

import ref.RefClass;
import ref.ReferenceHolder;
import ref.StaticMethodRef;

/**
 * Mirror of android.os.ServiceManager.
 */
public class ServiceManagerRef {
    public static Class<?> TYPE = RefClass.load(ServiceManagerRef.class, "android.os.ServiceManager");
    public static StaticMethodRef<IBinder> checkService;
    public static ReferenceHolder<Map<String, IBinder>> sCache;
}
