package com.welrovex.chaos;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class PackageInstallTest {
    @Test
    public void experiment() throws Exception {
        PackageInfo info = ClonedApp.install();
        System.out.println("XX " + info.versionCode + " " + info.versionName + " " + info.activities + " " + info.applicationInfo.sourceDir);
        PackageInfo back = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(ClonedApp.PACKAGE, 0);
        System.out.println("XX " + back.applicationInfo.publicSourceDir);
        android.content.pm.PackageParser pp = new android.content.pm.PackageParser();
        android.content.pm.PackageParser.Package pkg = pp.parsePackage(new File(back.applicationInfo.publicSourceDir), 0);
        System.out.println("XX " + pkg.packageName + " " + pkg.activities.get(0).className + " " + pkg.activities.get(0).intents);
        android.content.pm.ActivityInfo ai = android.content.pm.PackageParser.generateActivityInfo(pkg.activities.get(0), 0, android.content.pm.pkg.FrameworkPackageUserState.DEFAULT, 0);
        System.out.println("XX " + ai + " " + ai.applicationInfo.sourceDir);
        try { pp.parsePackage(new File("/nonexist.apk"), 0); } catch (Exception e) { System.out.println("XX " + e); }
    }
}
