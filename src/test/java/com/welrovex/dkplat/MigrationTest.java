package com.welrovex.dkplat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welrovex.chaos.cache.util.CacheCleaner;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.VirtualDirs;
import com.welrovex.chaosapp.R;
import com.welrovex.chaosapp.TestDevice;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    @ClassRule
    public static final ExternalResource receiverExports = TestDevice.receiverExportValidation();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // both "phones" are this machine: the wifi address is the loopback one
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    static void waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** What a camera reads off the screen: the transparent background shows white. */
    static String readQr(Bitmap qr) throws Exception {
        int w = qr.getWidth(), h = qr.getHeight();
        int[] px = new int[w * h];
        qr.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            if (px[i] >>> 24 == 0) {
                px[i] = 0xffffffff;
            }
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    @Test
    public void oldPhoneToNewPhone() throws Exception {
        String pkg = CRuntime.pluginPackage;
        File dataFile = new File(VirtualDirs.getAppDataDir(pkg), "shared_prefs/a.xml");
        File extFile = new File(VirtualDirs.getExternalAppDir(pkg), "files/b.txt");
        File deFile = new File(VirtualDirs.getDeviceEncryptedDir(pkg), "files/c.txt");
        File sdcardFile = new File(VirtualDirs.getRootSdcardDir(), "d.txt");
        File[] dirs = {VirtualDirs.getDeviceEncryptedDir(pkg), VirtualDirs.getAppDataDir(pkg), VirtualDirs.getExternalAppDir(pkg), VirtualDirs.getRootSdcardDir()};
        BackupTest.write(dataFile, "alpha");
        BackupTest.write(extFile, "beta");
        BackupTest.write(deFile, "gamma");
        BackupTest.write(sdcardFile, "delta");

        MigrateEntryActivity entry = Robolectric.buildActivity(MigrateEntryActivity.class).setup().get();
        entry.findViewById(R.id.ll_btn_old).performClick();
        MigrateOldActivity old = next(entry, MigrateOldActivity.class);
        waitFor(() -> old.server != null && old.server.wasStarted() && old.qrImage.getDrawable() != null);
        String scanned = readQr(((BitmapDrawable) old.qrImage.getDrawable()).getBitmap());
        assertEquals(old.localUrl, scanned);
        assertEquals("127.0.0.1:" + old.port, scanned);

        entry.findViewById(R.id.ll_btn_new).performClick();
        MigrateNewActivity neu = next(entry, MigrateNewActivity.class);
        waitFor(() -> neu.server != null && neu.server.wasStarted());
        assertNotEquals(old.port, neu.port);

        // the camera reads the old phone's code: handshake over /new
        assertTrue(com.king.zxing.CaptureHelper.scan(scanned));
        // started activities are one list, newest first: the old side starts its screen before it answers
        waitFor(() -> shadowOf(neu).peekNextStartedActivity() != null
                && MigrateNewNextActivity.class.getName().equals(shadowOf(neu).peekNextStartedActivity().getComponent().getClassName()));
        MigrateNewNextActivity newNext = next(neu, MigrateNewNextActivity.class);
        MigrateOldNextActivity oldNext = next(old, MigrateOldNextActivity.class);
        assertEquals(neu.hostAddress, oldNext.url);
        assertEquals(scanned, newNext.host);

        newNext.migrateButton.performClick();
        newNext.tipDialog.findViewById(R.id.tv_btn_ok).performClick();
        // once the old phone's zip is made, and before the main looper hands its address on, the
        // dirs play the new phone's: each holds a file of its own, which the migration overwrites
        File zipTmp = new File(old.getCacheDir(), "migrate");
        for (int i = 0; i < 1000 && !(CacheCleaner.getMigrateZipFile().exists() && !zipTmp.exists()); i++) {
            Thread.sleep(10);
        }
        for (File dir : dirs) {
            BackupTest.write(new File(dir, "own.txt"), "new phone");
        }
        waitFor(() -> newNext.migrationDone && oldNext.okLayout.getVisibility() == View.VISIBLE);

        // (one process plays both phones, so both screens hear each other's broadcasts)
        assertEquals(View.GONE, oldNext.statusLayout.getVisibility());
        assertFalse(oldNext.exitConfirmEnabled);
        assertEquals(View.VISIBLE, newNext.okText.getVisibility());
        // the new side emptied its dirs and filled them from the downloaded zip
        assertEquals("alpha\r\n", CacheCleaner.readFile(dataFile));
        assertEquals("beta\r\n", CacheCleaner.readFile(extFile));
        assertEquals("gamma\r\n", CacheCleaner.readFile(deFile));
        assertEquals("delta\r\n", CacheCleaner.readFile(sdcardFile));
        for (File dir : dirs) {
            assertFalse(new File(dir, "own.txt").exists());
        }
        // the download thread removes its unzip dir after it reports 100
        waitFor(() -> !new File(newNext.getCacheDir(), "migrate_zip").exists());

        newNext.migrateButton.performClick();
        assertTrue(newNext.isFinishing());
    }

    @Test
    public void downloadCutShortIsReportedAndDropped() throws Exception {
        // the old phone announces the whole zip, then its connection drops after a part of it
        ServerSocket old = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            for (int i = 0; i < 2; i++) {
                try (Socket s = old.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!request.readLine().isEmpty()) {
                    }
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes());
                } catch (IOException e) {
                }
            }
        }).start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MigrateNewNextActivity.class)
                .putExtra("url", "127.0.0.1:1").putExtra("device", "old phone")
                .putExtra("oriPkg", CRuntime.pluginPackage).putExtra("hostName", "old");
        MigrateNewNextActivity newNext = Robolectric.buildActivity(MigrateNewNextActivity.class, intent).setup().get();
        newNext.sendBroadcast(new Intent("chaos.migrate.ready").putExtra("downloadUrl", "http://127.0.0.1:" + old.getLocalPort() + "/download"));
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(newNext.getCacheDir(), "migrage.zip").exists());
        old.close();
    }

    @Test
    public void otherClonedAppIsRefused() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MigrateNewNextActivity.class)
                .putExtra("url", "127.0.0.1:1").putExtra("device", "old phone")
                .putExtra("oriPkg", "com.other.app").putExtra("hostName", "other");
        MigrateNewNextActivity newNext = Robolectric.buildActivity(MigrateNewNextActivity.class, intent).setup().get();
        newNext.migrateButton.performClick();
        assertEquals("分身不一致，无法迁移数据", ShadowToast.getTextOfLatestToast());
        assertNull(newNext.tipDialog);
        assertFalse(newNext.migrating);
    }
}
