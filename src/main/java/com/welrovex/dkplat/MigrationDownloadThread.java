/*
 * Downloads a zip from a URL into the activity's cache, checks that every entry stays inside the
 * extraction folder, unzips it, stops all processes, then replaces the plugin package's
 * device-encrypted, app-data and external directories (and the virtual sdcard root when enabled)
 * with the extracted trees. Progress is sent as broadcasts: an inner reporter thread sends
 * download percentages every 100 ms while running is true, and the main thread sends copy stages
 * on one reused intent. The volatile running flag is shared by both threads. Clearing it stops the
 * download loop and the reporter, and run clears it itself on every exit. Any exception, including
 * an incomplete copy, ends in an error broadcast.
 */
package com.welrovex.dkplat;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.welrovex.chaos.cache.util.CacheCleaner;
import com.welrovex.chaos.cache.util.ZipUtils;
import com.welrovex.chaos.host.ams.ActivityManagerService;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.VirtualDirs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MigrationDownloadThread extends Thread {
    private Activity activity;
    /**
     * Content-Length from the first request; used as the preallocated file size, the loop bound
     * and the percentage divisor.
     */
    private long totalLength = 0;
    /**
     * Volatile because the reporter thread reads it while this thread adds to it; it also sets the
     * Range start and the seek offset.
     */
    private volatile long downloadedBytes = 0;
    private String downloadUrl;

    volatile boolean running = true;

    public MigrationDownloadThread(String url, Activity activity){
        this.downloadUrl = url;
        this.activity = activity;
    }
    public void run(){
        File cacheDir = activity.getCacheDir();
        if(!cacheDir.exists()){
            cacheDir.mkdirs();
        }
        // A leftover file is removed so the new download begins in an empty file.
        File zipFile = new File(cacheDir, "migrage.zip");
        if(zipFile.exists()){
            zipFile.delete();
        }



        BufferedInputStream bis = null;
        RandomAccessFile fos = null;
        byte[] buf = new byte[1024 * 10];
        try{
            URL url = new URL(downloadUrl);
            URLConnection uc = url.openConnection();
            // The first connection only learns the length and is then dropped; the real transfer
            // uses a second connection.
            totalLength = uc.getContentLengthLong();
            ((HttpURLConnection) uc).disconnect();
            uc = url.openConnection();
            uc.setConnectTimeout(3600000);
            uc.setReadTimeout(3600000);
            uc.setAllowUserInteraction(true);
            // downloadedBytes is 0 on a fresh thread, so the whole body is requested and seek(0)
            // lines up the write position with it.
            uc.setRequestProperty("Range", "bytes=" + downloadedBytes + "-" + totalLength);
            // "rwd" mode writes each block's content synchronously to storage.
            fos = new RandomAccessFile(zipFile, "rwd");
            fos.setLength(totalLength);
            fos.seek(downloadedBytes);
            bis = new BufferedInputStream(uc.getInputStream(), 1024 * 10);
            ProgressReporter reportor = new ProgressReporter();
            reportor.start();
            // The loop also stops when the activity finishes, but that leaves running true, so the
            // check below treats the file as incomplete.
            while(running && downloadedBytes < totalLength && activity != null && !activity.isFinishing()){
                int size = bis.read(buf, 0, buf.length);
                if (size == -1){
                    break;
                }
                fos.write(buf, 0, size);
                downloadedBytes += size;
            }
            // the stream ended early, or the screen is closing: the truncated zip is no use
            if(running && downloadedBytes < totalLength){
                zipFile.delete();
                throw new IOException("Download ended at " + downloadedBytes + " of " + totalLength + " bytes");
            }
            // Clearing running here stops the reporter before the unzip and copy stages send their
            // own progress values.
            if(running && downloadedBytes >= totalLength){
                running = false;
                fos.close();
                //下载结束的通知
                activity.sendBroadcast(new Intent("chaos.migrate.download.end"));

                //解压

                File unzipFolder = new File(cacheDir, "migrate_zip");
                if(!unzipFolder.exists()){
                    unzipFolder.mkdirs();
                }
                // Runs before extraction so nothing is written if any entry escapes the folder.
                checkZipEntries(zipFile, unzipFolder);
                ZipUtils.unzip(zipFile.getAbsolutePath(), unzipFolder.getAbsolutePath());
                // The same intent is reused and each putExtra overwrites "progress", giving the
                // stages 30, 40, 80, 90 and 100.
                Intent intent = new Intent("chaos.migrate.unzip");
                intent.putExtra("progress", 30);
                activity.sendBroadcast(intent);


                //杀进程
                ActivityManagerService.getInstance().killAllProcesses(false);
                Thread.sleep(60);
                ActivityManagerService.getInstance().killAllProcesses(false);
                Thread.sleep(60);
                ActivityManagerService.getInstance().killAllProcesses(false);
                Thread.sleep(80);

                //开始拷贝文件
                //user_de
                File dir = VirtualDirs.getDeviceEncryptedDir(CRuntime.pluginPackage);
                File unzip_user_de_folder = new File(unzipFolder, "migrate/user_de");

                // Each target is cleared, recreated and filled from its matching subfolder under
                // migrate/ in the extracted tree.
                CacheCleaner.deleteQuietly(dir);
                if (!dir.exists()){
                    dir.mkdirs();
                }
                // Later copies use &=, so one failed copy fails the whole migration while the
                // remaining copies still run.
                boolean copied = CacheCleaner.copyRecursive(unzip_user_de_folder, dir);

                CacheCleaner.sizeOf(dir);
                intent.putExtra("progress", 40);
                activity.sendBroadcast(intent);


                //user
                File dir2 = VirtualDirs.getAppDataDir(CRuntime.pluginPackage);
                File unzip_user_folder = new File(unzipFolder, "migrate/user");

                CacheCleaner.deleteQuietly(dir2);
                dir2.mkdirs();
                copied &= CacheCleaner.copyRecursive(unzip_user_folder, dir2);

                CacheCleaner.sizeOf(unzip_user_folder);
                intent.putExtra("progress", 80);
                activity.sendBroadcast(intent);

                //external
                File dir3 = VirtualDirs.getExternalAppDir(CRuntime.pluginPackage);
                File unzip_external_folder = new File(unzipFolder, "migrate/external");

                CacheCleaner.deleteQuietly(dir3);
                dir3.mkdirs();
                copied &= CacheCleaner.copyRecursive(unzip_external_folder, dir3);

                CacheCleaner.sizeOf(dir3);
                intent.putExtra("progress", 90);
                activity.sendBroadcast(intent);


                //virtual
                if(CRuntime.sdcardVirtual){
                    File dir4 = VirtualDirs.getRootSdcardDir();
                    File unzip_virtual_folder = new File(unzipFolder, "migrate/virtual");

                    CacheCleaner.deleteQuietly(dir4);
                    dir4.mkdirs();
                    copied &= CacheCleaner.copyRecursive(unzip_virtual_folder, dir4);

                    CacheCleaner.sizeOf(dir4);
                }
                // a file that could not be copied fails the migration, as an exception does
                if (!copied) {
                    throw new IOException("migration copy incomplete");
                }
                intent.putExtra("progress", 100);
                activity.sendBroadcast(intent);

                //end
                CacheCleaner.deleteQuietly(zipFile);
                CacheCleaner.deleteQuietly(unzipFolder);
            }
        }catch(Exception e){
            e.printStackTrace();
            Intent intent = new Intent("chaos.migrate.download.error");
            activity.sendBroadcast(intent);
        }finally{
            // Clearing running on every path lets the reporter thread exit.
            running = false;
            try {
                if(bis != null)
                    bis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if(fos != null)
                    fos.close();
            } catch (IOException e) {
                Log.e("AccessFile", "AccessFile IOException " + e.getMessage());
            }
        }
    }

    /**
     * Resolves each entry name under dest and compares canonical paths. For example, "../x"
     * resolves to the cache dir's x, which fails the check, so the method throws.
     */
    private static void checkZipEntries(File zip, File dest) throws IOException {
        String destPath = dest.getCanonicalPath();
        // The trailing separator stops a sibling such as "migrate_zip2" from passing the prefix
        // test.
        String base = destPath + File.separator;
        ZipFile zf = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String path = new File(dest, entry.getName()).getCanonicalPath();
                // The equality test allows an entry that resolves to the folder itself.
                if (!path.equals(destPath) && !path.startsWith(base)) {
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }
            }
        } finally {
            zf.close();
        }
    }

    /**
     * Polls every 100 ms and broadcasts the download percentage until running is cleared or the
     * activity finishes.
     */
    class ProgressReporter extends Thread{
        @Override
        public void run() {
            while(true){
                try {
                    // An interrupt is only logged and polling continues, so the thread stops only
                    // through the check below.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(running && activity != null && !activity.isFinishing()){
                    Intent intent = new Intent("chaos.migrate.download.progress");
                    intent.putExtra("downloadUrl", downloadUrl);
                    // Multiplying before dividing keeps integer precision: 5,242,880 of 10,485,760
                    // bytes gives 524,288,000 / 10,485,760 = 50.
                    intent.putExtra("progress", (int)(downloadedBytes * 100 / totalLength));
                    activity.sendBroadcast(intent);
                }else{
                    break;
                }
            }
        }
    }
}
