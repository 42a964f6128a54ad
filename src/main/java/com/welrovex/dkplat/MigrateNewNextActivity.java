/*
 * Runs the receiving side of a device-to-device data migration. The launch intent supplies the
 * sender's address and identity, and the screen shows both apps' icons and names. After the user
 * confirms, it asks the sender over HTTP to get ready. Later steps arrive as local broadcasts to
 * MigrateEventReceiver, which starts a MigrationDownloadThread once a download URL is reported,
 * shows download and unzip progress, and reports each stage back to the sender's HTTP endpoints.
 * The migrating and migrationDone flags gate the migrate button and back navigation, and onDestroy
 * unregisters the receiver, stops the download thread and tells the sender to exit.
 */
package com.welrovex.dkplat;

import com.welrovex.chaos.cache.util.StringUtils;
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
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

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaosapp.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.common.app.callback.EmptyCallback;
import com.common.app.callback.JsonCallback;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.OkHttpRequestBuilder;

import okhttp3.Call;

import org.json.JSONObject;

public class MigrateNewNextActivity extends Activity {

    /**
     * Both dialogs are kept in fields so that showing one again first dismisses the earlier
     * instance instead of stacking a second window.
     */
    Dialog tipDialog;
    Dialog exitDialog;
    TextView okText;
    TextView deviceText;
    LinearLayout connectedLayout;
    ImageView oldIcon;
    TextView oldNameText;
    ImageView newIcon;
    TextView newNameText;
    TextView migrateButton;
    ImageView migratingIcon;
    /**
     * Null until startIconRotation builds it, which is why stopIconRotation checks it before
     * cancelling.
     */
    Animation rotateAnimation = null;

    MigrateEventReceiver receiver;

    String host;
    String newAppName;
    String oldDeviceName;
    String originalPackage;
    String hostPackage;
    String hostName;
    String downloadUrl;

    TextView statusText;
    LinearLayout statusLayout;

    /**
     * Set only when unzip reports 100; from then on back leaves directly instead of asking through
     * the exit dialog.
     */
    boolean migrationDone = false;
    /**
     * True from requestReady until a request or download error, or until unzip reaches 100; while
     * it is true, taps on the migrate button are ignored.
     */
    boolean migrating = false;

    /**
     * Marks the migration as running and swaps the button for the status row before the request
     * goes out, so a second tap cannot start another one. Success only changes the status text;
     * the actual download starts later, when the "chaos.migrate.ready" broadcast carries a URL.
     */
    private void requestReady(){
        migrating = true;
        migrateButton.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);

