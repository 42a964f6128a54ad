package com.welrovex.chaos;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.android.app.InstrumentationProxy;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in cloned app for tests: an APK packed by aapt from src/test/resources/clonedapp,
 * installed into Robolectric's package manager with its sourceDir as a real installed app is.
 */
public class ClonedApp {
    public static final String PACKAGE = "com.sample.clonedapp";
    public static final String MAIN_ACTIVITY = "com.sample.clonedapp.MainActivity";

    /** Packs the manifest into dir/clonedapp.apk with aapt. */
    public static File buildApk(File dir) throws Exception {
        return buildApk(dir, 35);
    }

    /** Packs the manifest with the given targetSdkVersion, and a native library at each given lib/<abi>/ path. */
    public static File buildApk(File dir, int targetSdk, String... libs) throws Exception {
        File source = new File(ClonedApp.class.getClassLoader().getResource("clonedapp/AndroidManifest.xml").toURI());
        File manifest = new File(dir, "AndroidManifest.xml");
        File apk = new File(dir, "clonedapp.apk");
        dir.mkdirs();
        String text = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
        Files.write(manifest.toPath(), text.replace("targetSdkVersion=\"35\"", "targetSdkVersion=\"" + targetSdk + "\"").getBytes(StandardCharsets.UTF_8));
        aapt(dir, "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        if (!apk.isFile()) {
            throw new IllegalStateException("aapt failed for " + manifest);
        }
        for (String lib : libs) {
            File file = new File(dir, lib);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[]{0x7f, 'E', 'L', 'F'});
            aapt(dir, "add", apk.getPath(), lib);
        }
        return apk;
    }

    private static void aapt(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(args));
        command.add(0, "aapt");
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + command);
        }
    }

    /** Ends a test in which this process ran the cloned app, as the main process again. */
    public static void endProcess() {
        // Robolectric finishes the instrumentation it put in place, not the process's proxy
        ref.android.app.ActivityThread.mInstrumentation.set(CRuntime.activityThread, InstrumentationProxy.getOriInstrumentation());
        CRuntime.processType = CRuntime.ProcessType.MAIN;
        // the cloned app's network security provider belongs to its process, not to later tests
        java.security.Security.removeProvider("AndroidNSSP");
        // so is the thread's class loader, which the cloned app's start set to its own
        Thread.currentThread().setContextClassLoader(ClonedApp.class.getClassLoader());
    }

    /** Builds the APK in the app's cache dir and installs it on the Robolectric device. */
    public static PackageInfo install() throws Exception {
        return install(buildApk(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clonedapp")));
    }

    /** Installs the given archive as the cloned app; its launcher activity resolves on the host. */
    public static PackageInfo install(File apk) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES | PackageManager.GET_PROVIDERS);
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        // a phone gives every installed app a data dir; Robolectric leaves it unset
        info.applicationInfo.dataDir = new File(RuntimeEnvironment.getApplication().getDataDir().getParentFile(), PACKAGE).getPath();
        ActivityInfo[] activities = info.activities;
        // Robolectric keeps intent filters only for components added one by one after the package.
        info.activities = null;
        shadowOf(pm).installPackage(info);
        for (ActivityInfo activity : activities) {
            shadowOf(pm).addOrUpdateActivity(activity);
        }
        ComponentName main = new ComponentName(PACKAGE, MAIN_ACTIVITY);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        return info;
    }
}
