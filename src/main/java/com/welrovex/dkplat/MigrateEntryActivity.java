/*
 * Entry screen for moving this app's data to another device, showing the app label in its tip. The
 * old-device button opens MigrateOldActivity, and the new-device button opens MigrateNewActivity
 * once camera permission is granted. onCreate registers EntryCloseReceiver so that a
 * "gigrate.entry.close" broadcast finishes the screen, and onDestroy unregisters it.
 */
package com.welrovex.dkplat;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaosapp.R;

public class MigrateEntryActivity extends Activity {

    EntryCloseReceiver closeReceiver;

    /**
     * From API 23 the camera is a runtime permission. When it is not granted, this asks with
     * request code 999 and returns, and onRequestPermissionsResult calls back here after a grant.
     * Below API 23 the scanner screen opens directly.
     */
    private void checkCameraAndOpen() {
        // 不小于23时要检测权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int p = checkSelfPermission(Manifest.permission.CAMERA);
            if (p != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 999);
                return;
            }
        }
        Intent intent = new Intent(MigrateEntryActivity.this, MigrateNewActivity.class);
        MigrateEntryActivity.this.startActivity(intent);
    }

    /**
     * Must run before setContentView, because requestWindowFeature throws once content is set; the
     * catch prints that or any other failure instead of stopping the activity. On API 28 and later
     * the window extends into the short-edge cutout, and the fullscreen and hide-navigation flags
     * are ORed onto the current system UI flags, which keeps any flags already set.
     */
    public static void setImmersiveMode(Activity activity){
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
        setContentView(R.layout.activity_migrate_entry);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MigrateEntryActivity.this.finish();
            }
        });

        //显示需要迁移的分身的名称
        TextView title = findViewById(R.id.tv_migrate_tip);
        title.setText("将“" + CRuntime.appLabel + "”数据迁移到新设备");

        findViewById(R.id.ll_btn_old).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MigrateEntryActivity.this.startActivity(new Intent(MigrateEntryActivity.this, MigrateOldActivity.class));
            }
        });

        findViewById(R.id.ll_btn_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCameraAndOpen();
            }
        });

        closeReceiver = new EntryCloseReceiver();
        IntentFilter it = new IntentFilter();
        it.addAction("gigrate.entry.close");
        // From API 33, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this
        // receiver; older versions register without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, it, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, it);
        }
    }

    @Override
    protected void onDestroy() {
        // closeReceiver is always assigned in onCreate, so the null check matters only if onCreate
        // failed before registering.
        super.onDestroy();
        if( closeReceiver != null )
            unregisterReceiver(closeReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted result for request 999 retries the check and opens the scanner. Any other
        // request code, a denial, or an empty result array (the request was interrupted) shows the
        // toast and stays here.
        if(999 == requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkCameraAndOpen();
        } else {
            Toast.makeText(this, "您禁止了存储权限，相册访问失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finishes this entry screen when the "gigrate.entry.close" action arrives.
     */
    class EntryCloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("gigrate.entry.close".equals(intent.getAction())) {
                MigrateEntryActivity.this.finish();
            }
        }
    }
}
