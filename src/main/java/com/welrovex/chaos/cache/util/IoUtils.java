package com.welrovex.chaos.cache.util;

import android.system.Os;

import com.welrovex.chaos.host.packages.PackageCacheService;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

    public static void chmod(String path, int mode) {
        try {
            Os.chmod(path, mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        out.flush();
    }

    /** Deletes a file or a directory with everything under it. */
    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    /** Hands the file and, for a directory, every file and directory below it to the walker. */
    public static void walkFiles(PackageCacheService.StatsRequest.FileWalker walker, File file) {
        if (file == null || !file.exists()) {
            return;
        }
        walker.walk(file);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                walkFiles(walker, child);
            }
        }
    }
}
