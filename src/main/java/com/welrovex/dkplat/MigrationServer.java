/*
 * Embedded HTTP server that drives a migration handshake. serve maps each request path to a
 * MigrationListener callback and answers with a small JSON status, a file stream or a plain error
 * text. /new starts a migration from the query parameters and returns the listener's JSON,
 * /download streams a prepared zip and /icon streams the host app icon. The remaining paths only
 * notify the listener.
 */
package com.welrovex.dkplat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.welrovex.chaos.cache.util.CacheCleaner;
import com.welrovex.chaos.os.CRuntime;

import web.http.server.WebServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;

import org.json.JSONObject;

public class MigrationServer extends WebServer {
    /**
     * Probes the loopback address. If the probe throws, the port is reported open.
     */
    public static boolean isLocalPortOpen(int port){
        try{
            return isHostPortOpen("127.0.0.1", port);
        }catch (Exception e){
            return true;
        }
    }

    /**
     * A completed TCP connect counts as open, and any IOException, including a refused connection,
     * yields false. No timeout is set, so an unresponsive remote host blocks until the default
     * connect timeout.
     */
    public static boolean isHostPortOpen(final String host, final int port) throws UnknownHostException {
        InetAddress ia = InetAddress.getByName(host);
        boolean isOpen = false;
        try {
            new Socket(ia, port).close();
            isOpen = true;
        } catch (IOException e) {

        }
        return isOpen;
    }

    public interface MigrationListener {
        JSONObject startMigration(String url, String device, String oriPkg, String hostPkg, String hostName);
        void onOldUrl(String url);
        void onError();
        void onReady();
        void onDownloadStarted();
        void onDownloadEnd();
        void onMigrateDone();
        void onExit();
    }

    MigrationListener listener;
    public MigrationServer(Activity activity, int port, MigrationListener listener) {
        super(port);

        this.listener = listener;
    }

    /**
     * Paths are matched case-insensitively and checked in order. Each handler returns at once, and
     * an unmatched path gets the body text 404.
     */
    @Override
    public Response serve(Session session) {
        final String uri = session.getUri();
        Map<String, String> parms = session.getParms();

        try {
            if("/new".equalsIgnoreCase(uri)){
                Log.e("PYWebServer", "扫码 /new param = " + parms);
                // A missing parameter makes get return null and toString throw, which the outer
                // catch turns into the text 500.
                String url = parms.get("url").toString();
                String device = parms.get("device").toString();
                String oriPkg = parms.get("oriPkg").toString();
                String hostPkg = parms.get("hostPkg").toString();
                String hostName = parms.get("hostName").toString();

                Log.e("PYWebServer", "迁移 " + device + "," + oriPkg + "," + hostPkg);
                // The listener runs on the thread handling this request, so the client waits until
                // startMigration returns.
                JSONObject resp = listener.startMigration(url, device, oriPkg, hostPkg, hostName);
                if (resp != null) {
                    return newTextResponse(resp.toString());
                }
                return newTextResponse(resp.toString());
            }

            if("/old".equalsIgnoreCase(uri)){
                String oldUrl = parms.get("url").toString();
                listener.onOldUrl(oldUrl);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", 0);
                return newTextResponse(jsonObject.toString());
            }

            if("/error".equalsIgnoreCase(uri)){
                listener.onError();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", 0);
                return newTextResponse(jsonObject.toString());
            }

            if("/ready".equalsIgnoreCase(uri)){
                listener.onReady();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", 0);
                return newTextResponse(jsonObject.toString());
            }

            // onDownloadStarted fires only after the file has been opened, so a missing or
            // non-regular file never triggers it.
            if("/download".equalsIgnoreCase(uri)){
                //返回zip文件
                File f = CacheCleaner.getMigrateZipFile();
                if(f.exists() && f.isFile()){
                    FileInputStream fis = new FileInputStream(f);
                    listener.onDownloadStarted();
                    return newStreamResponse(Response.Status.OK, "application/zip", fis, f.length());
                }else{
                    return newTextResponse("404");
                }
            }

            // Renders the host app's icon to a bitmap and rewrites icon.jpeg in the cache dir on
            // every request before streaming it.
            if("/icon".equalsIgnoreCase(uri)){
                Bitmap bitmap = CacheCleaner.drawableToBitmap(CRuntime.hostContext.getApplicationInfo().loadIcon(CRuntime.hostContext.getPackageManager()));
                File outF = new File(CRuntime.hostContext.getCacheDir(), "icon.jpeg");
                if(CacheCleaner.saveBitmap(bitmap, outF)){
                    FileInputStream fis = new FileInputStream(outF);
                    return newStreamResponse(Response.Status.OK, "image/png", fis, outF.length());
                }else{
                    return newTextResponse("500");
                }
            }

            // Only a notification; the server keeps no record of whether /download was served
            // first.
            if("/download_end".equalsIgnoreCase(uri)){
                listener.onDownloadEnd();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", 0);

                return newTextResponse(jsonObject.toString());
            }

            // Clients must request this exact spelling; only letter case may differ.
            if("/migrage_ok".equalsIgnoreCase(uri)){
                listener.onMigrateDone();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", 0);
                return newTextResponse(jsonObject.toString());
            }

            if("/exit".equalsIgnoreCase(uri)){
                listener.onExit();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", 0);
                return newTextResponse(jsonObject.toString());
            }

            return newTextResponse("404");
        } catch (Exception e) {
            Log.e("PYWebServer", "exception", e);
            return newTextResponse("500");
        }
    }
}
