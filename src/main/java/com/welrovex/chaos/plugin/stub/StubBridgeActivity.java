package com.welrovex.chaos.plugin.stub;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.welrovex.chaos.app.bridge.ActivityBridge;
import com.welrovex.chaos.app.proxy.ConfigStore;
import com.welrovex.chaos.host.ams.ActivityManagerService;
import com.welrovex.chaos.os.CRuntime;

public class StubBridgeActivity extends Activity {
    ActivityInfo activityInfo = null;
    int requestCode;

    void handleLaunch() {
        Intent intent = getIntent();

        Bundle b = intent.getBundleExtra(ActivityBridge.KEY_STUB_BUNDLE);
        if (b == null) {
            finish();
        } else {
            Intent originalIntent = b.getParcelable(ActivityBridge.KEY_INTENT);
            Bundle options = b.getParcelable(ActivityBridge.KEY_OPTIONS);
            requestCode = b.getInt(ActivityBridge.KEY_REQUEST_CODE, -1);
            String hostPackageName = b.getString(ActivityBridge.KEY_HOST_PACKAGE);
            String hostProcessName = b.getString(ActivityBridge.KEY_HOST_PROCESS);
            String callerTag = b.getString(ActivityBridge.KEY_CALLER_TAG);

            ResolveInfo ri = CRuntime.hostContext.getPackageManager().resolveActivity(originalIntent, PackageManager.MATCH_DISABLED_COMPONENTS);
            if (ri != null) {
                activityInfo = ri.activityInfo;
            }
            if (activityInfo == null) {
                finish();
            } else {
                if (!ConfigStore.getInstance().isPackageReady(activityInfo.packageName)) {
                    Toast.makeText(this, "请先启动 " + CRuntime.defaultAppName + " 进行初始化", Toast.LENGTH_SHORT).show();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000);
                    return;
                }

                ActivityManagerService.getInstance().setHostPackage(hostPackageName);
                ActivityManagerService.getInstance().setHostProcessName(hostProcessName);

                int silent = b.getInt(ActivityBridge.KEY_SILENT, 0);
                if (silent == 0) {
                    Toast.makeText(this, "正在启动 " + CRuntime.defaultAppName, Toast.LENGTH_SHORT).show();
                }

                Intent startIntent = ActivityManagerService.getInstance().createStartIntent(hostProcessName, callerTag, originalIntent, activityInfo, options, requestCode);
                if (startIntent != null) {
                    try {
                        if (requestCode >= 0) {
                            startActivityForResult(startIntent, requestCode, options);
                        } else {
                            startActivity(startIntent, options);
                            finish();
                        }
                    } catch (Exception e) {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }

    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleLaunch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleLaunch();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(requestCode == -1 && !isFinishing()){
            finish();
        }
    }
}
