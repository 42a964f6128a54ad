package com.welrovex.chaos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.welrovex.chaos.cache.common.IntentUtils;
import com.welrovex.chaos.cache.env.BundleUtils;
import com.welrovex.chaos.cache.util.CacheCleaner;
import com.welrovex.chaos.cache.util.MigrationUtils;
import com.welrovex.chaos.cache.util.ZipUtils;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.StubIntents;
import com.welrovex.chaos.os.VirtualDirs;
import com.welrovex.chaos.plugclient.Config;
import com.welrovex.chaos.plugin.hook.jni.CNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** CacheCleaner.migrateData zips its "migrate" temp dir; MigrationDownloadThread unzips and reads "migrate/user" etc. */
    @Test
    public void migrationZipRoundTripKeepsMigratePrefix() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File migrateTmp = new File(context.getCacheDir(), "migrate");
        new File(migrateTmp, "user/shared_prefs").mkdirs();
        new File(migrateTmp, "user_de").mkdirs();
        new File(migrateTmp, "external").mkdirs();
        Files.write(new File(migrateTmp, "user/shared_prefs/a.xml").toPath(), "<map/>".getBytes("UTF-8"));
        new File(migrateTmp, "user_de/empty").createNewFile();
        File migrateZip = CacheCleaner.getMigrateZipFile();
        MigrationUtils.zipFolder(migrateTmp.getAbsolutePath(), migrateZip.getAbsolutePath());

        File unzipFolder = new File(context.getCacheDir(), "migrate_zip");
        unzipFolder.mkdirs();
        ZipUtils.unzip(migrateZip.getAbsolutePath(), unzipFolder.getAbsolutePath());
        assertEquals("<map/>", new String(Files.readAllBytes(
                new File(unzipFolder, "migrate/user/shared_prefs/a.xml").toPath()), "UTF-8"));
        assertTrue(new File(unzipFolder, "migrate/user_de/empty").isFile());
        assertTrue(new File(unzipFolder, "migrate/external").isDirectory());
    }

    /** CRuntime.init reads the host's manifest meta-data through BundleUtils. */
    @Test
    public void bundleUtilsReadsManifestMetaData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bundle bd = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).applicationInfo.metaData;
        assertEquals("com.sample.clonedapp", BundleUtils.getString(bd, "PLUGIN_PACKAGE", ""));
        assertEquals("Cloned App", BundleUtils.getString(bd, "PLUGIN_NAME", ""));
        assertEquals("1", BundleUtils.getAsString(bd, "PLUGIN_ID", ""));
        assertEquals(1, BundleUtils.getInt(bd, "CORE_VERSION", 0));
        assertEquals(1, BundleUtils.getInt(bd, "SDCARD_VIRTUAL", 0));
        assertEquals("x", BundleUtils.getString(bd, "MISSING", "x"));

        Bundle b = new Bundle();
        b.putString("n", " 12 ");
        b.putString("bad", "abc");
        assertEquals(12, BundleUtils.getInt(b, "n", 0));
        assertEquals(7, BundleUtils.getInt(b, "bad", 7));
    }

    /** AppManager.registerReceiverRecord hands back the filter without the virtual space's action prefix. */
    @Test
    public void restoreFilterStripsPlugActionPrefix() {
        IntentFilter filter = new IntentFilter(StubIntents.ensurePlugPrefix("com.sample.PING"));
        filter.addAction("android.intent.action.VIEW");
        IntentUtils.restoreFilter(filter);
        assertEquals(2, filter.countActions());
        assertTrue(filter.hasAction("com.sample.PING"));
        assertTrue(filter.hasAction("android.intent.action.VIEW"));
        assertFalse(filter.hasAction(StubIntents.plugActionPrefix + "com.sample.PING"));
    }

    /** CNative.getRedirectedPath moves the cloned app's real paths into its virtual dirs, and no other path. */
    @Test
    public void redirectedPathsGoToVirtualDirs() {
        String pkg = "com.sample.clonedapp";
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        CNative.redirectIO(info);
        String data = VirtualDirs.getAppDataDir(pkg).getPath();
        assertEquals(data + "/files/a", CNative.getRedirectedPath("/data/data/" + pkg + "/files/a"));
        assertEquals(data + "/files/a", CNative.getRedirectedPath("/data/user/0/" + pkg + "/files/a"));
        // the app's real data dir here, next to the host's
        assertEquals(data, CNative.getRedirectedPath(new File(RuntimeEnvironment.getApplication().getDataDir().getParentFile(), pkg).getPath()));
        assertEquals(VirtualDirs.getDeviceEncryptedDir(pkg) + "/files/b", CNative.getRedirectedPath("/data/user_de/0/" + pkg + "/files/b"));
        String ext = VirtualDirs.getExternalRoot().getPath().split("/Android/data/")[0];
        assertEquals(VirtualDirs.getExternalAppDir(pkg) + "/files/c", CNative.getRedirectedPath(ext + "/Android/data/" + pkg + "/files/c"));
        assertEquals(VirtualDirs.getRootSdcardDir() + "/DCIM/d.jpg", CNative.getRedirectedPath(ext + "/DCIM/d.jpg"));
        // the host's own dirs, the virtual ones among them, and system paths stay
        assertEquals(VirtualDirs.getRootSdcardDir().getPath(), CNative.getRedirectedPath(VirtualDirs.getRootSdcardDir().getPath()));
        assertEquals("/system/fonts/e.ttf", CNative.getRedirectedPath("/system/fonts/e.ttf"));
    }

    /** migrateData copies the cloned app's dirs and zips them; a file it cannot read fails the migration. */
    @Test
    public void migrationFailsOnAFileItCannotCopy() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File socket = leaveSocket(new File(VirtualDirs.getAppDataDir(CRuntime.pluginPackage), "files/ipc.sock"));
        assertFalse(CacheCleaner.migrateData(context));
        socket.delete();
    }

    /** A local socket the app left in a dir: it cannot be opened for reading, so it cannot be copied. */
    public static File leaveSocket(File socket) throws Exception {
        socket.getParentFile().mkdirs();
        // (made at a short path first: the app's path is longer than a socket address may be)
        File made = new File(Files.createTempDirectory("s").toFile(), "ipc.sock");
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(made.toPath()));
        server.close();
        Files.move(made.toPath(), socket.toPath());
        return socket;
    }

    /** clearCache (not the selective kind) empties the virtual data dir and counts what it held. */
    @Test
    public void clearCacheRemovesVirtualDataDir() throws Exception {
        File redirected = new File(VirtualDirs.getVirtualRootDir(), "data/data/" + CRuntime.pluginPackage + "/files/a.txt");
        redirected.getParentFile().mkdirs();
        Files.write(redirected.toPath(), new byte[4096]);
        assertTrue(CacheCleaner.clearCache(CRuntime.pluginPackage) >= 4096);
        assertFalse(redirected.exists());
    }

    /** A landscape activity launches in the landscape stub, which is one of the engine's stubs. */
    @Test
    public void landscapeActivityStubIsPluginStub() {
        ActivityInfo info = new ActivityInfo();
        info.packageName = "com.sample.clonedapp";
        info.name = "com.sample.clonedapp.Game";
        info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        Intent stub = StubIntents.createActivityStubIntent(0, new Intent(), info.packageName, null, info, null, null, false, 0, 0);
        assertTrue(StubIntents.isPluginStubIntent(stub));
    }

    /** Two binder threads ask for the process's Config before it exists: both get the same one. */
    @Test
    public void configIsMadeOnceForConcurrentCallers() throws Exception {
        ReflectionHelpers.setStaticField(Config.class, "sInstance", null);
        final Config[] other = new Config[1];
        Thread binder = new Thread(() -> other[0] = Config.getInstance());
        Config first;
        synchronized (Config.class) {
            // the other thread waits to create it while this one does
            binder.start();
            while (binder.isAlive() && binder.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            first = Config.getInstance();
        }
        binder.join();
        assertSame(first, other[0]);
    }
}
