package ref.android.app;

import ref.Params;
import ref.RefClass;
import ref.RefMethod;

/**
 * Mirror of android.app.ActivityThread (performNewIntents(IBinder, List, boolean) of N and O).
 */
public class NewIntentPerformer {
    public static Class<?> TYPE = RefClass.load(NewIntentPerformer.class, "android.app.ActivityThread");
    @Params({"android.os.IBinder", "java.util.List", "boolean"})
    public static RefMethod<Void> performNewIntents;
}
