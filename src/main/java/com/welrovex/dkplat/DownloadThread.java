package com.welrovex.dkplat;

import com.welrovex.chaos.cache.util.StringUtils;
import android.net.Uri;
import android.os.Environment;

import com.welrovex.chaosapp.application.BLYApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the app an ad offers into the app's download folder. The monitor urls of the ad are
 * reported once the file is complete.
 */
public class DownloadThread extends Thread {
    private final String url;
    private final JSONObject monitor;

    public DownloadThread(String url, JSONObject monitor) {
        this.url = url;
        this.monitor = monitor;
    }

    @Override
    public void run() {
        File dir = BLYApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        String name = Uri.parse(url).getLastPathSegment();
        File file = new File(dir, StringUtils.isNotEmpty(name) ? name : "download.apk");
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
             InputStream in = response.body().byteStream();
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        JSONArray urls = JsonUtils.readJsonArray(monitor, "download_urls");
        for (int i = 0; urls != null && i < urls.length(); i++) {
            ApiClient.getInstance().sendMonitorUrl(urls.optString(i));
        }
    }
}
