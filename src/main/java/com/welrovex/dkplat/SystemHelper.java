package com.welrovex.dkplat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class SystemHelper {

    // major.minor of the Android release, e.g. "12" -> 12.0, "8.1.0" -> 8.1
    public static float getSystemVersion() {
        String release = Build.VERSION.RELEASE;
        try {
            String[] parts = release.split("\\.");
            return Float.parseFloat(parts.length > 1 ? parts[0] + "." + parts[1] : parts[0]);
        } catch (Exception e) {
            return Build.VERSION.SDK_INT;
        }
    }

    // opens this app's settings page, where the app-list permission can be granted
    public static void goSettingGetAppList(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
