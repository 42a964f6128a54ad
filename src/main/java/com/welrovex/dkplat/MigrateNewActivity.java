/*
 * New-device side of the migration: it scans a QR code shown by the old device while running a
 * local MigrationServer. onCreate starts the scanner, then a background thread picks a port from
 * 9018 up, builds hostAddress from the local IP and starts the server. When a code is decoded,
 * onResultCallback posts hostAddress and this app's details to the scanned address and passes the
 * reply to MigrateNewNextActivity, and any result from that screen finishes this one. The onOldUrl
 * and onExit server callbacks are relayed as broadcasts.
 */
package com.welrovex.dkplat;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaosapp.R;
import com.king.zxing.CaptureHelper;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.OnCaptureCallback;
import com.king.zxing.ViewfinderView;
import com.king.zxing.camera.FrontLightMode;
import com.common.app.callback.JsonCallback;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.OkHttpRequestBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import okhttp3.Call;

import org.json.JSONObject;

public class MigrateNewActivity extends Activity implements MigrationServer.MigrationListener, OnCaptureCallback {

    SurfaceView previewView;
    private CaptureHelper scanner;
    ViewfinderView viewfinder;
    TextView tipView;
    /**
     * Starting port, which the server thread raises past each port reported open, so afterwards it
     * holds the port being served.
     */
    int port = 9018;//服务端口
    /**
     * Assigned on the server thread and read by onDestroy on the main thread.
     */
    MigrationServer server;
    /**
     * Null until the server thread has chosen a port; onResultCallback sends whatever value it
     * holds at that moment.
     */
    String hostAddress = null;

    /**
     * Builds the CaptureHelper on the preview and viewfinder views, limits decoding to QR formats
     * and turns the front light off. The lifecycle callbacks forward to it after its onCreate
     * here.
     */
    private void startScanner() {
        scanner = new CaptureHelper(this, previewView, viewfinder, null);
        scanner.setOnCaptureCallback(this);
        scanner.decodeFormats(DecodeFormatManager.QR_CODE_FORMATS);
        scanner.v(true);
        scanner.e(false);
        scanner.w(true);
        scanner.b(true);
        scanner.a(false);
        scanner.s(false);
        scanner.x(true);
        scanner.frontLightMode(FrontLightMode.OFF);
        //设置参数
        scanner.setOnCaptureCallback(this);
        scanner.onCreate();
    }

