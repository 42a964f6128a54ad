package com.welrovex.dkplat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.welrovex.chaos.UtilsTest;
import com.welrovex.chaos.cache.util.CacheCleaner;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.VirtualDirs;
import com.welrovex.chaosapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    String pkg;
    File dataFile;
    File extFile;

    @Before
    public void setUp() {
        pkg = CRuntime.pluginPackage;
        dataFile = new File(VirtualDirs.getAppDataDir(pkg), "files/a.txt");
        extFile = new File(VirtualDirs.getExternalAppDir(pkg), "files/b.txt");
        CacheCleaner.deleteQuietly(VirtualDirs.getBaseDir());
        PluginPrefs.putLong("LAST_BACK_TIME", 0L);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
    }

    static void write(File file, String text) {
        file.getParentFile().mkdirs();
        assertTrue(CacheCleaner.writeString(file, text));
    }

    public static void waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void clearingCachesKeepsData() throws Exception {
        File appDir = VirtualDirs.getAppDataDir(pkg);
        write(dataFile, "data");
        write(new File(appDir, "shared_prefs/p.xml"), "<map/>");
        write(new File(appDir, "cache/c.tmp"), "cache");
        write(new File(VirtualDirs.getExternalAppDir(pkg), "cache/e.tmp"), "cache");
        VirtualDirs.deleteAppCaches(pkg);
        assertFalse(new File(appDir, "cache").exists());
        assertFalse(new File(VirtualDirs.getExternalAppDir(pkg), "cache").exists());
        assertEquals("data\r\n", CacheCleaner.readFile(dataFile));
        assertTrue(new File(appDir, "shared_prefs/p.xml").exists());

        // the host's per-process caches: only proc_* and comm_* go, on a thread of their own
        File hostCache = RuntimeEnvironment.getApplication().getCacheDir();
        write(new File(hostCache, "proc_1"), "x");
        write(new File(hostCache, "keep.bin"), "x");
        CacheCleaner.clearProcCache(RuntimeEnvironment.getApplication());
        waitFor(() -> !new File(hostCache, "proc_1").exists());
        assertTrue(new File(hostCache, "keep.bin").exists());
    }

    @Test
    public void clearCacheWipesTheClonedAppsDirs() {
        write(dataFile, "data");
        write(extFile, "beta");
        // a cloned app other than the selectively cleaned one loses its dirs whole
        assertTrue(CacheCleaner.clearCache(pkg) >= 8);
        assertFalse(dataFile.exists());
        assertFalse(extFile.exists());
    }

    public static PluginBackupActivity start() throws Exception {
        PluginBackupActivity a = Robolectric.buildActivity(PluginBackupActivity.class).setup().get();
        waitFor(() -> !a.loadingBackupSpace && a.calBackSpaceView.getText().length() > 0);
        return a;
    }

    public static void awaitToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    @Test
    public void backupRestoreDelete() throws Exception {
        write(dataFile, "alpha");
        write(extFile, "beta");
        PluginBackupActivity a = start();
        assertEquals(View.GONE, a.existBackDelView.getVisibility());

        a.findViewById(R.id.tv_btn_back).performClick();
        awaitToast("数据备份成功");
        assertNotEquals(0L, PluginPrefs.getLong("LAST_BACK_TIME", 0L));
        assertEquals(View.VISIBLE, a.existBackDelView.getVisibility());

        CacheCleaner.deleteQuietly(dataFile);
        CacheCleaner.deleteQuietly(extFile);
        a.findViewById(R.id.tv_btn_restore).performClick();
        a.restoreTipDialog.findViewById(R.id.tv_btn_ok).performClick();
        awaitToast("数据恢复成功");
        assertEquals("alpha\r\n", CacheCleaner.readFile(dataFile));
        assertEquals("beta\r\n", CacheCleaner.readFile(extFile));

        a.existBackDelView.performClick();
        a.delTipDialog.findViewById(R.id.tv_btn_ok).performClick();
        awaitToast("备份数据已删除");
        assertFalse(VirtualDirs.getBaseDir().exists());
        assertEquals(0L, PluginPrefs.getLong("LAST_BACK_TIME", 0L));
        assertEquals(View.GONE, a.existBackDelView.getVisibility());

        // with no backup, restore is refused
        a.findViewById(R.id.tv_btn_restore).performClick();
        assertEquals("没有备份数据", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedRestoreAndBackupEndTheirDialogs() throws Exception {
        write(dataFile, "alpha");
        PluginBackupActivity a = start();
        a.findViewById(R.id.tv_btn_back).performClick();
        awaitToast("数据备份成功");

        // a file the restore cannot copy back: it fails, and its dialog goes
        File socket = UtilsTest.leaveSocket(new File(VirtualDirs.getDataDir(), "files/ipc.sock"));
        a.findViewById(R.id.tv_btn_restore).performClick();
        a.restoreTipDialog.findViewById(R.id.tv_btn_ok).performClick();
        awaitToast("数据恢复异常");
        assertFalse(a.progressDialog.isShowing());

        // a file the next backup cannot copy: it fails, its dialog goes, and the old backup's time with the old backup
        java.nio.file.Files.move(socket.toPath(), new File(VirtualDirs.getAppDataDir(pkg), "files/ipc.sock").toPath());
        a.findViewById(R.id.tv_btn_back).performClick();
        a.backupTipDialog.findViewById(R.id.tv_btn_ok).performClick();
        awaitToast("备份异常");
        assertFalse(a.progressDialog.isShowing());
        a.findViewById(R.id.tv_btn_restore).performClick();
        assertEquals("没有备份数据", ShadowToast.getTextOfLatestToast());
        CacheCleaner.deleteQuietly(VirtualDirs.getAppDataDir(pkg));
    }

    @Test
    public void nothingToBackUp() throws Exception {
        CacheCleaner.deleteQuietly(VirtualDirs.getAppDataDir(pkg));
        CacheCleaner.deleteQuietly(VirtualDirs.getDeviceEncryptedDir(pkg));
        CacheCleaner.deleteQuietly(VirtualDirs.getExternalAppDir(pkg));
        CacheCleaner.deleteQuietly(VirtualDirs.getRootSdcardDir());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
        PluginBackupActivity a = start();
        // nothing to copy: the estimate is 0, the free-space check is skipped, an empty backup is made
        assertEquals(0L, a.requiredSpace);
        a.findViewById(R.id.tv_btn_back).performClick();
        awaitToast("数据备份成功");
        assertEquals(0L, CacheCleaner.sizeOf(VirtualDirs.getBaseDir()));
        assertNotEquals(0L, PluginPrefs.getLong("LAST_BACK_TIME", 0L));
    }

    @Test
    public void backupNeedsFreeSpace() throws Exception {
        write(dataFile, "alpha");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
        PluginBackupActivity a = start();
        a.findViewById(R.id.tv_btn_back).performClick();
        assertEquals("手机空间不足", ShadowToast.getTextOfLatestToast());
        assertEquals(0L, PluginPrefs.getLong("LAST_BACK_TIME", 0L));
    }
}
