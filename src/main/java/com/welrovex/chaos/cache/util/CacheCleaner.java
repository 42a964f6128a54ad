/*
 * Frees and measures storage for the current plugin package, zips its data for migration, and
 * provides small file, bitmap and error-report helpers. clearCache picks a branch from
 * CRuntime.pluginPackage and prunes the virtual data roots. Its directory sizes come from sizeOf,
 * and its deletions go through deleteRecursive and the deleteExcept variants, guided by the static
 * name lists filled at class load. migrateData copies each data tree with copyRecursive into a
 * temporary folder, zips it to getMigrateZipFile, and reports progress by broadcast. The static
 * migrating flag stops a second migration from starting while one is running.
 */
package com.welrovex.chaos.cache.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;
import android.system.Os;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.host.ams.ActivityManagerService;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.VirtualDirs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * All members are static, and the class holds no instance state apart from the lists and flag
 * below.
 */
public class CacheCleaner {

    /**
     * Top-level entries that deleteExceptList keeps when a data root is pruned; clearCache also
     * sums their sizes as the starting "reserve" that is not counted as freed.
     */
    static final List<String> internalDirs = new ArrayList<>();
    /**
     * Set by migrateData for the length of a run, so an overlapping call returns false at once;
     * reset in its finally block.
     */
    static boolean migrating;
    /**
     * Subfolders of MicroMsg inside the external app dir that clearCache deletes, even though
     * MicroMsg itself is kept by internalDirs.
     */
    static List<String> msgCleanDirs;
    /**
     * Same role for MicroMsg inside the internal per-package data folder; it shares tmp, recovery
     * and CheckResUpdate with the list above.
     */
    static List<String> msgCleanDirsExtra;

    static {
        // Filled once when the class loads; within this class the lists are only read afterwards.
        internalDirs.add("lib");
        internalDirs.add("databases");
        internalDirs.add("MicroMsg");
        internalDirs.add("files");
        internalDirs.add("shared_prefs");

        msgCleanDirs = new ArrayList<>();
        msgCleanDirs.add("recovery");
        msgCleanDirs.add("tmp");
        msgCleanDirs.add("wxacache");
        msgCleanDirs.add("wxanewfiles");
        msgCleanDirs.add("wxafiles");
        msgCleanDirs.add("xlog");
        msgCleanDirs.add("CheckResUpdate");
        msgCleanDirs.add("appbrand");
        msgCleanDirs.add("FailMsgFileCache");
        msgCleanDirs.add("Download");
        msgCleanDirs.add("CDNTemp");

        msgCleanDirsExtra = new ArrayList<>();
        msgCleanDirsExtra.add("WebNetFile");
        msgCleanDirsExtra.add("tmp");
        msgCleanDirsExtra.add("recovery");
        msgCleanDirsExtra.add("CheckResUpdate");
        msgCleanDirsExtra.add("CronetCache");
        msgCleanDirsExtra.add("webservice");
        msgCleanDirsExtra.add("ProcessDetector");
        msgCleanDirsExtra.add("luckymoney");
        msgCleanDirsExtra.add("luckymoneynewyear");
        msgCleanDirsExtra.add("newmsgringtone");
        msgCleanDirsExtra.add("regioncode");
        msgCleanDirsExtra.add("textstatus");
        msgCleanDirsExtra.add("configlist");
        msgCleanDirsExtra.add("ClickFlow");

    }

    /**
     * Writes b as PNG after creating any missing parent folders; PNG is lossless, so the quality
     * value 100 has no effect. Any exception closes the stream and returns false, and a partly
     * written file may remain.
     */
    public static boolean saveBitmap(Bitmap b, File file) {
        FileOutputStream fileOutputStream = null;
        try {
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            fileOutputStream = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            closeQuietly(fileOutputStream);
            return false;
        }
    }

