package ref.android.app;

import ref.Params;
import ref.RefClass;
import ref.RefMethod;

/**
 * Mirror of android.app.ActivityThread (handleNewIntent(ActivityClientRecord, List) of P and later).
 */
public class NewIntentHandler {
    public static Class<?> TYPE = RefClass.load(NewIntentHandler.class, "android.app.ActivityThread");
    @Params({"android.app.ActivityThread$ActivityClientRecord", "java.util.List"})
    public static RefMethod<Void> handleNewIntent;
}
