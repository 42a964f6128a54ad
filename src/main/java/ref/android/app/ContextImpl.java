package ref.android.app;

import android.content.Context;
import java.io.File;

import ref.FieldRef;
import ref.RefClass;
import ref.RefMethod;
import ref.StaticMethodRef;

/**
 * Mirror of android.app.ContextImpl.
 */
public class ContextImpl {
    public static Class<?> TYPE = RefClass.load(ContextImpl.class, "android.app.ContextImpl");
    public static StaticMethodRef<Context> getImpl;
    public static RefMethod<Context> getReceiverRestrictedContext;
    public static FieldRef<String> mBasePackageName;
    public static FieldRef<File[]> mExternalCacheDirs;
    public static FieldRef<File[]> mExternalFilesDirs;
    public static FieldRef<String> mOpPackageName;
    public static FieldRef<Object> mPackageInfo;
    public static FieldRef<Object> mSync;
}
