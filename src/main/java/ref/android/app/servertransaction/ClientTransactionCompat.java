package ref.android.app.servertransaction;

import android.os.IBinder;
import java.util.List;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.app.servertransaction.ClientTransaction.
 */
public class ClientTransactionCompat {
    public static Class<?> TYPE = RefClass.load(ClientTransactionCompat.class, "android.app.servertransaction.ClientTransaction");
    public static FieldRef<List<Object>> mActivityCallbacks;
    public static FieldRef<IBinder> mActivityToken;
}
