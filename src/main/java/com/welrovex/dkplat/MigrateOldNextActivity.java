/*
 * Shows the sending side of a data migration to a new device. It shows both app icons, follows
 * progress broadcasts, and tells the peer server at the given address to exit when the screen
 * closes. onCreate reads the peer address, device name and host name from the launching intent. It
 * then registers MigrationReceiver, whose actions drive the status text, the spinning icon and the
 * final success view. The exitConfirmEnabled flag decides whether back asks for confirmation.
 * onDestroy unregisters the receiver, posts to the peer's /exit endpoint and stops the spin.
 */
package com.welrovex.dkplat;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.chaos.cache.util.CacheCleaner;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaosapp.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.common.app.callback.EmptyCallback;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.OkHttpRequestBuilder;

import java.io.File;

public class MigrateOldNextActivity extends Activity {

    TextView statusText;
    TextView deviceText;
    LinearLayout statusLayout;
    LinearLayout connectedLayout;
    LinearLayout okLayout;
    ImageView migratingIcon;
    ImageView newIcon;
    TextView newLabel;
    ImageView oldIcon;
    TextView oldLabel;

    String hostName;
    String deviceName;
    String url;

    MigrationReceiver receiver;
    Dialog exitDialog;

    Handler handler = new Handler();
    Animation rotateAnimation = null;
    /**
     * Starts true so back opens the confirm dialog; the exit button, the finished action and the
     * exit action set it to false so finishing skips the dialog.
     */
    boolean exitConfirmEnabled = true;

    /**
     * Asks for no title bar and short-edge cutout layout only on API 28 and later, then adds the
     * hide-navigation and fullscreen flags to the current UI flags. Any exception is printed and
     * ignored, so the screen still opens if a call is rejected.
     */
    public static void setImmersiveMode(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // requestWindowFeature must run before content is set, which is why onCreate calls
                // this before setContentView.
                activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().setAttributes(params);
            }

            int newUiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();

            newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setImmersiveMode(this);
        setContentView(R.layout.activity_migrate_old_next);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            onBackPressed();
        });

        {
            TextView tip1 = findViewById(R.id.tv_tip1);
            SpannableStringBuilder builder = new SpannableStringBuilder("1.只能迁移分身应用的数据，登录状态迁移后能否保留取决与应用的业务逻辑。");
            // Colours characters 14 up to but not including 36 of the tip text with the yellow
            // colour.
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.holo_yellow_dark)), 14, 36, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tip1.setText(builder);
        }

        statusText = findViewById(R.id.tv_status);
        deviceText = findViewById(R.id.tv_device);
        connectedLayout = findViewById(R.id.ll_conntected);
        okLayout = findViewById(R.id.ll_ok);
        statusLayout = findViewById(R.id.ll_status);
        findViewById(R.id.tv_btn_exit).setOnClickListener(v -> {
            // Clears the flag first, so the finish is not stopped by the confirm dialog in
            // onBackPressed.
            exitConfirmEnabled = false;
            finish();
        });

        migratingIcon = findViewById(R.id.iv_migrating);
        newIcon = findViewById(R.id.iv_new);
        newLabel = findViewById(R.id.tv_new);
        oldIcon = findViewById(R.id.iv_old);
        oldLabel = findViewById(R.id.tv_old);

        url = getIntent().getStringExtra("url");
        deviceName = getIntent().getStringExtra("device");
        hostName = getIntent().getStringExtra("hostName");

        connectedLayout.setVisibility(View.VISIBLE);
        deviceText.setText(deviceName);
        PackageManager manager = getPackageManager();
        // The new device's icon comes from the peer's /icon endpoint, and the old icon and label
        // come from the local host package.
        Glide.with(this).load("http://" + url + "/icon").diskCacheStrategy(DiskCacheStrategy.ALL).into(newIcon);
        newLabel.setText(hostName);
        try {
            ApplicationInfo info = manager.getApplicationInfo(CRuntime.hostPackage, 0);
            Drawable d = info.loadIcon(manager);
            oldIcon.setImageDrawable(d);
            oldLabel.setText(info.loadLabel(manager).toString());
        } catch (PackageManager.NameNotFoundException e) {
        }

        receiver = new MigrationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("chaos.migrate.data.ready");
        filter.addAction("chaos.migrate.download.start");
        filter.addAction("chaos.migrate.download.end");
        filter.addAction("chaos.migrate.finished");
        filter.addAction("chaos.migrate.exit");

        filter.addAction("chaos.migrate.data.ready.err");
        filter.addAction("chaos.migrate.download.error");
        // On API 33 and later the receiver is registered as not exported, so only this app's
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Posts /exit each time the activity is destroyed, including after success or an error
        // finish, so the peer is told the sender has left.
        sendExitRequest();
        stopIconAnimation();
    }

    @Override
    public void onBackPressed() {
        // finish() calls made elsewhere do not pass through here, so they close without the dialog
        // whatever the flag is.
        if (exitConfirmEnabled) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fire-and-forget POST to the peer's /exit endpoint; the response is handed to EmptyCallback.
     */
    private void sendExitRequest() {
        String baseServerAddress = "http://" + url;
        OkHttpRequestBuilder requestBuilder = OkHttpUtils.post();
        requestBuilder.url(baseServerAddress + "/exit");
        requestBuilder.build().execute(new EmptyCallback());
    }

    private void showExitDialog() {
        // Dismisses any earlier dialog before making a new one, so repeated back presses do not
        // stack dialogs.
        if (exitDialog != null) {
            exitDialog.dismiss();
        }

        exitDialog = new Dialog(this, R.style.dialog_fragment_no_animation);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_migrate_exit_tip, null, false);
        view.findViewById(R.id.tv_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });

        view.findViewById(R.id.tv_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                finish();
            }
        });

        exitDialog.setContentView(view);

        // The attributes are copied before show and applied after it, so the full width, wrapped
        // height and 0.5 dim hold on the shown window.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = exitDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.5f;
        exitDialog.show();
        window.setAttributes(params);
    }

    private void startIconAnimation() {
        try {
            // The null check on rotateAnimation stops a second progress-0 broadcast from
            // restarting the spin while one is running.
            if (migratingIcon != null && rotateAnimation == null) {
                // A full turn around the view's centre every 3000 ms, linear and repeating without
                // end until cancelled.
                rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(3000);
                rotateAnimation.setRepeatMode(Animation.RESTART);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                migratingIcon.startAnimation(rotateAnimation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopIconAnimation() {
        try {
            if (rotateAnimation != null) {
                rotateAnimation.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared in finally so a later startIconAnimation can build a new animation even if
            // cancel threw.
            rotateAnimation = null;
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can update views
     * directly. Each action maps to one stage of the transfer.
     */
    class MigrationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("chaos.migrate.data.ready".equals(intent.getAction())) {
                int progress = intent.getIntExtra("progress", 0);
                // Only progress 0 shows and starts the spinner; a missing extra also reads as 0.
                // Later values, such as 40, only change the text to "正在准备数据 40%".
                if (progress == 0) {
                    migratingIcon.setVisibility(View.VISIBLE);
                    startIconAnimation();
                }
                statusText.setText("正在准备数据 " + progress + "%");

            } else if ("chaos.migrate.download.start".equals(intent.getAction())) {
                statusText.setText("正在传输数据给新设备");

            } else if ("chaos.migrate.download.end".equals(intent.getAction())) {
                statusText.setText("等待新设备解压数据");

            } else if ("chaos.migrate.download.error".equals(intent.getAction())) {
                // A failed download hides and stops the spinner and sets the status back to
                // waiting for a new request. The next data-ready broadcast with progress 0 starts
                // it again.
                migratingIcon.setVisibility(View.INVISIBLE);
                statusText.setText("等待新设备发起迁移数据请求");
                stopIconAnimation();

            } else if ("chaos.migrate.finished".equals(intent.getAction())) {
                // On success, back no longer asks for confirmation and the status area is swapped
                // for the success layout.
                exitConfirmEnabled = false;
                statusText.setText("数据迁移成功");
                okLayout.setVisibility(View.VISIBLE);
                statusLayout.setVisibility(View.GONE);

                sendBroadcast(new Intent("gigrate.entry.close"));

                // The cleanup runs on a plain thread so that removing migrate.zip from the host
                // cache dir does not block the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CacheCleaner.deleteQuietly(new File(CRuntime.hostContext.getCacheDir(), "migrate.zip"));
                    }
                }).start();

            } else if ("chaos.migrate.exit".equals(intent.getAction())) {
                sendExitRequest();
                // Clears the flag before finish; onDestroy will post /exit again.
                exitConfirmEnabled = false;
                finish();
            } else if ("chaos.migrate.data.ready.err".equalsIgnoreCase(intent.getAction())) {
                Toast.makeText(getApplicationContext(), "准备数据失败，请检查手机剩余空间是否足够", Toast.LENGTH_SHORT).show();
                // Waits 1000 ms so the toast is seen before the screen closes; finish here does
                // not go through the confirm dialog.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
            }
        }
    }
}
