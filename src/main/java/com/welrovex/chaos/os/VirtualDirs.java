/*
 * Works out the directory layout of the virtual environment under the host app's data dir and its
 * external files dir, creating most directories on demand. The static initializer reads
 * CRuntime.hostContext and CRuntime.packageName, so CRuntime.init must run before this class is
 * first touched. Internal layout is virtual/system, virtual/backup and virtual/data with
 * user/0/<pkg> and user_de/0/<pkg> for each app. App-level records go under virtual/data/app, and
 * external data goes under ExternalSdcard/<pkg>. The systemDir field (virtual/system) differs from
 * getSystemDir (virtual/data/app/system), and getDataRoot (virtual/data) differs from getDataDir
 * (virtual/backup/data).
 */
package com.welrovex.chaos.os;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.cache.util.CacheCleaner;
import com.welrovex.chaos.cache.util.IoUtils;

import java.io.File;

public class VirtualDirs {

    private static final File virtualRoot;
    private static final File dataDir;
    private static final File userDir;
    private static final File userDeDir;
    private static final File externalDir;
    private static File backupDir;
    private static File sdcardDir;
    private static File systemDir;

    static {
        Context context = CRuntime.hostContext;
        // External files dir of the host app, the parent of ExternalSdcard and VirtualSdcard.
        externalDir = context.getExternalFilesDir("");

        File dataRootFile = new File(context.getApplicationInfo().dataDir);
        virtualRoot = new File(dataRootFile, "virtual");
        CacheCleaner.ensureDir(virtualRoot);

        systemDir = new File(virtualRoot, "system");
        CacheCleaner.ensureDirQuietly(systemDir);

        backupDir = new File(virtualRoot, "backup");
        CacheCleaner.ensureDirQuietly(backupDir);

        // Starts on a shared-storage path per host package; resetSdcardDir can later switch it to
        // the external VirtualSdcard dir.
        sdcardDir = new File("/sdcard/dk_sdcard/" + CRuntime.packageName);
        CacheCleaner.ensureDir(sdcardDir);

        dataDir = new File(virtualRoot, "data");
        CacheCleaner.ensureDir(dataDir);

        userDir = new File(dataDir, "user");
        CacheCleaner.ensureDir(userDir);

        userDeDir = new File(dataDir, "user_de");
        CacheCleaner.ensureDir(userDeDir);

    }

    /**
     * Returns virtual/data/app/0/settings/settings.ini, creating the folder but not the file.
     */
    public static File getSettingsFile() {
        File appFile = VirtualDirs.getAppDir();
        File settingsPath = new File(appFile, "0" + File.separator + "settings");
        CacheCleaner.ensureDirQuietly(settingsPath);
        return new File(settingsPath, "settings.ini");
    }

    /**
     * Uses the systemDir field, giving virtual/system/session/<pid>.
     */
    public static File getSessionFile(int pid) {
        File sessionDir = new File(VirtualDirs.systemDir, "session");
        CacheCleaner.ensureDirQuietly(sessionDir);
        return new File(sessionDir, String.valueOf(pid));
    }

    /**
     * Nested in getSystemDir, so this is virtual/data/app/system/sync.
     */
    public static File getSyncDir() {
        File file = new File(getSystemDir(), "sync");
        CacheCleaner.ensureDir(file);
        return file;
    }

    public static File getSystemDir() {
        File file = new File(getAppDir(), "system");
        CacheCleaner.ensureDir(file);
        return file;
    }

    public static File getUserZeroDir() {
        return new File(userDir, "0");
    }

    public static File getUserRootDir() {
        return userDir;

    }

    public static File getRootSdcardDir() {
        File sdcardDir = new File(externalDir, "VirtualSdcard");
        CacheCleaner.ensureDir(sdcardDir);
        return sdcardDir;
    }

    /**
     * Removes the app's device-encrypted, internal data and external dirs entirely.
     */
    public static void deleteAppDirs(String packageName) {
        CacheCleaner.deleteQuietly(getDeviceEncryptedDir(packageName));
        CacheCleaner.deleteQuietly(getAppDataDir(packageName));
        CacheCleaner.deleteQuietly(getExternalAppDir(packageName));
    }

