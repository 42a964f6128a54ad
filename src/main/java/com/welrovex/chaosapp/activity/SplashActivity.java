/*
 * Startup screen that checks permissions, asks a provider for a password and member info, decides
 * whether membership allows a launch, installs or refreshes the plugin package in the virtual
 * environment, may show an ad, and then launches the plugin and closes itself. Control runs from
 * onCreate to checkPermissions, which is re-entered from permission and activity results, then to
 * handleMemberInfo. Its worker thread calls checkPluginInstall, then startPlugin, then
 * launchIntent. startPlugin blocks while adWaiting is true; AdLoadCallback, uiHandler message
 * 1024, the skip text and onResume clear it. showStatus posts its view updates through uiHandler
 * so worker-thread code can call it. The launchInProgress and blockBack flags gate back handling.
 */
package com.welrovex.chaosapp.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.config.web.links.SettingsUrls;

import com.welrovex.chaos.preinstall.PreinstallUtil;
import com.welrovex.chaos.app.proxy.AppManager;
import com.welrovex.chaos.app.proxy.ChaosPackageManager;
import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.cache.util.ChaosBootstrap;
import com.welrovex.chaos.cache.util.ChaosIntentLauncher;
import com.welrovex.chaos.host.ams.HostThemeResolver;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.PermissionChecker;
import com.welrovex.chaos.parcel.ChaosPackageInfo;
import com.welrovex.chaos.plugin.hook.jni.NativeHookUtils;
import com.welrovex.chaosapp.R;
import com.welrovex.chaosapp.application.BLYApplication;
import com.welrovex.dkplat.PluginFirstRunActivity;
import com.welrovex.dkplat.TipFixPluginActivity;
import com.welrovex.dkplat.AppInitializer;
import com.welrovex.dkplat.PluginEnvironment;
import com.welrovex.dkplat.MemberCache;
import com.welrovex.dkplat.PluginPrefs;
import com.welrovex.chaos.cache.util.StringUtils;
import com.welrovex.dkplat.ApiClient;
import com.welrovex.dkplat.PackageChecker;
import com.welrovex.dkplat.ExternalBrowser;
import com.welrovex.dkplat.DownloadThread;
import com.welrovex.dkplat.member.MemberInfo;
import com.bumptech.glide.Glide;

import java.util.List;

import org.json.JSONObject;

import ref.mirror.android.internal.StyleableRef;
import ref.system.app.ActivityManagerRef;

public class SplashActivity extends Activity {
    final String logTag = SplashActivity.class.getSimpleName();
    LinearLayout loadingCenterLayout;
    ImageView adImage;
    TextView skipText;
    /**
     * Read from the checkPwd extra in onCreate; when false, the provider's password is ignored and
     * startup goes straight to member info.
     */
    boolean checkPwd = true;
    /**
     * Read from the startMode extra; a value of 1 turns developer mode on in handleMemberInfo.
     */
    int startMode = 0;
    LinearLayout bottomLayout;
    ImageView chilunImage;
    ImageView chilunCenterImage;
    TextView statusText;
    TextView statusCenterText;
    TextView statusTipText;
    TextView statusCenterTipText;
    PackageInfo pluginPackageInfo = null;
    PackageInfo hostPackageInfo = null;
    /**
     * Starts true so back and home are swallowed during startup; only showStatus with releaseBack,
     * or the missing-host-package path or the hand-off to the fix screen on the worker thread,
     * clears it.
     */
    boolean blockBack = true;
    /**
     * Set on the worker thread from whether AppManager already holds the plugin package. It keeps
     * that pre-install value through checkPluginInstall and picks the launch path in startPlugin.
     */
    boolean pluginNotInstalled = true;
    LinearLayout expiredLayout;
    LinearLayout beExpiredTipLayout;
    TextView beExpiredTipText;
    long startTime = 0;
    /**
     * Makes the skip text's view changes happen only once; later taps just clear adWaiting again.
     */
    boolean skipClicked = false;
    /**
     * Each of these Requested and Checked flags is set before its check, so each permission stage
     * of checkPermissions runs once per activity instance and a re-entry from a result moves on to
     * the next stage.
     */
    boolean phoneStatePermissionRequested = false;
    boolean storagePermissionRequested = false;
    boolean installedAppsChecked = false;
    boolean cameraPermissionRequested = false;
    /**
     * Each provider retry loop runs at most once per activity instance.
     */
    boolean providerPwdRetried = false;
    boolean providerMemberRetried = false;
    /**
     * Stays null until the manifest's requested permissions have been scanned for the
     * installed-apps permission; the result is then cached here.
     */
    Boolean hasInstalledAppsPermission = null;
    /**
     * Written from the UI thread and the ad callback and polled by startPlugin on a worker thread,
     * hence volatile.
     */
    volatile boolean adWaiting = false;
    /**
     * Set when an ad is clicked or the download dialog opens; onResume then ends the ad wait when
     * the user returns.
     */
    boolean downloadDialogShowing = false;
    Drawable windowBackground = null;
    FrameLayout appPreviewLayout;
    ImageView appPreviewImage;
    LinearLayout appListErrTipLayout;
    TextView appPreviewStatusText;
    /**
     * While true, onBackPressed does nothing; the paths that end startup, whether they launch or
     * fail, set it false.
     */
    boolean launchInProgress = true;
    Dialog permissionDialog;

