package com.welrovex.chaos.cache.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.io.FileInputStream;

public class ZipUtils {

    /** Extracts every entry of the zip under destDir. */
    public static void unzip(String zip, String destDir) throws IOException {
        File dest = new File(destDir);
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                File out = new File(dest, e.getName());
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    IoUtils.copyStream(in, os);
                } finally {
                    IoUtils.closeQuietly(os);
                }
            }
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