    /**
     * Deletes the whole device-encrypted dir, but only the cache subfolders of the internal and
     * external dirs, so files and databases survive.
     */
    public static void deleteAppCaches(String packageName) {
        CacheCleaner.deleteQuietly(getDeviceEncryptedDir(packageName));
        File cacheIn = new File(getAppDataDir(packageName), "cache");
        CacheCleaner.deleteQuietly(cacheIn);
        File cacheEx = new File(getExternalAppDir(packageName), "cache");
        CacheCleaner.deleteQuietly(cacheEx);
    }

    /**
     * Later getSdcardDir calls return <external>/VirtualSdcard instead of the initial
     * shared-storage path.
     */
    public static void resetSdcardDir() {
        sdcardDir  = getRootSdcardDir();
    }

    /**
     * Runs only when FeatureFlags.needsWorldAccess() is true. The first failing call is logged and
     * skips the rest of the group.
     */
    public static void makeDirsAccessible() {
        if (FeatureFlags.needsWorldAccess()) {
            try {
                // Others may enter and read these dirs, as prepareAppDirs allows, but not write them.
                CacheCleaner.setPermissions(virtualRoot.getAbsolutePath(), 0755);
                CacheCleaner.setPermissions(dataDir.getAbsolutePath(), 0755);
                CacheCleaner.setPermissions(getAppDir().getAbsolutePath(), 0755);
                CacheCleaner.setPermissions(getUserRootDir().getAbsolutePath(), 0755);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the app's data dir and its three parents to 0755. For example,
     * virtual/data/user/0/com.x changes com.x, 0, user and data. It then creates the standard
     * internal and external subfolders.
     */
    public static void prepareAppDirs(ApplicationInfo info) {
        String packageName = info.packageName;

        File appDataDir = getAppDataDir(packageName);
        IoUtils.chmod(appDataDir.getAbsolutePath(), 0755);
        IoUtils.chmod(appDataDir.getParent(), 0755);
        IoUtils.chmod(appDataDir.getParentFile().getParent(), 0755);
        IoUtils.chmod(appDataDir.getParentFile().getParentFile().getParent(), 0755);

        CacheCleaner.ensureDirQuietly(new File(appDataDir, "cache"));

        CacheCleaner.ensureDirQuietly(new File(appDataDir, "lib"));

        CacheCleaner.ensureDirQuietly(new File(appDataDir, "files"));

        CacheCleaner.ensureDirQuietly(new File(appDataDir, "databases"));

        CacheCleaner.ensureDirQuietly(new File(appDataDir, "shared_prefs"));

        File extDir = VirtualDirs.getExternalAppDir(packageName);

        CacheCleaner.ensureDirQuietly(new File(extDir, "cache"));

        CacheCleaner.ensureDirQuietly(new File(extDir, "files"));

        // The device-encrypted dir is created here only when the reflected field exists; the
        // databases folder below is still ensured either way.
        if (ref.android.content.pm.ApplicationInfoNRef.deviceEncryptedDataDir != null) {
            CacheCleaner.ensureDir(VirtualDirs.getDeviceEncryptedDir(info.packageName));
        }

        File deDir = VirtualDirs.getDeviceEncryptedDir(info.packageName);
        File ade = new File(deDir, "databases");
        CacheCleaner.ensureDirQuietly(ade);

    }




    public static File getAccountListFile() {
        return new File(getSystemDir(), "account-list_v2.ini");
    }

    /**
     * Under the backup base, unlike getUserDeZeroDir, which lives under virtual/data/user_de.
     */
    public static File getUserDeDir() {
        File de = new File(getBaseDir(), "user_de");
        CacheCleaner.ensureDirQuietly(de);
        return de;
    }

    public static File getDataDir() {
        File data = new File(getBaseDir(), "data");
        CacheCleaner.ensureDirQuietly(data);
        return data;
    }

    /**
     * Every getter built on this base resolves inside virtual/backup.
     */
    public static File getBaseDir() {
        return backupDir;
    }

    public static File getExternalSdcardDir() {
        File sdcardDir = new File(getBaseDir(), "ExternalSdcard");
        CacheCleaner.ensureDirQuietly(sdcardDir);
        return sdcardDir;
    }

    public static File getVirtualSdcardDir() {
        File sdcardDir = new File(getBaseDir(), "VirtualSdcard");
        CacheCleaner.ensureDirQuietly(sdcardDir);
        return sdcardDir;
    }

    /**
     * Parent of the app-level records: settings, persistent, download, sign, sync and apk under 0,
     * plus the system folder.
     */
    public static File getAppDir() {
        File app = new File(getDataRoot(), "app");
        CacheCleaner.ensureDir(app);
        return app;
    }

    public static File getDataRoot() {
        return dataDir;
    }

    public static File getUserDeZeroDir() {
        return new File(userDeDir, "0");
    }

    /**
     * Creates <external>/ExternalSdcard/<pkg> on every call, so delete helpers may recreate it
     * just before deleting it.
     */
    public static File getExternalAppDir(String packageName) {
        File sdcardDir = new File(new File(externalDir, "ExternalSdcard"), packageName);
        CacheCleaner.ensureDir(sdcardDir);
        return sdcardDir;
    }

    public static File getExternalRoot() {
        return externalDir;
    }

    public static File getJobListFile() {
        return new File(getSystemDir(), "job-list_v2.ini");
    }

    public static File getPersistentFile() {
        File appFile = VirtualDirs.getAppDir();
        File settingsPath = new File(appFile, "0" + File.separator + "persistent");
        CacheCleaner.ensureDirQuietly(settingsPath);
        return new File(settingsPath, "persistent.ini");
    }

    /**
     * The apk folder is created through getApkDir, but the file itself is not.
     */
    public static File getApkFile(String pluginPackage) {
        return new File(getApkDir(), pluginPackage + ".apk");
    }

    public static File getApkDir() {
        File apkDir = new File(getAppDir(), "0" + File.separator + "apk");
        CacheCleaner.ensureDirQuietly(apkDir);
        return apkDir;
    }

    /**
     * Only builds the path; prepareAppDirs creates it.
     */
    public static File getAppDataDir(String packageName) {
        return new File(getUserZeroDir(), packageName);
    }

    public static File getDeviceEncryptedDir(String packageName) {
        return new File(getUserDeZeroDir(), packageName);
    }

    /**
     * Uses the systemDir field, giving virtual/system/0/dex/<pkg>, created on each call.
     */
    public static File getDexDir(String packageName) {
        File dexDir = new File(new File(systemDir, "0" + File.separator + "dex"), packageName);
        CacheCleaner.ensureDirQuietly(dexDir);
        return dexDir;
    }

    public static File getDownloadFile() {
        File appFile = VirtualDirs.getAppDir();
        File settingsPath = new File(appFile, "0" + File.separator + "download");
        CacheCleaner.ensureDirQuietly(settingsPath);
        return new File(settingsPath, "download.ini");
    }

    /**
     * Not created here; prepareAppDirs makes the lib folder.
     */
    public static File getAppLibDir(String packageName) {
        return new File(getAppDataDir(packageName), "lib");
    }

    public static File getPlugsFile() {
        return new File(getSystemDir(), "plugs.ini");
    }

    public static File getSignKeyFile(String packageName) {
        File appFile = VirtualDirs.getAppDir();
        File settingsPath = new File(appFile, "0" + File.separator + "sign");
        CacheCleaner.ensureDirQuietly(settingsPath);
        return new File(settingsPath, packageName + ".key");
    }

    public static File getSyncFile() {
        File appFile = VirtualDirs.getAppDir();
        File settingsPath = new File(appFile, "0" + File.separator + "sync");
        CacheCleaner.ensureDirQuietly(settingsPath);
        return new File(settingsPath, "sync.ini");
    }

    public static File getVirtualRootDir() {
        return virtualRoot;
    }

    /**
     * Returns whichever sdcard dir is current and recreates it if missing.
     */
    public static File getSdcardDir() {
        CacheCleaner.ensureDir(sdcardDir);
        return sdcardDir;
    }

}
