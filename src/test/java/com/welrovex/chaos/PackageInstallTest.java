package com.welrovex.chaos;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.welrovex.chaos.app.proxy.ChaosPackageManager;
import com.welrovex.chaos.app.proxy.ConfigStore;
import com.welrovex.chaos.host.packages.PackageCacheService;
import com.welrovex.chaos.host.packages.PackageManagerService;
import com.welrovex.chaos.host.packages.PackageParser;
import com.welrovex.chaos.host.provider.ServiceProvider;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.StubIntents;
import com.welrovex.chaos.parcel.ChaosPackageInfo;
import com.welrovex.chaos.parcel.InstallManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Installs the stand-in cloned app into the virtual space and takes it out again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackageInstallTest {

    @Before
    public void setUp() {
        CRuntime.init(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(ServiceProvider.class, StubIntents.serviceProviderClass);
    }

    @Test
    public void installQueryRestartUninstall() throws Exception {
        PackageInfo host = ClonedApp.install();
        ChaosPackageManager cpm = ChaosPackageManager.getInstance();
        assertEquals(0, cpm.installPackage(ClonedApp.PACKAGE));
        ChaosPackageInfo info = cpm.getPackageInfo(ClonedApp.PACKAGE);
        assertEquals(host.versionCode, info.versionCode);
        assertEquals("1.2", info.versionName);
        assertEquals(CRuntime.use64Bit, info.use64Bit);

        Intent launch = PackageManagerService.getInstance().getLaunchIntent(ClonedApp.PACKAGE);
        assertEquals(ClonedApp.MAIN_ACTIVITY, launch.getComponent().getClassName());

        // a component with a process of its own keeps it; the others run in the app's
        PackageParser parser = PackageParser.create(CRuntime.hostContext, info.apkPath, 1);
        for (ProviderInfo provider : parser.getProviderInfos()) {
            assertEquals(ClonedApp.PACKAGE + (provider.name.endsWith(".FarItems") ? ":far" : ""), provider.processName);
        }

        // the package holds a whitelisted permission as the host does, and no signature permission of a package signed otherwise
        String hostPackage = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals(PackageManager.PERMISSION_GRANTED, ConfigStore.get().checkPermission("android.permission.INTERNET", ClonedApp.PACKAGE));
        assertEquals(PackageManager.PERMISSION_GRANTED, PackageManagerService.getInstance().checkPermission("android.permission.INTERNET", ClonedApp.PACKAGE, hostPackage));
        assertEquals(PackageManager.PERMISSION_DENIED, PackageManagerService.getInstance().checkPackageSignature(hostPackage, ClonedApp.PACKAGE));

        // the packages file is written after 100 ms; a new service reads it back
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        PackageCacheService restarted = new PackageCacheService();
        assertEquals(3, restarted.getPackage(ClonedApp.PACKAGE).versionCode);

        InstallManager.getInstance().uninstall(ClonedApp.PACKAGE, null);
        assertNull(cpm.getPackageInfo(ClonedApp.PACKAGE));
        assertFalse(cpm.isAppInstalled(ClonedApp.PACKAGE));
    }

    @Test
    public void missingOrBrokenArchiveFails() throws Exception {
        ChaosPackageManager cpm = ChaosPackageManager.getInstance();
        // not on the device at all
        assertEquals(2, cpm.installPackage(ClonedApp.PACKAGE));
        // on the device, but its archive is gone (a path never loaded: Robolectric keeps each archive
        // it loaded by path, so deleting a loaded one would go unnoticed by the platform's parser)
        File apk = ClonedApp.buildApk(new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken"));
        PackageInfo broken = ClonedApp.install(apk);
        broken.applicationInfo.sourceDir = broken.applicationInfo.publicSourceDir = new File(apk.getParent(), "gone.apk").getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(broken);
        assertEquals(-1, cpm.installPackage(ClonedApp.PACKAGE));
        assertNull(cpm.getPackageInfo(ClonedApp.PACKAGE));
    }
}