        String url = "http://"+host+"/ready";
        OkHttpRequestBuilder builder = OkHttpUtils.get();
        builder.url(url);
        builder.build().execute(new JsonCallback() {
            // Restores the button and hides the status row so the user can try again.
            @Override public void onError(Call call, Exception e, int id) {
                Toast.makeText(getApplicationContext(), "数据迁移失败", Toast.LENGTH_SHORT).show();
                migrating = false;
                migrateButton.setVisibility(View.VISIBLE);
                statusLayout.setVisibility(View.GONE);
            }
            @Override public void onResponse(JSONObject response, int id) {
                statusText.setText("等待旧设备准备数据");
            }
        });
    }

    /**
     * On API 28 and later, drops the title bar and lets content extend into short-edge display
     * cutouts. It then ORs the three fullscreen flags into the current system UI flags, so flags
     * already set stay. requestWindowFeature only works before content is set, so this must run
     * before setContentView. Any exception is only logged and the screen still opens.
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

    /**
     * Fire-and-forget: EmptyCallback ignores the reply, so a sender that is already gone does not
     * affect closing.
     */
    private void notifyExit() {
        String url = "http://"+host+"/exit";
        OkHttpRequestBuilder builder = OkHttpUtils.get();
        builder.url(url);
        builder.build().execute(new EmptyCallback());
    }

    /**
     * Cancel only closes the dialog. Confirm also finishes the activity, and onDestroy then
     * notifies the sender and stops the download.
     */
    private void showExitDialog() {
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        exitDialog = new Dialog(this, R.style.dialog_fragment_no_animation);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_migrate_exit_tip, null, false);
        layout.findViewById(R.id.tv_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                exitDialog.dismiss();
            }
        });
        layout.findViewById(R.id.tv_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                exitDialog.dismiss();
                MigrateNewNextActivity.this.finish();
            }
        });
        exitDialog.setContentView(layout);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = exitDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        // Starts from the dialog window's current attributes so that only the width, height and
        // dim amount are changed.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.dimAmount = 0.5f;
        exitDialog.show();
        window.setAttributes(lp);
    }

    /**
     * Confirmation step before requestReady; cancelling leaves the migrating flag and button
     * untouched.
     */
    private void showMigrateDialog() {

        if (tipDialog != null) {
            tipDialog.dismiss();
        }
        tipDialog = new Dialog(this, R.style.dialog_fragment_no_animation);
        tipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_migrate_tip, null, false);
        layout.findViewById(R.id.tv_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                tipDialog.dismiss();
            }
        });
        layout.findViewById(R.id.tv_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                tipDialog.dismiss();
                requestReady();
            }
        });

        // String.replace substitutes every occurrence, so both #NEW_NAME# slots get newAppName.
        // The old device name and app label come from intent extras, and the new device is shown
        // as manufacturer plus model, e.g. "Acme X1".
        String tip = "设备（#OLD_DEVICE#）的“#OLD_NAME#”数据迁移至设备（#NEW_DEVICE#）的“#NEW_NAME#”上，迁移成功后“#NEW_NAME#”的数据将被覆盖，是否确定迁移？";
        tip = tip.replace("#OLD_DEVICE#", oldDeviceName)
                .replace("#OLD_NAME#", hostName).replace("#NEW_DEVICE#", CRuntime.manufacturer+ " " + CRuntime.model)
                .replace("#NEW_NAME#", newAppName);
        TextView tipText = layout.findViewById(R.id.tv_tip);
        tipText.setText(tip);

        tipDialog.setContentView(layout);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = tipDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.dimAmount = 0.5f;
        tipDialog.show();
        window.setAttributes(lp);
    }

    /**
     * One full turn about the icon's own centre every 3000 ms at constant speed, repeating without
     * end; nothing happens if the layout lacks the view.
     */
    private void startIconRotation() {
        try {
            if (migratingIcon != null) {
                rotateAnimation = new RotateAnimation(
                        0.0f, 360.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(3000);
                rotateAnimation.setRepeatMode(RotateAnimation.RESTART);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                migratingIcon.startAnimation(rotateAnimation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopIconRotation() {
        try {
            if (rotateAnimation != null) {
                rotateAnimation.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Until the migration is done, back opens the exit confirmation instead of closing the screen.
     */
    @Override
    public void onBackPressed(){
        if (!migrationDone) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView because setFullscreen requests a window feature.
        setFullscreen(this);
        setContentView(R.layout.activity_migrate_new_next);
        // Keeps the display awake for as long as this screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                onBackPressed();
            }
        });

        deviceText = findViewById(R.id.tv_device);
        connectedLayout = findViewById(R.id.ll_conntected);
        migratingIcon = findViewById(R.id.iv_migrating);
        TextView tipText1 = findViewById(R.id.tv_tip1);
        SpannableStringBuilder builder = new SpannableStringBuilder("1.只能迁移分身应用的数据，登录状态迁移后能否保留取决与应用的业务逻辑。");
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.holo_yellow_dark));
        // The span is end-exclusive, so characters 14 through 35 of the tip are drawn in dark
        // yellow.
        builder.setSpan(foregroundColorSpan, 14, 36, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipText1.setText(builder);
        statusText = findViewById(R.id.tv_status);
        statusLayout = findViewById(R.id.ll_status);

        migrateButton = findViewById(R.id.tv_btn_migrate);
        okText = findViewById(R.id.tv_ok);
        newIcon = findViewById(R.id.iv_new);
        newNameText = findViewById(R.id.tv_new);
        oldIcon = findViewById(R.id.iv_old);
        oldNameText = findViewById(R.id.tv_old);

        // Ignored while a migration is running. The sender's clone package ("oriPkg" extra) must
        // equal the local CRuntime.pluginPackage; otherwise a toast is shown and nothing starts.
        // After completion this listener is replaced by the close handler.
        findViewById(R.id.tv_btn_migrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                if (!migrating) {
                    if (!originalPackage.equals(CRuntime.pluginPackage)) {
                        Toast.makeText(getApplicationContext(), "分身不一致，无法迁移数据", Toast.LENGTH_SHORT).show();
                    } else {
                        showMigrateDialog();
                    }
                }
            }
        });

        // These extras are read after the click listener is attached, but the listener only runs
        // on a later tap, when they are already set.
        host = getIntent().getStringExtra("url");
        oldDeviceName = getIntent().getStringExtra("device");
        originalPackage = getIntent().getStringExtra("oriPkg");
        hostPackage = getIntent().getStringExtra("hostPkg");
        hostName = getIntent().getStringExtra("hostName");
        Log.e("aa", "测试123 "+originalPackage+","+hostPackage);

        connectedLayout.setVisibility(View.VISIBLE);
        deviceText.setText(oldDeviceName);

        PackageManager pm = getPackageManager();
        oldNameText.setText(hostName);

        // The old app's icon is fetched from the sender's /icon endpoint, with Glide keeping both
        // source and transformed images on disk.
        Glide.with(this).load("http://"+host+"/icon").diskCacheStrategy(DiskCacheStrategy.ALL).into(oldIcon);

        try {
            // Icon and label of the local package come from PackageManager. If the package is not
            // found, only the stack trace is printed and newAppName stays null.
            ApplicationInfo applicationInfo = pm.getApplicationInfo(CRuntime.packageName, 0);
            Drawable icon = applicationInfo.loadIcon(pm);
            newIcon.setImageDrawable(icon);
            newAppName = applicationInfo.loadLabel(pm).toString();
            newNameText.setText(newAppName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        receiver = new MigrateEventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("chaos.migrate.ready");
        intentFilter.addAction("chaos.migrate.exit");
        intentFilter.addAction("chaos.migrate.download.progress");
        intentFilter.addAction("chaos.migrate.download.end");
        intentFilter.addAction("chaos.migrate.download.error");
        intentFilter.addAction("chaos.migrate.unzip");
        // From API 33 on, registration needs an export flag; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
        startIconRotation();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (downloadTask != null) {
            downloadTask.running = false;
        }
        notifyExit();
        stopIconRotation();
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can touch views
     * directly; each branch is chosen by the broadcast action.
     */
    class MigrateEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("chaos.migrate.ready".equals(intent.getAction())) {
                // 开始下载数据
                downloadUrl = intent.getStringExtra("downloadUrl");
                // An empty or missing URL is ignored. Otherwise any earlier download thread is
                // told to stop before the new one replaces it in downloadTask.
                if (StringUtils.isNotEmpty(downloadUrl)){
                    if (downloadTask != null) {
                        downloadTask.running = false;
                    }
                    downloadTask = new MigrationDownloadThread(downloadUrl, MigrateNewNextActivity.this);
                    downloadTask.start();
                }
            } else if ("chaos.migrate.exit".equals(intent.getAction())) {
                MigrateNewNextActivity.this.finish();
            } else if ("chaos.migrate.download.error".equals(intent.getAction())) {
                // Resets the screen to its pre-migration state and reports the failure to the
                // sender's /error endpoint.
                Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
                migrating = false;
                migrateButton.setVisibility(View.VISIBLE);
                statusLayout.setVisibility(View.GONE);
                String url = "http://"+host+"/error";
                OkHttpRequestBuilder builder = OkHttpUtils.get();
                builder.url(url);
                builder.build().execute(new EmptyCallback());
            } else if ("chaos.migrate.download.end".equals(intent.getAction())) {
                // Download is complete; the status moves to the unzip stage and the sender is
                // notified at /download_end.
                statusText.setText("正在解压数据");
                String url = "http://"+host+"/download_end";
                OkHttpRequestBuilder builder = OkHttpUtils.get();
                builder.url(url);
                builder.build().execute(new EmptyCallback());
            } else if ("chaos.migrate.unzip".equals(intent.getAction())) {
                // A missing progress extra counts as 0. Only exactly 100 completes the migration;
                // any other value, e.g. 42, just shows "... 42%".
                int progress = intent.getIntExtra("progress", 0);
                if (progress == 100) {
                    String url = "http://"+host+"/migrage_ok";
                    OkHttpRequestBuilder builder = OkHttpUtils.get();
                    builder.url(url);
                    builder.build().execute(new EmptyCallback());

                    migrating = false;
                    migrationDone = true;
                    okText.setVisibility(View.VISIBLE);
                    statusLayout.setVisibility(View.GONE);
                    migrateButton.setVisibility(View.VISIBLE);
                    migrateButton.setText("关闭");
                    // Reuses the migrate button as a close button that notifies the sender and
                    // finishes the activity.
                    migrateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            notifyExit();
                            MigrateNewNextActivity.this.finish();
                        }
                    });
                    // Broadcasts "gigrate.entry.close" once the migration has completed.
                    MigrateNewNextActivity.this.sendBroadcast(new Intent("gigrate.entry.close"));
                } else {
                    statusText.setText("正在解压数据 " + progress + "%");
                }
            } else if ("chaos.migrate.download.progress".equals(intent.getAction())) {
                int progress = intent.getIntExtra("progress", 0);
                String url = intent.getStringExtra("downloadUrl");
                // Progress is shown only for the current downloadUrl (case-insensitive), so late
                // updates from a replaced thread do not overwrite the status.
                if (StringUtils.isNotEmpty(url) && downloadUrl.equalsIgnoreCase(url)) {
                    statusText.setText("正在接收旧设备的数据 " + progress + "%");
                }
            }
        }
    }

    /**
     * Current download thread, or null before the first ready broadcast; onDestroy and a new ready
     * event stop it through its running flag.
     */
    MigrationDownloadThread downloadTask;
}
