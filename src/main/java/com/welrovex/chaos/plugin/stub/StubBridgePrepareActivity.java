package com.welrovex.chaos.plugin.stub;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.chaos.app.bridge.ActivityBridge;
import com.welrovex.chaos.app.bridge.BridgeAppEntry;
import com.welrovex.chaos.cache.util.DensityUtils;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaosapp.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class StubBridgePrepareActivity extends Activity {
    Intent originalIntent;
    int requestCode;
    Bundle extras;

    Bundle options;

    ComponentName targetComponent;

    Dialog dialog;

    boolean supportsLogin = false;

    boolean launchedForResult = false;

    private void launchHostApp() {
        PackageManager pm = CRuntime.hostContext.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(CRuntime.hostPackage);
        intent.putExtra("createP", targetComponent.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void showExpiredToast(BridgeAppEntry entry) {

        Toast toast = Toast.makeText(StubBridgePrepareActivity.this, "会员已过期，分身无法使用", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, DensityUtils.dpToPx(this, 120));
        toast.show();
    }

    private void showKernelUpgradeToast(BridgeAppEntry entry) {

        Toast toast = Toast.makeText(StubBridgePrepareActivity.this, "需要将" + entry.getLabel() + " 的内核先升级", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, DensityUtils.dpToPx(this, 120));
        toast.show();
    }

    private void launchSelectedApp() {
        originalIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(originalIntent);
        if (dialog != null) {
            dialog.dismiss();
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (dialog != null) {
            showDialog();
        }
    }

    private void showDialog() {
        try {

            List<BridgeAppEntry> entries = ActivityBridge.getAppsForPackage(targetComponent.getPackageName());

            if (dialog != null) {
                dialog.setOnDismissListener(null);
                dialog.dismiss();
            }
            dialog = new Dialog(this, R.style.DialogNoAnimation);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View bodyView = LayoutInflater.from(this).inflate(R.layout.dialog_select_bridge_login_or_share, null, false);

            PackageManager pm = CRuntime.hostContext.getPackageManager();

            bodyView.findViewById(R.id.tv_btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            supportsLogin = false;

            if ("com.tencent.mm".equals(targetComponent.getPackageName())) {
                int type = originalIntent.getIntExtra("_wxapi_command_type", -1);
                if (type == 2) {
                    supportsLogin = true;
                }
                if ("com.tencent.mm.plugin.base.stub.WXPayEntryActivity".equals(targetComponent.getClassName())) {
                    supportsLogin = true;
                }
            } else if ("com.tencent.mobileqq".equals(targetComponent.getPackageName())) {
                Uri data = originalIntent.getData();
                if (data != null && "share".equals(data.getAuthority())) {
                    supportsLogin = true;
                }
            } else if ("com.eg.android.AlipayGphone".equals(targetComponent.getPackageName())) {
                supportsLogin = true;
            } else if ("com.unionpay".equals(targetComponent.getPackageName())) {
                supportsLogin = true;
            } else if ("com.ss.android.ugc.aweme".equals(targetComponent.getPackageName())) {
                if ("com.ss.android.ugc.aweme.app.DeepLinkHandlerActivity".equals(targetComponent.getClassName())) {
                    supportsLogin = true;
                } else if ("com.ss.android.ugc.aweme.opensdk.OpenCameraActivity".equals(targetComponent.getClassName())) {
                    supportsLogin = true;
                }
            }

            if (!supportsLogin) {
                supportsLogin = ActivityBridge.isShareIntent(originalIntent, targetComponent.getPackageName());
            }

            ScrollView scrollView = bodyView.findViewById(R.id.scrollView);
            LinearLayout container = bodyView.findViewById(R.id.ll_main);
            LinearLayout line = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_bridge_app_line, container, false);

            ApplicationInfo applicationInfo = pm.getApplicationInfo(targetComponent.getPackageName(), 0);

            View itemView = LayoutInflater.from(this).inflate(R.layout.item_bridge_app, line, false);
            ImageView imageView = itemView.findViewById(R.id.iv_logo);
            TextView label = itemView.findViewById(R.id.tv_name);
            imageView.setImageDrawable(applicationInfo.loadIcon(pm));
            label.setText(applicationInfo.loadLabel(pm));
            if (!supportsLogin) {
                label.setTextColor(Color.parseColor("#AAAAAA"));
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (supportsLogin){
                        launchSelectedApp();
                    } else {
                        showLoginOnlyToast();
                    }
                }
            });

            line.addView(itemView);
            container.addView(line);

            int c = 1;
            for (BridgeAppEntry item : entries) {
                if (c % 4 == 0) {
                    line = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_bridge_app_line, container, false);
                    container.addView(line);
                }

                itemView = LayoutInflater.from(this).inflate(R.layout.item_bridge_app, container, false);
                imageView = itemView.findViewById(R.id.iv_logo);
                label = itemView.findViewById(R.id.tv_name);
                ApplicationInfo applicationInfo1 = pm.getApplicationInfo(item.getPackageName(), 0);
                Glide.with(getApplicationContext()).load(applicationInfo1.loadIcon(pm)).into(imageView);
                label.setText(item.getLabel());
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchBridge(item);
                    }
                });

                if (!CRuntime.isVip && item.getStatus() == 1) {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
                    label.setTextColor(Color.parseColor("#AAAAAA"));
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showExpiredToast(item);
                        }
                    });
                } else if (item.getVersion() < 270) {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
                    label.setTextColor(Color.parseColor("#AAAAAA"));
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showKernelUpgradeToast(item);
                        }
                    });
                }

                line.addView(itemView);
                c++;
            }

            if (c > 4) {
                int left = c % 4;
                if (left != 0) {
                    for (int i = 0; i < 4 - left; i++) {
                        itemView = LayoutInflater.from(this).inflate(R.layout.item_bridge_app, container, false);
                        itemView.setVisibility(View.INVISIBLE);
                        line.addView(itemView);
                    }
                }
            }

            if (c > 8) {
                ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
                layoutParams.height = DensityUtils.dpToPx(this, 180);
                scrollView.setLayoutParams(layoutParams);
            }

            View createApp = bodyView.findViewById(R.id.ll_create_tip);
            if (supportsLogin || (entries != null && entries.size()!=0)) {

                createApp.setVisibility(View.GONE);
            } else {
                bodyView.findViewById(R.id.tv_btn_create).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchHostApp();
                    }
                });
            }

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!launchedForResult) {
                        finish();
                    }
                }
            });

            dialog.setContentView(bodyView);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.getDecorView().setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
            dialog.setCancelable(true);
            lp.copyFrom(dialogWindow.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.dimAmount = 0.25f;
            dialogWindow.setAttributes(lp);
            dialog.show();
        } catch (Exception e) {
        }
    }

    private void showLoginOnlyToast() {
        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo targetInfo = pm.getApplicationInfo(targetComponent.getPackageName(), 0);

            Toast toast = null;
            toast = Toast.makeText(this, getApplicationInfo().loadLabel(getPackageManager()) + " 只支持 " + targetInfo.loadLabel(pm) + " 的分身授权登录", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, DensityUtils.dpToPx(this, 120));
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void launchBridge(BridgeAppEntry entry) {
        String pkg = entry.getPackageName();

        Intent intent = new Intent();
        intent.setClassName(pkg, StubBridgeActivity.class.getCanonicalName());
        intent.putExtra(ActivityBridge.KEY_STUB_BUNDLE, extras);
        if (entry.getVersion() < 311) {
            intent.putExtra(ActivityBridge.KEY_PLUGIN_LAUNCH, 1);
        }
        if (requestCode == -1) {
            startActivity(intent, options);
            finish();
        } else {
            launchedForResult = true;
            startActivityForResult(intent, requestCode, options);
            if ("com.tencent.mm".equals(targetComponent.getPackageName())) {
                finish();
            }
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();

        extras = i.getBundleExtra(ActivityBridge.KEY_STUB_BUNDLE);
        if (extras != null) {
            originalIntent = extras.getParcelable(ActivityBridge.KEY_INTENT);
            options = extras.getParcelable(ActivityBridge.KEY_OPTIONS);
            requestCode = extras.getInt(ActivityBridge.KEY_REQUEST_CODE, -1);
            targetComponent = extras.getParcelable(ActivityBridge.KEY_TARGET_COMPONENT);

            if (targetComponent != null) {
                showDialog();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
