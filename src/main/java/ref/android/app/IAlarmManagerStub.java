package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.IAlarmManager.Stub.
 */
public class IAlarmManagerStub {
    public static Class<?> TYPE = RefClass.load(IAlarmManagerStub.class, "android.app.IAlarmManager$Stub");
    public static StaticMethodRef<IInterface> asInterface;
}
