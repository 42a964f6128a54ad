/*
 * Builds absolute paths for per-device files under a device folder on external storage. The static
 * initializer creates the folder once when the class loads, and both path methods add a suffix
 * derived from the device id.
 */
package com.welrovex.dkplat;

import android.os.Environment;

import java.io.File;

public class DeviceFiles {
    private static File deviceDir;

    static {
        try{
            // File joins the child under the external storage root despite the leading slash. A
            // failure here is only logged, and the mkdirs result is ignored.
            deviceDir = new File(Environment.getExternalStorageDirectory(), "/dkplat/device");
            if(!deviceDir.exists())
                deviceDir.mkdirs();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The path is returned whether or not the file exists. The result is null only if building it
     * throws.
     */
    public static String cpuInfoPath(String deviceId){
        try{
            return new File(deviceDir, deviceId + ".cpuinfo").getAbsolutePath();
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static String wifiMacPath(String deviceId){
        try{
            return new File(deviceDir, deviceId + ".wifimac").getAbsolutePath();
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