    /**
     * Uses the Os.chmod system call on Lollipop and later; if that path is skipped or throws, it
     * falls through to running the chmod shell command instead.
     */
    public static void setPermissions(String target, int mode) {
        if(FeatureFlags.atLeastLollipop()){
            try{
                Os.chmod(target, mode);
                return;
            }catch (Exception e){
                //ignore
            }
        }

        try {
            File targetFile = new File(target);

            String command = "chmod ";
            // Only the shell path recurses: -R applies the mode to the whole tree, while Os.chmod
            // above changes target alone.
            if (targetFile.isDirectory()) {
                command += " -R ";
            }
            // The mode is printed in octal because chmod expects octal digits, e.g. 0755 (decimal
            // 493) becomes "755".
            String format = String.format("%o", mode);
            // waitFor blocks until the command exits; the exit status is not checked, so only a
            // thrown exception is reported.
            Runtime.getRuntime().exec(command + format + " " + target).waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the bytes measured for everything it deletes. The branch depends on
     * CRuntime.pluginPackage, not on pkg, which only names the shared sdcard folder. Sizes are
     * taken before deleting, so the total reflects what was targeted even if a deletion fails part
     * way.
     */
    public static long clearCache(String pkg) {
        long sumSize = 0;
        if ("com.tencent.mm".equals(CRuntime.pluginPackage)) {
            //外部路径 sdk 重定向目录

            File externalDataDir = VirtualDirs.getExternalAppDir("com.tencent.mm");
            if(externalDataDir.exists()) {
                long all = sizeOf(externalDataDir);
                long reserve = 0;
                for (String dir : internalDirs) {
                    File file = new File(externalDataDir, dir);
                    long size = sizeOf(file);
                    reserve += size;
                }
                // Removes every top-level entry not named in internalDirs, then tries to delete
                // the root, which only succeeds if it ended up empty.
                deleteExceptList(externalDataDir, internalDirs);
                File tinyDir = new File(externalDataDir, "MicroMsg");
                // MicroMsg survives the previous step, so its disposable subfolders are removed
                // here, and each one's size moves from reserved to cleared.
                for (String dir : msgCleanDirs) {
                    File file = new File(tinyDir, dir);
                    long size = sizeOf(file);
                    reserve -= size;
                    deleteQuietly(file);
                }
                // Example: all 100 MB, kept dirs 60 MB, MicroMsg subfolders removed 15 MB, so
                // reserve is 45 and clear is 55 MB.
                long clear = all - reserve;
                sumSize += clear;
            }
            // Each child here is one package's data folder. The hard-coded package keeps its
            // internalDirs, and every other package keeps only lib.
            File[] internalPlugins = VirtualDirs.getUserZeroDir().listFiles();
            if (internalPlugins != null) {
                for (File file : internalPlugins) {
                    try {
                        if(!"com.tencent.mm".equals(file.getName())) {
                            //非微信的插件目录只保留 lib
                            long all = sizeOf(file);
                            // E.g. a 50 MB folder with a 20 MB lib adds 30 MB; deleteExcept then
                            // removes everything but lib.
                            long clear = all - sizeOf(new File(file, "lib"));
                            sumSize += clear;
                            deleteExcept(file,"lib");
                            continue;
                        }

                        long all = sizeOf(file);
                        long reserve = 0;
                        for (String dir : internalDirs) {
                            File ff = new File(file, dir);
                            long size = sizeOf(ff);
                            reserve += size;
                        }
                        deleteExceptList(file,internalDirs);
                        File tinyDir = new File(file, "MicroMsg");
                        for (String dir : msgCleanDirsExtra) {
                            File f = new File(tinyDir, dir);
                            long size = sizeOf(f);
                            reserve -= size;
                            deleteQuietly(f);
                        }
                        // Besides the listed folders, a fixed set of top-level files in MicroMsg,
                        // including any NowVer_*.ini, is deleted, and their lengths also leave the
                        // reserve.
                        File[] files = tinyDir.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return name.equals("patch_ver_history.bin") || name.equals("media_export.proto") ||
                                        name.equals("version_history.cfg") || name.equals("CompatibleInfo.cfg") ||
                                        (name.startsWith("NowVer_") && name.endsWith(".ini"));
                            }
                        });
                        if (files != null) {
                            for (File mmExtra : files) {
                                reserve -= mmExtra.length();
                                mmExtra.delete();
                            }
                        }
                        long clear = all - reserve;
                        sumSize += clear;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            //清理 sd 卡共享文件夹 /sdcard/dk_sdcard/<pkg>/,保留 MicroMsg
            File sdcard = new File("/sdcard/dk_sdcard/" + pkg);
            // The shared sdcard folder keeps only MicroMsg; everything else in it is counted and
            // removed.
            if (sdcard.exists()) {
                long all = sizeOf(sdcard);
                File file = new File(sdcard, "MicroMsg");
                long reserve = sizeOf(file);
                long clear = all - reserve;
                sumSize += clear;
                deleteExcept(sdcard, "MicroMsg");
            }

            // The device-encrypted dir, host cache dir, code cache and sync dir are deleted whole
            // and counted in full.
            File deUserDir = VirtualDirs.getDeviceEncryptedDir("com.tencent.mm");
            if(deUserDir.exists()){
                long all = sizeOf(deUserDir);
                sumSize += all;
                deleteQuietly(deUserDir);
            }

            File cacheDir = CRuntime.hostContext.getCacheDir();
            if(cacheDir.exists()){
                long all = sizeOf(cacheDir);
                sumSize += all;
                deleteQuietly(cacheDir);
            }

            // getCodeCacheDir exists only from API 21, hence the version guard.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                File codeCacheDir = CRuntime.hostContext.getCodeCacheDir();
                if (codeCacheDir.exists()) {
                    long all = sizeOf(codeCacheDir);
                    sumSize += all;
                    deleteQuietly(codeCacheDir);
                }
            }

            File syncDir = VirtualDirs.getSyncDir();
            if(syncDir.exists()){
                long all = sizeOf(syncDir);
                sumSize += all;
                deleteQuietly(syncDir);
            }
        } else {

            //清理外部虚拟目录
            File externalDataDir = VirtualDirs.getExternalAppDir(CRuntime.pluginPackage);
            // Every virtual root of the plugin is deleted whole, with nothing kept, and its full
            // size is added.
            if (externalDataDir.exists()) {
                long all = sizeOf(externalDataDir);
                sumSize += all;
                deleteQuietly(externalDataDir);
            }

            //清理内部虚拟目录
            File userZeroDir = VirtualDirs.getUserZeroDir();
            if (userZeroDir.exists()) {
                long all = sizeOf(userZeroDir);
                sumSize += all;
                deleteQuietly(userZeroDir);
            }

            //清理外部共享文件夹
            File sdcard = new File("/sdcard/dk_sdcard/" + pkg);
            if(sdcard.exists()){
                long all = sizeOf(sdcard);
                sumSize += all;
                deleteQuietly(sdcard);
            }

            //清理虚拟磁盘缓存文件夹
            File virtualRootExt = CRuntime.hostContext.getExternalFilesDir("");
            if(virtualRootExt.exists()){
                long all = sizeOf(virtualRootExt);
                sumSize += all;
                deleteQuietly(virtualRootExt);
            }

            // The leading slash does not make the path absolute; File(parent, child) resolves it
            // under the virtual root, not the device root.
            File virtualDataDir = new File(VirtualDirs.getVirtualRootDir(),"/data/data/");
            if(virtualDataDir.exists()){
                long all = sizeOf(virtualDataDir);
                sumSize += all;
                deleteQuietly(virtualDataDir);
            }

            File rootSdcardDir = VirtualDirs.getRootSdcardDir();
            if(rootSdcardDir.exists()){
                long all = sizeOf(rootSdcardDir);
                sumSize += all;
                deleteQuietly(rootSdcardDir);
            }

            File DecRawsoLibDir = new File(VirtualDirs.getVirtualRootDir(),"DecRawsoLib");
            if(DecRawsoLibDir.exists()){
                long all = sizeOf(DecRawsoLibDir);
                sumSize += all;
                deleteQuietly(DecRawsoLibDir);
            }
        }

        return sumSize;
    }

    /**
     * Accepts null and swallows any exception; it is used on cleanup paths where the outcome is
     * already decided.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A missing src is a no-op and dest is not created. A failure on one file is printed and its
     * siblings are still copied; the result is then false.
     */
    public static boolean copyRecursive(File src, File dest) {
        if (src == null) {
            return true;
        }
        try {
            if (!src.exists()) {
                return true;
            }
            if (src.isDirectory()) {
                if (!dest.exists()) {
                    dest.mkdirs();
                }
                boolean copied = true;
                String[] names = src.list();
                if (names != null) {
                    for (String name : names) {
                        copied &= copyRecursive(new File(src, name), new File(dest, name));
                    }
                }
                return copied;
            }

            FileInputStream fileInputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                // The parent is created here for a file whose folder was not made by a directory
                // step above, e.g. on a top-level file copy.
                File parentFile = dest.getParentFile();
                if (parentFile != null) {
                    if (!parentFile.exists())
                        parentFile.mkdirs();
                }
                fileInputStream = new FileInputStream(src);
                fileOutputStream = new FileOutputStream(dest);
                byte[] buffer = new byte[1024];

                while (true) {
                    int read = fileInputStream.read(buffer);
                    // read returns -1 at end of file. A result of zero or less ends the copy with
                    // true, and finally still closes both streams before the value is returned.
                    if (read > 0) {
                        fileOutputStream.write(buffer, 0, read);
                    } else
                        return true;
                }
            } catch (Exception e) {
                // The failure is printed, and control falls through to return false.
                e.printStackTrace();
            } finally {
                closeQuietly(fileInputStream);
                closeQuietly(fileOutputStream);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return false;
    }

    /**
     * Depth-first, because File.delete fails on a non-empty directory. It stops at the first child
     * that cannot be deleted, leaving later siblings in place. A missing path returns false, the
     * same as a failure.
     */
    public static boolean deleteRecursive(File file) {
        if (!file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            // list returns null for an unreadable directory; it is then treated as empty, and the
            // final delete decides the result.
            String[] list = file.list();
            if (list != null) {
                for (String str : list) {
                    if (!deleteRecursive(new File(file, str))) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }

    /**
     * Same as deleteRecursive, but runtime exceptions such as SecurityException are printed and
     * turned into false.
     */
    public static boolean deleteQuietly(File file) {
        try {
            return deleteRecursive(file);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes each direct child of parent except the one named exclude, then tries to delete
     * parent. If exclude exists, parent is not empty, so it stays and the result is false. A plain
     * file passed as parent is deleted directly.
     */
    public static boolean deleteExcept(File parent, String exclude) {
        if (!parent.exists()) {
            return false;
        }
        if (parent.isDirectory()) {
            String[] list = parent.list();
            for (String str : list) {
                if (!exclude.equals(str)) {
                    if (!deleteRecursive(new File(parent, str))) {
                        return false;
                    }
                }
            }
        }
        return parent.delete();
    }

    /**
     * List form of deleteExcept: names match direct children only, exactly and case-sensitively.
     * The first child that cannot be deleted stops the loop.
     */
    public static boolean deleteExceptList(File parent, List<String> excludes) {
        if (!parent.exists()) {
            return false;
        }
        if (parent.isDirectory()) {
            String[] list = parent.list();
            for (String str : list) {
                if (!excludes.contains(str)) {
                    if (!deleteRecursive(new File(parent, str))) {
                        return false;
                    }
                }
            }
        }
        return parent.delete();
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Opaque drawables use RGB_565; any other opacity keeps alpha with ARGB_8888.
        // The drawable needs a positive intrinsic width and height, or createBitmap throws.
        Bitmap createBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(createBitmap);
        // Bounds must cover the whole bitmap before drawing; otherwise the drawable paints into
        // whatever bounds it already had.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return createBitmap;
    }

    /**
     * Creates the folder and any missing parents, then returns the same File so the call can be
     * chained; the mkdirs result is not checked.
     */
    public static File ensureDir(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Same as ensureDir, but an exception from exists or mkdirs is printed rather than thrown.
     */
    public static File ensureDirQuietly(File file) {
        try {
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Sums file lengths recursively: a missing path counts 0, a plain file its length, and an
     * unlistable directory 0. Directory entries add nothing themselves, so files of 3 and 5 bytes
     * in nested folders give 8.
     */
    public static long sizeOf(File file) {
        long size = 0;
        if (!file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (File child : listFiles) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Fixed archive path in the host cache dir; migrateData deletes any old copy before writing a
     * new one here.
     */
    public static File getMigrateZipFile(){
        return new File(CRuntime.hostContext.getCacheDir(), "migrate.zip");
    }

    /**
     * Reads as UTF-8 line by line and appends \r\n after every line, so "a\nb" comes back as
     * "a\r\nb\r\n". A missing file gives an empty result, and a read error returns the lines read
     * so far.
     */
    public static String readFile(File file) {
        StringBuilder sb = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            if (file.exists()) {
                bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                String inputLine = bufferedReader.readLine();
                while (inputLine != null) {
                    sb.append(inputLine + "\r\n");
                    inputLine = bufferedReader.readLine();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Runs on a new background thread, so it returns before anything is deleted. Only direct
     * children of the cache dir starting with proc_ or comm_ are removed, and File.delete leaves
     * non-empty folders in place.
     */
    public static void clearProcCache(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File[] listFiles = context.getCacheDir().listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith("proc_") || name.startsWith("comm_");
                    }
                });
                if (listFiles != null) {
                    for (File file : listFiles) {
                        try {
                            file.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Builds a tab-separated report of runtime fields, ids and the stack trace, then posts it
     * asynchronously as form fields. Both callbacks ignore the outcome, and the outer catch keeps
     * reporting from throwing to the caller.
     */
    public static void reportError(Throwable throwable) {
        try {
            StringBuilder errMsg = new StringBuilder();
            errMsg.append("coreVersion:\t").append(CRuntime.coreVersion).append("\n");
            errMsg.append("device:\t").append(CRuntime.deviceInfo).append("\n");
            errMsg.append("os:\t").append(CRuntime.sdkInt).append("\n");
            errMsg.append("pkg:\t").append(CRuntime.plugPkg).append("\n");
            errMsg.append("process:\t").append(CRuntime.plugProcess).append("\n");
            errMsg.append("cpid:\t").append(CRuntime.pluginIndex)
                    .append("tid:\t").append(Process.myTid()).append("\n");
            errMsg.append("pid:\t").append(Process.myPid()).append("\n");
            errMsg.append(DebugFlags.getStackTraceString(throwable));

            com.zhy.http.okhttp.builder.PostFormBuilder formBuilder = com.zhy.http.okhttp.OkHttpUtils.post();
            formBuilder.url("http://api.example/ServerV45?fn=report");
            formBuilder.addParams("pk", CRuntime.plugPkg);
            formBuilder.addParams("en", throwable.getMessage());
            formBuilder.addParams("ed", errMsg.toString());
            formBuilder.addParams("i", "" + CRuntime.hostDeviceId);
            formBuilder.addParams("d", "" + CRuntime.deviceInfo);
            formBuilder.build()
                    .execute(new com.common.app.callback.JsonCallback() {
                        @Override
                        public void onResponse(JSONObject response, int id) {

                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {

                        }
                    });
        }catch (Exception e){

        }

    }

    /**
     * Overwrites the file in UTF-8 without creating parent folders. It returns false only if
     * opening, writing or flushing throws; a failure on close is printed, but true is still
     * returned.
     */
    public static boolean writeString(File file, String data) {
        BufferedWriter fileWriter = null;
        try {
            fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8"));
            fileWriter.write(data);
            fileWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            try {
                if (fileWriter != null)
                    fileWriter.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Creates missing parent folders, then writes with FileWriter, which uses the platform default
     * charset. Errors are printed and never reported to the caller.
     */
    public static void writeFile(String content, File file) {
        BufferedWriter bufferedWriter = null;
        try {
            if (file != null) {
                File parentFile = file.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
            }
            bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(content);
            bufferedWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }


    /**
     * Truncates the file and transfers the array from position 0 through a channel. IOException
     * reaches the caller, and all three resources are closed in finally either way.
     */
    public static void writeBytes(byte[] bytes, File file) throws IOException {
        ReadableByteChannel readableByteChannel = null;
        FileOutputStream fileOutputStream = null;
        FileChannel fileChannel = null;
        try {
            readableByteChannel = Channels.newChannel(new ByteArrayInputStream(bytes));
            fileOutputStream = new FileOutputStream(file);
            fileChannel = fileOutputStream.getChannel();
            fileChannel.transferFrom(readableByteChannel, 0L, bytes.length);
        } finally {
            IoUtils.closeQuietly(fileOutputStream);
            IoUtils.closeQuietly(readableByteChannel);
            IoUtils.closeQuietly(fileChannel);
        }
    }

    /**
     * Returns false at once if a run is already in progress. Progress goes out as broadcasts of
     * one reused Intent whose "progress" extra steps through 0, 10, 20, 40, 60, 80 and 100. Any
     * exception sends the error action instead and returns false.
     */
    public static boolean migrateData(final Context context) {
        if(migrating)
            return false;
        migrating = true;
        try {
            Intent progress = new Intent("chaos.migrate.data.ready");
            progress.putExtra("progress",0);
            context.sendBroadcast(progress);

            // Plugin processes are killed three times, with 60, 60 and 80 ms pauses, and copying
            // starts only after the last pause.
            ActivityManagerService.getInstance().killAllProcesses(false);
            Thread.sleep(60);
            ActivityManagerService.getInstance().killAllProcesses(false);
            Thread.sleep(60);
            ActivityManagerService.getInstance().killAllProcesses(false);
            Thread.sleep(80);

            File migrateTmp = new File(context.getCacheDir(), "migrate");

            // The temp folder is emptied and recreated, so leftovers from an earlier or failed run
            // cannot end up in the archive.
            CacheCleaner.deleteQuietly(migrateTmp);

            if (!migrateTmp.exists()) {
                migrateTmp.mkdirs();
            }
            File migrateZip = CacheCleaner.getMigrateZipFile();
            // An old archive is removed first; if none exists, its parent folder is created when
            // missing.
            if (migrateZip.exists()) {
                migrateZip.delete();
            } else if (!migrateZip.getParentFile().exists()) {
                migrateZip.getParentFile().mkdirs();
            }

            progress.putExtra("progress",10);
            context.sendBroadcast(progress);

            // Each source tree is copied into its own subfolder of the temp folder: user_de, user,
            // external and, only when the sdcard is virtual, virtual.
            File deUserDir = VirtualDirs.getDeviceEncryptedDir(CRuntime.pluginPackage);
            File deUserMigrateDir = new File(migrateTmp, "user_de");
            if (!deUserMigrateDir.exists()) {
                deUserMigrateDir.mkdirs();
            }
            // copyRecursive returns true for a missing source, so an absent tree leaves an empty
            // subfolder and does not fail the run.
            boolean copied = copyRecursive(deUserDir, deUserMigrateDir);

            progress.putExtra("progress",20);
            context.sendBroadcast(progress);

            File userDir = VirtualDirs.getAppDataDir(CRuntime.pluginPackage);
            File userMigrateDir = new File(migrateTmp, "user");
            if (!userMigrateDir.exists()) {
                userMigrateDir.mkdirs();
            }
            copied &= copyRecursive(userDir, userMigrateDir);

            progress.putExtra("progress",40);
            context.sendBroadcast(progress);

            File externalDir = VirtualDirs.getExternalAppDir(CRuntime.pluginPackage);
            File externalMigrateDir = new File(migrateTmp, "external");
            if (!externalMigrateDir.exists()) {
                externalMigrateDir.mkdirs();
            }
            copied &= copyRecursive(externalDir, externalMigrateDir);

            progress.putExtra("progress",60);
            context.sendBroadcast(progress);

            if (CRuntime.sdcardVirtual) {
                File rootDir = VirtualDirs.getRootSdcardDir();
                File rootMigrateDir = new File(migrateTmp, "virtual");
                if (!rootMigrateDir.exists()) {
                    rootMigrateDir.mkdirs();
                }
                copied &= copyRecursive(rootDir, rootMigrateDir);
            }
            progress.putExtra("progress",80);
            context.sendBroadcast(progress);

            // A file that could not be copied fails the migration instead of leaving it out of the zip.
            if (!copied) {
                throw new IOException("migration copy incomplete");
            }

            MigrationUtils.zipFolder(migrateTmp.getAbsolutePath(), migrateZip.getAbsolutePath());
            // The temp copy is removed only after a successful zip; on the error path it remains
            // until the next run clears it at the start.
            CacheCleaner.deleteQuietly(migrateTmp);

            progress.putExtra("progress",100);
            context.sendBroadcast(progress);
        } catch (Exception e) {
            e.printStackTrace();
            Intent err = new Intent("chaos.migrate.data.ready.err");
            context.sendBroadcast(err);
            return false;
        } finally {
            // Runs on success and failure alike, so a later call can start a new migration.
            migrating = false;
        }
        return true;
    }

}