    /**
     * The activity is built on the main thread, so this handler's messages and posted runnables
     * run on the UI thread. Message 1024 ends the ad wait and message 1025 reveals the skip text.
     */
    Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int whatkey = msg.what;
            if (1024 == whatkey) {
                adWaiting = false;
            } else if (1025 == whatkey) {
                skipText.setVisibility(View.VISIBLE);
            }
        };
    };

    /**
     * Runs on the handleMemberInfo worker thread and sleeps in 100 ms steps until adWaiting is
     * false, so a shown ad gets its time before the plugin starts.
     */
    private void startPlugin() {
        while (adWaiting) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When the plugin was not in AppManager before this start, the platform is initialised
        // here and launchIntent is called directly on this thread; otherwise the launch is posted
        // to CRuntime.mainHandler.
        if (pluginNotInstalled) {
            BLYApplication.getInstance().initPlatformSafely();
        }
        try {
            final Intent intent;
            PackageManager pm = getPackageManager();
            intent = pm.getLaunchIntentForPackage(CRuntime.pluginPackage);
            // showStatus does not release blockBack on this path, while launchInProgress is
            // cleared.
            if (intent == null) {
                showStatus("分身启动失败，找不到" + CRuntime.pluginName + "的默认启动页", true, false);
                launchInProgress = false;
            } else {
                if (pluginNotInstalled) {
                    launchIntent(intent);
                } else {
                    CRuntime.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            launchIntent(intent);
                        }
                    });
                }
            }
        } catch (Exception e) {
            showStatus("分身启动失败，请尝试杀掉进程重试", true, true);
            launchInProgress = false;
        }
    }

    /**
     * Called when skip is tapped and from onDestroy; it clears the animations on both spinner
     * images.
     */
    private void stopAnimations() {
        try {
            if (chilunCenterImage != null) {
                chilunCenterImage.clearAnimation();
            }
            if (chilunImage != null) {
                chilunImage.clearAnimation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies the member status, ends the splash at once if a virtual user is already current, and
     * otherwise runs the checks that may block the launch on a new thread before handing over to
     * checkPluginInstall.
     */
    private void handleMemberInfo(final MemberInfo memberInfo) {
        // Only status 1 counts as active; a null memberInfo counts as inactive.
        ChaosPackageManager.getInstance().setMemberActive(memberInfo != null && memberInfo.getStatus() == 1);
        boolean isFun = AppManager.getInstance().isTaskAllowed();
        // startMode 1 forces developer mode on. Otherwise developer mode is turned off only when
        // AppManager reports the task as not allowed, and left as it is when allowed.
        if (startMode == 1) {
            AppManager.getInstance().setDeveloperMode(true);
        } else {
            if (!isFun) {
                AppManager.getInstance().setDeveloperMode(false);
            }
        }
        // Any current user id other than -1 ends the splash without launching anything.
        if (AppManager.getInstance().getCurrentUserId() != -1) {
            launchInProgress = false;
            finish();
            removeFromRecents();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    pluginNotInstalled = !AppManager.getInstance().hasPackage(CRuntime.pluginPackage);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            expiredLayout.setVisibility(View.GONE);
                            beExpiredTipLayout.setVisibility(View.GONE);
                            showStatus("正在启动虚拟机", false, false);
                        }
                    });
                    // When the plugin is not yet in AppManager and PackageChecker reports the host
                    // package missing, the app-list error tip is shown and both back guards are
                    // released; this path stops before any install.
                    if (pluginNotInstalled && PackageChecker.isHostPackageMissing(SplashActivity.this)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                appListErrTipLayout.setVisibility(View.VISIBLE);
                            }
                        });
                        blockBack = false;
                        launchInProgress = false;
                        return;
                    }
                    // With status 0, type 1 requests an ad only on the not-yet-installed path, and
                    // when another instance exists, vipLevel 0 blocks the launch with the expired
                    // layout. Any other status hides the ad views and can at most warn about
                    // expiry.
                    if (memberInfo != null) {
                        if (memberInfo.getStatus() == 0) {
                            if (memberInfo.getType() == 1) {
                                if (pluginNotInstalled) {
                                    checkAd();
                                }
                            }
                            if (PackageChecker.hasOtherInstance(SplashActivity.this, getPackageName(), CRuntime.pluginPackage) && memberInfo.getVipLevel() == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        expiredLayout.setVisibility(View.VISIBLE);
                                        showStatus("VIP到期无法启动", false, true);
                                    }
                                });
                                launchInProgress = false;
                                return;
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adImage.setVisibility(View.GONE);
                                    skipText.setVisibility(View.GONE);
                                }
                            });
                            long expiredTime = memberInfo.getExpireTime();
                            if (memberInfo.getVipLevel() == 0) {
                                boolean hasOtherInstance = PackageChecker.hasOtherInstance(SplashActivity.this, getPackageName(), CRuntime.pluginPackage);
                                // An expiredTime of 1 skips the warning, and so does the absence
                                // of another instance.
                                if (1 != expiredTime && hasOtherInstance) {
                                    long msToday = System.currentTimeMillis();
                                    // warn when less than three days are left
                                    if (msToday + 259200000L > expiredTime) {
                                        // The days left round up: 1.5 days (129600000 ms) gives
                                        // (129600000 + 86399999) / 86400000 = 2. Times already
                                        // past give 0 or a negative value, which is clamped to 0.
                                        long leftDays = (expiredTime - msToday + 86399999L) / 86400000L;
                                        if (leftDays < 0) {
                                            leftDays = 0;
                                        }
                                        final long finalLeftDays = leftDays;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                beExpiredTipText.setText("会员即将在" + finalLeftDays + "天后过期，请及时续期");
                                                beExpiredTipLayout.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } else {
                        // With no member info at all, the launch still goes ahead, after an ad may
                        // be requested.
                        checkAd();
                    }
                    // Reached in every case except the early returns above, even while an ad
                    // request is in flight; startPlugin does the waiting.
                    checkPluginInstall();
                } catch (Exception e) {
                    e.printStackTrace();
                    launchInProgress = false;
                }
            }
        }).start();
    }

    /**
     * Opens the com.welrovex.dkplat app; param 1 adds the "charge" extra. If that package has no launch
     * intent, the exception is caught and the splash stays open.
     */
    private void openPluginApp(int param) {
        try {
            PackageManager pm = getPackageManager();
            final Intent intent = pm.getLaunchIntentForPackage("com.welrovex.dkplat");
            if (1 == param) {
                intent.putExtra("charge", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the permission settings page in WebViewActivity and finishes the splash one second
     * later through uiHandler.
     */
    private void openPermissionSettings() {
        WebViewActivity.start(SplashActivity.this, "读取已安装应用权限设置", SettingsUrls.permissionSettingsUrl);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }


    /**
     * Acts only where FeatureFlags reports splash screen support. The exit animation lasts 0 ms,
     * so the system splash view jumps up by its own height at once, and a SplashViewRemover built
     * with the activity and the view is its listener.
     */
    private void setupExitAnimation() {
        if (FeatureFlags.supportsSplashScreen()) {
            try {
                getSplashScreen().setOnExitAnimationListener(view -> {
                    try {
                        ObjectAnimator slideUp = ObjectAnimator.ofFloat(
                                view,
                                View.TRANSLATION_Y,
                                0,
                                -view.getHeight());
                        slideUp.setInterpolator(new AnticipateInterpolator());
                        slideUp.setDuration(0L);
                        slideUp.addListener(new SplashViewRemover(this, view));
                        slideUp.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the handleMemberInfo worker thread. The plugin is reinstalled into the virtual
     * package manager when it is absent, when the stored FIX_TIME differs from CRuntime.fixTime,
     * or when versionCode, versionName or the 64-bit flag differ from the device copy; bit mode is
     * then checked before the launch.
     */
    private void checkPluginInstall() {
        try {
            boolean needInstall = false;
            ChaosPackageInfo cPkg = ChaosPackageManager.getInstance().getPackageInfo(CRuntime.pluginPackage);
            if (cPkg == null) {
                needInstall = true;
                showStatus("首次运行，正在初始化，请稍候", true, false);
            } else {
                // A FIX_TIME mismatch triggers a reinstall after PreinstallUtil removes
                // conflicting apps; versions are compared only when FIX_TIME matches.
                String lasttime = PluginPrefs.getString("FIX_TIME");
                if (!CRuntime.fixTime.equals(lasttime)) {
                    needInstall = true;
                    PreinstallUtil.uninstallConflictingApps();
                } else {
                    // pluginPackageInfo is set here, because onCreate returns before
                    // checkPermissions when it is null.
                    if (cPkg.versionCode != pluginPackageInfo.versionCode || !pluginPackageInfo.versionName.equals(cPkg.versionName) || CRuntime.use64Bit != cPkg.use64Bit) {
                        needInstall = true;
                    }
                }
            }
            if (needInstall) {
                try {
                    // installPackage must return 0. FIX_TIME is stored only after that, so a
                    // failed install is tried again on the next start.
                    if (ChaosPackageManager.getInstance().installPackage(CRuntime.pluginPackage) != 0) {
                        showStatus(CRuntime.pluginName + " 初始化安装失败", true, true);
                        launchInProgress = false;
                        return;
                    } else {
                        PluginPrefs.putString("FIX_TIME", CRuntime.fixTime);
                    }
                } catch (Exception e) {
                    showStatus(CRuntime.pluginName + " 初始化安装异常", true, true);
                    launchInProgress = false;
                    return;
                }
            }
            int bmo = ChaosPackageManager.getInstance().getBitMode();
            boolean bitErr = false;
            // Bit mode 0 without use64Bit, or 1 with use64Bit, counts as a mismatch. The fix
            // screen opens only if the package can be read again; otherwise startup goes on to
            // startPlugin.
            if (0 == bmo && !CRuntime.use64Bit) {
                bitErr = true;
            } else if (1 == bmo && CRuntime.use64Bit) {
                bitErr = true;
            }
            if (bitErr) {
                cPkg = ChaosPackageManager.getInstance().getPackageInfo(CRuntime.pluginPackage);
                if (cPkg != null) {
                    blockBack = false;
                    launchInProgress = false;
                    openFixActivity(cPkg);
                    return;
                }
            }
            PreinstallUtil.preinstallForDevice(CRuntime.pluginPackage);
            startPlugin();
        } catch (Exception e) {
            launchInProgress = false;
            showStatus(CRuntime.pluginName + "分身初始化失败", true, true);
        }
    }

    /**
     * Order matters: the plugin is launched first, then AppManager records its package as the current one.
     * After that the splash is removed from recents and finished without a transition.
     */
    private void launchIntent(Intent intent) {
        ChaosIntentLauncher.launch(SplashActivity.this, intent);
        AppManager.getInstance().setCurrentPackage(CRuntime.pluginPackage);
        launchInProgress = false;
        removeFromRecents();
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * From Lollipop on, the first task whose base activity is PluginFirstRunActivity is excluded
     * from recents and the loop stops there. Earlier versions remove the current task through
     * ActivityManagerRef.removeTask when that handle exists. Failures are only logged.
     */
    private void removeFromRecents() {
        try {
            ActivityManager am = ((ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (android.app.ActivityManager.AppTask task : am.getAppTasks()) {
                    ActivityManager.RecentTaskInfo rti = task.getTaskInfo();
                    if (rti.baseIntent != null && rti.baseIntent.getComponent() != null) {
                        if ("com.welrovex.dkplat.PluginFirstRunActivity"
                                .equals(rti.baseIntent.getComponent()
                                        .getClassName())) {
                            task.setExcludeFromRecents(true);
                            break;
                        }
                    }
                }
            } else {
                if(ActivityManagerRef.removeTask != null) {
                    ActivityManagerRef.removeTask.invoke(am, getTaskId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call only records the first-run time, and calls within 30 minutes of it do
     * nothing: with a first run at T, a start at T+10 min shows no ad and one at T+31 min requests
     * one. adWaiting is set before the request, so startPlugin waits until AdLoadCallback, a timer
     * or a user action clears it.
     */
    private void checkAd() {
        long firstRunTime = PluginPrefs.getLong("AD_FIRST_RUN_TIME", 0L);
        if (firstRunTime == 0L) {
            PluginPrefs.putLong("AD_FIRST_RUN_TIME", System.currentTimeMillis());
            return;
        } else {
            long duration = System.currentTimeMillis() - firstRunTime;
            // no ads within the first 30 minutes
            if (duration < 1800000L) {
                return;
            }
        }
        adWaiting = true;
        ApiClient.getInstance().request("0", new AdLoadCallback(this));
    }

    /**
     * Runs as a chain of stages. A stage that asks for permissions returns,
     * onRequestPermissionsResult calls this method again, and the flags let finished stages fall
     * through. After the permission stages it initialises the device id and AppInitializer, then
     * fetches the password and member info and calls handleMemberInfo, all on the UI thread.
     */
    private void checkPermissions() {

        if (!phoneStatePermissionRequested) {
            phoneStatePermissionRequested = true;
            if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                return;
            }
        }

        // Storage, and camera, audio and location when PermissionChecker needs extra permissions,
        // are requested only where FeatureFlags says storage permission is needed; both requests
        // use request code 2.
        if (FeatureFlags.needsStoragePermission()) {
            if (!storagePermissionRequested) {
                storagePermissionRequested = true;
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    return;
                }
            }
            if (!cameraPermissionRequested) {
                cameraPermissionRequested = true;
                if (PermissionChecker.needsExtraPermissions(CRuntime.pluginPackage)) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    ) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 2);
                        return;
                    }
                }
            }
        }

        // The installed-apps permission is requested only if this app's manifest lists it and the
        // device defines it. A NameNotFoundException from either lookup ends this stage, and
        // startup goes on.
        if (FeatureFlags.supportsSplashScreen()) {
            if (!installedAppsChecked) {
                installedAppsChecked = true;
                try {
                    PackageManager pm = getPackageManager();
                    if (hasInstalledAppsPermission == null) {
                        hasInstalledAppsPermission = Boolean.FALSE;
                        PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                        if (pi.requestedPermissions != null) {
                            for (String s : pi.requestedPermissions) {
                                if ("com.android.permission.GET_INSTALLED_APPS".equals(s)) {
                                    hasInstalledAppsPermission = Boolean.TRUE;
                                }
                            }
                        }
                    }
                    if (hasInstalledAppsPermission) {
                        String gia = "com.android.permission.GET_INSTALLED_APPS";
                        PermissionInfo pi2 = getApplicationContext().getPackageManager().getPermissionInfo(gia, 0);
                        if (pi2 != null) {
                            if (ContextCompat.checkSelfPermission(getApplicationContext(), gia) != PackageManager.PERMISSION_GRANTED) {
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    String[] authlist = new String[]{gia};
                                    requestPermissions(authlist, 4);
                                    return;
                                }
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }

        CRuntime.deviceId = PluginEnvironment.getDeviceId(getApplicationContext());
        AppInitializer.init(this);
        // From SDK 23 on, the password and member info come from the plugin provider through
        // ContentResolver.call; older versions read MemberCache instead and skip the password
        // step.
        if (CRuntime.sdkInt >= 23) {
            try {
                ContentResolver cr = getContentResolver();
                Bundle pb = cr.call(Uri.parse("content://com.welrovex.dkplat.PluginProvider"), "pwd",
                        getPackageName(), null);
                // A null reply is retried up to five times, 20 ms apart, once per activity
                // instance; a reply that is still null ends in showLaunchFailed.
                if (pb == null && !providerPwdRetried) {
                    providerPwdRetried = true;
                    int i = 0;
                    while (i++ < 5) {
                        SystemClock.sleep(20);
                        cr = getContentResolver();
                        pb = cr.call(Uri.parse("content://com.welrovex.dkplat.PluginProvider"), "pwd", getPackageName(), null);
                        if (pb != null) {
                            break;
                        }
                    }
                }
                if (pb == null) {
                    launchInProgress = false;
                    showLaunchFailed();
                    return;
                }
                String pwd = pb.getString("data");
                // A non-empty password with checkPwd true hands off to PluginFirstRunActivity with
                // the password and the ck flag and finishes the splash; otherwise member info is
                // fetched.
                if (StringUtils.isNotEmpty(pwd) && checkPwd) { // check pwd
                    Intent intent = new Intent(SplashActivity.this, PluginFirstRunActivity.class);
                    intent.putExtra("pwd", pwd);
                    intent.putExtra("ck", true);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    // Exceptions inside this block are swallowed, so applyWindowTheme and
                    // handleMemberInfo still run, with memberInfo left null unless parsing
                    // finished.
                    MemberInfo memberInfo = null;
                    try {
                        Bundle bundle = getContentResolver().call(
                                Uri.parse("content://com.welrovex.dkplat.PluginProvider"), "getMemberInfo",
                                CRuntime.pluginPackage,
                                NativeHookUtils.getNativeToken()
                        );
                        if (bundle == null && !providerMemberRetried) {
                            providerMemberRetried = true;
                            int i = 0;
                            while (i++ < 5) {
                                SystemClock.sleep(20);
                                bundle = getContentResolver().call(
                                        Uri.parse("content://com.welrovex.dkplat.PluginProvider"), "getMemberInfo",
                                        CRuntime.pluginPackage,
                                        NativeHookUtils.getNativeToken()
                                );
                                if (bundle != null) {
                                    break;
                                }
                            }
                        }
                        if (bundle == null) {
                            launchInProgress = false;
                            showLaunchFailed();
                            return;
                        }
                        byte[] retdata = bundle.getByteArray("data");
                        if (retdata == null) {
                            launchInProgress = false;
                            showLaunchFailed();
                            return;
                        }
                        // The bytes are unmarshalled into a Parcel whose read position is reset to
                        // 0 before MemberInfo reads it; the Parcel is recycled afterwards.
                        Parcel parcel = Parcel.obtain();
                        parcel.unmarshall(retdata, 0, retdata.length);
                        parcel.setDataPosition(0);
                        memberInfo = new MemberInfo(parcel);
                        parcel.recycle();
                        if (memberInfo != null) {
                            CRuntime.extraInfo = memberInfo.getExtraInfo();
                            ChaosPackageManager.getInstance().setExtraInfo(CRuntime.extraInfo);
                        }
                        // An optional fix bundle is passed to NativeHookUtils.applyOsFix; on
                        // success a toast is posted to CRuntime.mainHandler.
                        if (bundle.containsKey("fix")) {
                            Bundle fbun = bundle.getBundle("fix");
                            if (NativeHookUtils.applyOsFix(bundle.getBundle("fix"))) {
                                CRuntime.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "OS更新完成", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        // The bug flag defaults to false when the key is absent and is copied to
                        // both CRuntime and ChaosPackageManager.
                        boolean rdbg = bundle.getBoolean("bug", false);
                        CRuntime.bugFlag = rdbg;
                        ChaosPackageManager.getInstance().setBugFlag(CRuntime.bugFlag);
                    } catch (Exception e) {
                    }
                    applyWindowTheme(pluginPackageInfo);
                    handleMemberInfo(memberInfo);
                }
            } catch (Exception e) {
                Intent intent2 = new Intent();
                intent2.setAction("com.welrovex.dkplat.startup");
                intent2.putExtra(Intent.EXTRA_TEXT, getPackageName());
                intent2.setType("text/plain");
                intent2.setPackage(CRuntime.hostPackage);
                try {
                    startActivityForResult(intent2, 888);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    launchInProgress = false;
                }
                return;
            }
        } else {
            MemberInfo memberInfo = MemberCache.loadMemberInfo();
            applyWindowTheme(pluginPackageInfo);
            handleMemberInfo(memberInfo);
        }
    }

    /**
     * When theme sync is enabled, posts UI-thread work that copies the plugin entry activity's
     * theme onto this window and may show its window background as a preview. The activity is
     * found by an ACTION_MAIN query with CATEGORY_INFO that falls back to CATEGORY_LAUNCHER; with
     * no match nothing changes.
     */
    private void applyWindowTheme(final PackageInfo pkgInfo) {
        if (!FeatureFlags.isThemeSyncEnabled()) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_INFO);
                    intent.setPackage(CRuntime.pluginPackage);
                    List<ResolveInfo> resolveInfos = CRuntime.getHostPackageManager().queryIntentActivities(intent, 0);
                    if (resolveInfos == null || resolveInfos.size() <= 0) {
                        intent.removeCategory(Intent.CATEGORY_INFO);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setPackage(CRuntime.pluginPackage);
                        resolveInfos = CRuntime.getHostPackageManager().queryIntentActivities(intent, 0);
                        if (resolveInfos == null || resolveInfos.size() <= 0) {
                            return;
                        }
                    }
                    ActivityInfo feedInfo = resolveInfos.get(0).activityInfo;
                    // An activity theme of 0 falls back to the application theme of pkgInfo, which
                    // checkPermissions passes as pluginPackageInfo.
                    int themeResId = feedInfo.theme;
                    if (themeResId == 0) {
                        themeResId = pkgInfo.applicationInfo.theme;
                    }
                    setTheme(themeResId);
                    TypedArray windowExt = HostThemeResolver.getInstance().resolveStyle(feedInfo.packageName,
                            themeResId, StyleableRef.Window.get());
                    if (windowExt != null) {
                        boolean isFull = windowExt.getBoolean(StyleableRef.Window_windowFullscreen.get(), false);
                        boolean isDisable = windowExt.getBoolean(StyleableRef.Window_windowDisablePreview.get(), false);
                        boolean isTrans = windowExt.getBoolean(StyleableRef.Window_windowIsTranslucent.get(), false);
                        // Windows that disable the preview or are translucent leave this screen as
                        // it is. Otherwise fullscreen is copied, and a background is taken from
                        // the window style or, failing that, from the View background of the
                        // activity theme.
                        if (!(isDisable || isTrans)) {
                            if (isFull) {
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            }
                            try {
                                windowBackground = windowExt.getDrawable(StyleableRef.Window_windowBackground.get());
                            } catch (Throwable ex) {

                            }
                            if (windowBackground == null) {
                                TypedArray viewExt = HostThemeResolver.getInstance().resolveStyle(feedInfo.packageName,
                                        feedInfo.theme, StyleableRef.View.get());
                                if (viewExt != null) {
                                    try {
                                        windowBackground = viewExt.getDrawable(StyleableRef.View_background.get());
                                    } catch (Throwable ex) {

                                    }
                                }
                            }
                            // show the plugin's splash background as a preview, unless it is square or too small
                            if (windowBackground != null && windowBackground instanceof LayerDrawable) {

                                // For example, a 1080 x 1920 layered background is shown, while
                                // 500 x 500 (square) or 150 x 400 (narrower than 200) is skipped
                                // and the preview layout keeps its visibility.
                                int wid = windowBackground.getIntrinsicWidth();
                                int hig = windowBackground.getIntrinsicHeight();
                                if (wid == hig) {
                                    return;
                                }
                                if (wid < 200 || hig < 300) {
                                    return;
                                }
                                appPreviewImage.setBackground(windowBackground);
                                appPreviewLayout.setVisibility(View.VISIBLE);
                            } else {
                                appPreviewLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Called on the UI thread by ShowDownloadDialogRunnable. Setting downloadDialogShowing lets
     * onResume end the ad wait. The 是 button starts a DownloadThread with the landing URL and
     * monitor, and 否 only dismisses.
     */
    final void showDownloadDialog(final String landingUrl, final JSONObject monitor) {
        try {
            downloadDialogShowing = true;
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle("提示");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("确认下载吗");
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DownloadThread downloadThread = new DownloadThread(landingUrl, monitor);
                    downloadThread.start();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to uiHandler so worker-thread callers can use it. The text goes to both status views,
     * and to the preview status view only when showTip is set; releaseBack clears blockBack.
     */
    private void showStatus(final String text, final boolean showTip, final boolean releaseBack) {
        uiHandler.post(new Runnable() {
            public void run() {
                try {
                    statusText.setText(text);
                    statusCenterText.setText(text);
                    if (showTip) {
                        if (!appPreviewStatusText.isShown()) {
                            appPreviewStatusText.setVisibility(View.VISIBLE);
                        }
                        appPreviewStatusText.setText(text);
                    }
                    if (releaseBack) {
                        SplashActivity.this.blockBack = false;
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Shows the launch failure with a tip whose characters 1 to 6 link through LaunchPluginSpan to
     * the host app. In both views the tip text is set plain and then replaced by the spanned copy.
     * Nothing happens if either tip view is null.
     */
    private void showLaunchFailed() {
        if (statusTipText != null && statusCenterTipText != null) {
            launchInProgress = false;
            showStatus("分身启动失败", true, true);
            String mtext = "请进入分身管理，尝试关闭分身后重新启动";
            SpannableStringBuilder spanText = new SpannableStringBuilder(mtext);
            String pkg = CRuntime.hostContext.getPackageName();
            LaunchPluginSpan ss = new LaunchPluginSpan(pkg);
            spanText.setSpan(ss, 1, 7, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            statusTipText.setTextColor(getResources().getColor(R.color.tip_b));
            statusTipText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.tip_blue), null, null, null);
            statusTipText.setText(mtext);
            statusTipText.setVisibility(View.VISIBLE);
            statusTipText.setText(spanText);
            statusTipText.setMovementMethod(LinkMovementMethod.getInstance());
            statusCenterTipText.setTextColor(getResources().getColor(R.color.tip_b));
            statusCenterTipText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.tip_blue), null, null, null);
            statusCenterTipText.setText(mtext);
            statusCenterTipText.setVisibility(View.VISIBLE);
            statusCenterTipText.setText(spanText);
            statusCenterTipText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Both spinner images share one Animation instance, loaded from circle_load_animation with a
     * linear interpolator.
     */
    private void startLoadingAnimation() {
        try {
            Animation circleAnimation = AnimationUtils.loadAnimation(this, R.anim.circle_load_animation);
            circleAnimation.setInterpolator(new LinearInterpolator());
            chilunImage.startAnimation(circleAnimation);
            chilunCenterImage.startAnimation(circleAnimation);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Only request code 888, the host startup action, is handled: RESULT_OK restarts
     * checkPermissions, and any other result shows the permission dialog when FeatureFlags enables
     * it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 888) {
                checkPermissions();
            }
        } else if (requestCode == 888) {
            if (FeatureFlags.isPermissionTipEnabled()) {
                showPermissionDialog();
            }
        }
    }


    /**
     * Back does nothing while startup is in progress; afterwards the task is hidden from recents
     * before the default handling.
     */
    @Override
    public void onBackPressed() {
        if (launchInProgress) {
            return;
        }
        removeFromRecents();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupExitAnimation and ChaosBootstrap.init run before the layout is inflated.
        setupExitAnimation();
        ChaosBootstrap.init(this);
        setContentView(R.layout.activity_splash);
        startTime = System.currentTimeMillis();
        appPreviewLayout = (FrameLayout) findViewById(R.id.fl_app_preview);
        appPreviewImage = (ImageView) findViewById(R.id.iv_app_preview);
        appListErrTipLayout = (LinearLayout) findViewById(R.id.ll_app_list_err_tip);
        appPreviewStatusText = (TextView) findViewById(R.id.tv_status_app_preview);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        statusText = (TextView) findViewById(R.id.tv_status);
        statusCenterText = (TextView) findViewById(R.id.tv_status_center);
        statusTipText = (TextView) findViewById(R.id.tv_status_tip);
        statusCenterTipText = (TextView) findViewById(R.id.tv_status_center_tip);
        chilunImage = (ImageView) findViewById(R.id.iv_chilun);
        chilunCenterImage = (ImageView) findViewById(R.id.iv_chilun_center);
        loadingCenterLayout = (LinearLayout) findViewById(R.id.ll_loading_center);
        expiredLayout = (LinearLayout) findViewById(R.id.ll_expired);
        beExpiredTipLayout = (LinearLayout) findViewById(R.id.ll_be_expired_tip);
        adImage = (ImageView) findViewById(R.id.iv_ad);
        skipText = (TextView) findViewById(R.id.tv_skip);
        beExpiredTipText = (TextView) findViewById(R.id.tv_be_expired_tip);
        // Skip ends the ad wait on every tap. On the first tap it also swaps the ad for the
        // centered loading layout and restarts the spinner.
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    adWaiting = false;
                    if (!skipClicked) {
                        skipClicked = true;
                        adImage.setVisibility(View.GONE);
                        bottomLayout.setVisibility(View.GONE);
                        loadingCenterLayout.setVisibility(View.VISIBLE);
                        skipText.setVisibility(View.GONE);
                        stopAnimations();
                        startLoadingAnimation();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        startLoadingAnimation();
        try {
            hostPackageInfo = getPackageManager().getPackageInfo(CRuntime.hostPackage, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without the host package, startup stops here: both back guards are released, and the
        // tips open an external browser page when FeatureFlags reports the app as not installed.
        if (hostPackageInfo == null) {
            launchInProgress = false;
            showStatus("分身无法启动", true, true);
            String mtext = "请先安装" + CRuntime.defaultAppName;
            statusTipText.setTextColor(getResources().getColor(R.color.tip_b));
            statusTipText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.tip_blue), null, null, null);
            statusTipText.setText(mtext);
            statusTipText.setVisibility(View.VISIBLE);
            statusCenterTipText.setTextColor(getResources().getColor(R.color.tip_b));
            statusCenterTipText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.tip_blue), null, null, null);
            statusCenterTipText.setText(mtext);
            statusCenterTipText.setVisibility(View.VISIBLE);
            statusTipText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!FeatureFlags.isAppInstalled(SplashActivity.this)) {
                        ExternalBrowser.open(SplashActivity.this, "http://www.app-home.example");
                    }
                }
            });
            statusCenterTipText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!FeatureFlags.isAppInstalled(SplashActivity.this)) {
                        ExternalBrowser.open(SplashActivity.this, "http://www.app-home.example");
                    }
                }
            });
            return;
        }
        try {
            pluginPackageInfo = CRuntime.getHostPackageManager().getPackageInfo(CRuntime.pluginPackage, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without the plugin on the device, startup stops. idx points at the space before 去安装, so
        // the span from idx+1 to idx+4 covers those three characters and links them to a
        // DownloadSpan for the plugin package.
        if (pluginPackageInfo == null) {    //not installed plugin
            launchInProgress = false;
            showStatus("分身无法启动", true, true);
            String mtext = "请先安装" + CRuntime.pluginName + "的官方版 去安装";
            SpannableStringBuilder span = new SpannableStringBuilder(mtext);
            int idx = mtext.indexOf(" 去安装");
            if (idx != -1) {
                String pn = CRuntime.pluginPackage;
                DownloadSpan ss = new DownloadSpan(pn);
                span.setSpan(ss, idx + 1, idx + 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            statusTipText.setTextColor(getResources().getColor(R.color.tip_y));
            statusTipText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.tip_yellow), null, null, null);
            statusTipText.setText(mtext);
            statusTipText.setVisibility(View.VISIBLE);
            statusTipText.setText(span);
            statusTipText.setMovementMethod(LinkMovementMethod.getInstance());
            statusCenterTipText.setTextColor(getResources().getColor(R.color.tip_y));
            statusCenterTipText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.tip_yellow), null, null, null);
            statusCenterTipText.setText(mtext);
            statusCenterTipText.setVisibility(View.VISIBLE);
            statusCenterTipText.setText(span);
            statusCenterTipText.setMovementMethod(LinkMovementMethod.getInstance());

            return;
        }
        findViewById(R.id.tv_btn_exipre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPluginApp(1);
            }
        });
        findViewById(R.id.tv_btn_permission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPermissionSettings();
            }
        });
        // The extras are read before checkPermissions, which goes on to use checkPwd and, through
        // handleMemberInfo, startMode.
        checkPwd = getIntent().getBooleanExtra("checkPwd", true);
        startMode = getIntent().getIntExtra("startMode", 0);
        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAnimations();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (blockBack) { // disable back and home keys
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Request codes 1, 2 and 4 all re-enter checkPermissions whatever was granted, so a denial
     * just moves on to the next stage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            checkPermissions();
        } else if (requestCode == 1) {
            checkPermissions();
        } else if (requestCode == 4) {
            checkPermissions();
        }
    }

    /**
     * Coming back after an ad click or the download dialog ends the ad wait, so the launch can go
     * on.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (downloadDialogShowing) {
            adWaiting = false;
        }
    }

    /**
     * Replaces any earlier dialog with a non-cancelable bottom dialog whose button opens the
     * system app details settings for the host package and finishes the splash. The window
     * parameters are copied from the window and applied after show, with full width and a 0.2 dim.
     */
    public void showPermissionDialog() {
        try {
            if (permissionDialog != null) {
                permissionDialog.dismiss();
            }
            permissionDialog = new Dialog(this, R.style.DialogNoAnimation);
            permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_tip_need_permission, null, false);
            ImageView iv = (ImageView) view.findViewById(R.id.iv);
            Glide.with(this).load("https://assets.example/vivo_glqd.gif").into(iv);
            view.findViewById(R.id.tv_btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.fromParts("package", CRuntime.hostPackage, null);
                    localIntent.setData(uri);
                    localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(localIntent);
                    permissionDialog.dismiss();
                    finish();
                }
            });
            permissionDialog.setContentView(view);
            permissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            Window win = permissionDialog.getWindow();
            win.setGravity(Gravity.BOTTOM);
            permissionDialog.setCancelable(false);
            params.copyFrom(win.getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.dimAmount = 0.2f;
            permissionDialog.show();
            win.setAttributes(params);
        } catch (Exception e) {

        }

    }

    /**
     * On click, opens a store details page for the package name passed in, through a chooser;
     * failures are only logged.
     */
    private class DownloadSpan extends URLSpan {
        private String url;

        DownloadSpan(String url) {
            super(url);
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            try {
                Uri uri = Uri.parse("market://details?id=" + url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "去下载"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The URL given to the span is not used on click. The click launches the host package with
     * cfgpkg and fixpkg set to CRuntime.packageName, then finishes the splash.
     */
    private class LaunchPluginSpan extends URLSpan {
        LaunchPluginSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            try {
                Intent intent = getPackageManager().getLaunchIntentForPackage(CRuntime.hostPackage);
                intent.putExtra("cfgpkg", CRuntime.packageName);
                intent.putExtra("fixpkg", CRuntime.packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Called from the checkPluginInstall worker thread on a bit-mode mismatch; it starts
     * TipFixPluginActivity in a new task with the package name under pn.
     */
    public void openFixActivity(ChaosPackageInfo pkg) {
        Intent fixIntent = new Intent(this, TipFixPluginActivity.class);
        fixIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fixIntent.putExtra("pn", pkg.packageName);
        startActivity(fixIntent);
    }
}
