package ref.android.content.pm.parser;

import android.content.pm.ActivityInfo;

import ref.FieldRef;
import ref.RefClass;

/**
 * Mirror of android.content.pm.PackageParser.Activity.
 */
public class ActivityRef {
    public static Class<?> TYPE = RefClass.load(ActivityRef.class, "android.content.pm.PackageParser$Activity");
    public static FieldRef<ActivityInfo> info;
}
