/*
 * Runs the sending side of a data migration. It starts a MigrationServer on a background thread,
 * on the first free port from 9018 upward, and shows the LAN "ip:port" as a QR code for the
 * receiving device to scan. It also implements the server's MigrationListener. When the receiver
 * calls in, startMigration records the receiver's address, returns this device's identity and
 * opens MigrateOldNextActivity. onReady packages the data through CacheCleaner.migrateData and
 * sends the receiver the local download URL. The other callbacks are rebroadcast as local actions,
 * and this screen closes once the next screen returns.
 */
package com.welrovex.dkplat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.chaos.cache.util.CacheCleaner;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaosapp.R;
import com.common.app.callback.JsonCallback;
import com.common.app.config.AppConstants;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.OkHttpRequestBuilder;

import okhttp3.Call;

import org.json.JSONObject;

public class MigrateOldActivity  extends Activity implements MigrationServer.MigrationListener{

    ImageView qrImage;
    MigrationServer server;
    /**
     * "ip:port" of the local server, written on the server thread and read later when building
     * URLs and responses.
     */
    String localUrl;
    /**
     * Receiver's address, set by startMigration and needed by onReady.
     */
    String remoteHost;
    TextView tipText;

    /**
     * Returns null for null or empty content. The pixel array starts as all zeros, which is
     * transparent in ARGB_8888, and only set modules become opaque black. For 360x360 the writer's
     * matrix gives a 360x360 bitmap with a transparent background.
     */
    public static Bitmap createQrBitmap(String content, int widthPix, int heightPix) throws WriterException {
        if (content == null || "".equals(content)) {
            return null;
        }
        MultiFormatWriter qrCodeWriter = new MultiFormatWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix);
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (bitMatrix.get(x, y)) {
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Port probing, IP lookup and QR encoding all run off the main thread; only view updates,
     * toasts and finish are posted back with runOnUiThread.
     */
    private void startServer()  {
        new Thread(new Runnable() {
            public void run() {
                int count = 0;
                try {
                    // find a free local port, starting at the default one
                    while (MigrationServer.isLocalPortOpen(port)) {
                        port = port + 1;
                        count ++;
                        // Starting at 9018, each occupied port bumps port and count. When count
                        // reaches 101, at port 9119, the search gives up, shows an error toast and
                        // closes the screen without starting a server.
                        if (count > 100) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MigrateOldActivity.this, "服务初始化异常", Toast.LENGTH_SHORT).show();
                                    MigrateOldActivity.this.finish();
                                }
                            });
                            return;
                        }
                    }
                    String host = NetworkUtils.getLocalIpAddress(getApplicationContext());
                    MigrateOldActivity.this.localUrl = host + ":" + MigrateOldActivity.this.port;
                    // The QR code holds "ip:port" with no scheme; localUrl is set before encoding
                    // so later callbacks can read it.
                    Bitmap qrCodeBitmap = createQrBitmap(localUrl, 360, 360);
                    MigrateOldActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            qrImage.setImageBitmap(qrCodeBitmap);
                        }
                    });
                    server = new MigrationServer(MigrateOldActivity.this, MigrateOldActivity.this.port, MigrateOldActivity.this);
                    server.start();
                    // the screen closed before the server was up, so onDestroy found none to stop
                    if (isDestroyed()) {
                        server.stop();
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MigrateOldActivity.this, "服务初始化异常", Toast.LENGTH_SHORT).show();
                            MigrateOldActivity.this.finish();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Starting port for the free-port search; startServer raises it in place, so it ends up as the
     * port the server uses.
     */
    int port = 9018;

    /**
     * Same fullscreen setup as the receiving screen; it must run before setContentView because it
     * requests a window feature.
     */
    public static void setFullscreen(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().setAttributes(lp);
            }
            int flag = activity.getWindow().getDecorView().getSystemUiVisibility();
            flag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            flag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            flag |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            activity.getWindow().getDecorView().setSystemUiVisibility(flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onReady() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = CacheCleaner.migrateData(getApplicationContext());
                if (result) {
                    String url = "http://" + remoteHost + "/old";
                    String old = "http://" + localUrl + "/download";
                    OkHttpRequestBuilder builder = OkHttpUtils.get();
                    builder.url(url);
                    ((GetBuilder)builder).addParams("url", old);
                    builder.build().execute(new JsonCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                        }
                        @Override
                        public void onResponse(JSONObject response, int id){
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onDownloadEnd() {
        Intent intent = new Intent();
        intent.setAction("chaos.migrate.download.end");
        sendBroadcast(intent);
    }

    @Override
    public void onExit() {
        Intent intent = new Intent();
        intent.setAction("chaos.migrate.exit");
        sendBroadcast(intent);
    }

    @Override
    public void onError() {
        Intent intent = new Intent();
        intent.setAction("chaos.migrate.download.error");
        sendBroadcast(intent);
    }

    @Override
    public JSONObject startMigration(final String url, final String device, final String oriPkg, final String hostPkg, final String hostName) {
        remoteHost = url;
        JSONObject result = new JSONObject();
        try {
            result.put("url", localUrl);
            result.put("device", CRuntime.manufacturer + " " + CRuntime.model);
            result.put("oriPkg", CRuntime.pluginPackage);
            result.put("hostPkg", CRuntime.packageName);
            result.put("hostName", CRuntime.appLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MigrateOldActivity.this, MigrateOldNextActivity.class);
                intent.putExtra("hostUrl", localUrl);
                intent.putExtra("url", url);
                intent.putExtra("device", device);
                intent.putExtra("oriPkg", oriPkg);
                intent.putExtra("hostPkg", hostPkg);
                intent.putExtra("hostName", hostName);
                startActivityForResult(intent, 888);
            }
        });
        return result;
    }

    @Override
    public void onDownloadStarted() {
        Intent intent = new Intent();
        intent.setAction("chaos.migrate.download.start");
        sendBroadcast(intent);
    }

    @Override
    public void onMigrateDone() {
        Intent intent = new Intent();
        intent.setAction("chaos.migrate.finished");
        sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen(this);
        setContentView(R.layout.activity_migrate_old);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                finish();
            }
        });

        findViewById(R.id.tv_btn_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                ExternalBrowser.open(MigrateOldActivity.this, AppConstants.MIGRATE_VIDEO_URL);
            }
        });

        qrImage = findViewById(R.id.iv_ewm);
        tipText = findViewById(R.id.tv_tip2);
        // Tip text names the local clone (CRuntime.pluginName) that the other device must also
        // have.
        String tip = "2.制作相同的“" + CRuntime.pluginName + "”分身。";
        tipText.setText(tip);
        startServer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {}
    }

    /**
     * Intentionally left empty; this screen takes no action on this callback.
     */
    @Override
    public void onOldUrl(String url) {}
}