    @Override
    public boolean onResultCallback(String url) {
        String address = "http://" + url + "/new";
        OkHttpRequestBuilder rb = OkHttpUtils.post();
        rb.url(address);
        // The cast relies on OkHttpUtils.post returning a PostFormBuilder.
        PostFormBuilder formBuilder = (PostFormBuilder) rb;
        formBuilder.addParams("url", hostAddress);
        formBuilder.addParams("device", CRuntime.brand + " " + CRuntime.model);

        String pack = CRuntime.pluginPackage;
        formBuilder.addParams("oriPkg", pack);
        String hostPkg = CRuntime.hostPackage;
        formBuilder.addParams("hostPkg", hostPkg);
        String hostName = CRuntime.appLabel;
        formBuilder.addParams("hostName", hostName);

        // A null reply is ignored. Otherwise its five fields plus hostAddress go to the next
        // screen, and a failed request shows a toast asking for the same WiFi or hotspot network.
        formBuilder.build().execute(new JsonCallback() {
            @Override
            public void onResponse(JSONObject response, int i) {
                if (response == null)
                    return;
                final String url = JsonUtils.readString(response, "url");
                final String device = JsonUtils.readString(response, "device");
                final String _pack = JsonUtils.readString(response, "oriPkg");
                final String pack = JsonUtils.readString(response, "hostPkg");
                final String _hostName = JsonUtils.readString(response, "hostName");
                Intent it = new Intent(MigrateNewActivity.this, MigrateNewNextActivity.class);
                it.putExtra("hostUrl", hostAddress);
                it.putExtra("url", url);
                it.putExtra("device", device);
                it.putExtra("oriPkg", _pack);
                it.putExtra("hostPkg", pack);
                it.putExtra("hostName", _hostName);
                // Request code 888; onActivityResult finishes this screen whatever code comes
                // back.
                startActivityForResult(it, 888);
            }

            @Override
            public void onError(Call call, Exception e, int i) {
                Toast.makeText(MigrateNewActivity.this, "连接旧设备失败，请检查与旧设备是否在同一个WIFI/热点网络下", Toast.LENGTH_LONG).show();
            }
        });
        return false;
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onDownloadStarted() {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onOldUrl(String downloadUrl) {
        Intent it = new Intent();
        it.setAction("chaos.migrate.ready");
        it.putExtra("downloadUrl", downloadUrl);
        sendBroadcast(it);
    }

    @Override
    public void onDownloadEnd() {
    }

    @Override
    public void onMigrateDone() {
    }

    @Override
    public void onExit() {
        Intent intent = new Intent();
        intent.setAction("chaos.migrate.exit");
        sendBroadcast(intent);
    }

    @Override
    public JSONObject startMigration(String url, String device, String oriPkg, String hostPkg,
                                     String hostName) {
        return new JSONObject();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Port probing and the server start run off the main thread, and failures close the screen
     * through runOnUiThread. After 101 ports in a row reported open (9018 through 9118), count
     * reaches 101 and the thread gives up.
     */
    private void startServer() {
        //启动服务器
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int count = 0;
                    while (MigrationServer.isLocalPortOpen(port)) {
                        port += 1;
                        count += 1;
                        if (count > 100) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MigrateNewActivity.this, "服务初始化异常", Toast.LENGTH_SHORT).show();
                                    MigrateNewActivity.this.finish();
                                }
                            });
                            return;
                        }
                    }

                    String ip = NetworkUtils.getLocalIpAddress(MigrateNewActivity.this.getApplicationContext());
                    // For example, local IP a.b.c.d and port 9018 give "a.b.c.d:9018", the value
                    // posted to the old device.
                    hostAddress = ip + ":" + port;
                    server = new MigrationServer(MigrateNewActivity.this, port, MigrateNewActivity.this);
                    server.start();
                    // the screen closed before the server was up, so onDestroy found none to stop
                    if (isDestroyed()) {
                        server.stop();
                    }
                } catch (Exception e) {
                    Log.e("扫码", "创建web服务异常", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MigrateNewActivity.this, "服务初始化异常", Toast.LENGTH_SHORT).show();
                            MigrateNewActivity.this.finish();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same steps as MigrateEntryActivity.setImmersiveMode, and it must also run before
     * setContentView.
     */
    public static void setImmersiveMode(Activity activity) {
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode   = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().setAttributes(lp);
            }
            int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
            int newUiOptions = uiOptions;
            //布局位于状态栏下方
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            //全屏
            newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            //隐藏导航栏
            newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setImmersiveMode(this);
        setContentView(R.layout.activity_migrate_new);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持使屏幕长亮
        previewView = findViewById(R.id.sv_preview);//初始化预览相机
        viewfinder = findViewById(R.id.vfv);
        tipView = findViewById(R.id.tv_tip2);
        tipView.setText("2.选择要迁移数据的“" + CRuntime.pluginName + "“分身。");

        // The scanner starts before the server so the camera can work while the server thread is
        // still choosing a port.
        startScanner();//扫描二维码

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MigrateNewActivity.this.finish();
            }
        });

        startServer(); // 启动web服务器

    }

    @Override
    protected void onDestroy() {
        if( scanner != null ){
            scanner.onDestroy();
        }
        super.onDestroy();

        try{
            if( server != null ){
                server.stop();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        if (this.scanner != null) {
            this.scanner.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (this.scanner != null) {
            this.scanner.onResume();
        }
        super.onResume();
    }

}
