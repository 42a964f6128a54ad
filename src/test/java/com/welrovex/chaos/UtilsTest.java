package com.welrovex.chaos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.welrovex.chaos.cache.common.IntentUtils;
import com.welrovex.chaos.cache.env.BundleUtils;
import com.welrovex.chaos.cache.util.CacheCleaner;
import com.welrovex.chaos.cache.util.MigrationUtils;
import com.welrovex.chaos.cache.util.ZipUtils;
import com.welrovex.chaos.os.StubIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** CacheCleaner.migrateData zips its "migrate" temp dir; DownloadThread2 unzips and reads "migrate/user" etc. */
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
}
