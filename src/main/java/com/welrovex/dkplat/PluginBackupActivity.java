/*
 * Backs up, restores and deletes a plugin's data by copying its internal, device-encrypted and
 * external directories, plus the root sdcard directory when the sdcard is virtual, to and from
 * backup directories that VirtualDirs supplies. Each button either starts an operation at once or
 * first asks through a confirmation dialog, then calls startBackup, startRestore or startDelete.
 * Each of these sets busy, shows a non-cancelable progress dialog, does the file work on a new
 * thread and posts the result back with runOnUiThread. Dismissing that progress dialog is what
 * clears busy again, and touches to this activity are swallowed until then. Two background size
 * calculations, each guarded by its own loading flag, fill the space labels, and the requiredSpace
 * one also gates startBackup.
 */
package com.welrovex.dkplat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.chaos.cache.util.CacheCleaner;
import com.welrovex.chaos.host.ams.ActivityManagerService;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.VirtualDirs;
import com.welrovex.chaosapp.R;

import java.io.File;
import java.io.IOException;

/**
 * Screen for backing up, restoring and deleting the plugin's data. LAST_BACK_TIME in PluginPrefs is
 * 0 when no backup exists; it decides what the screen shows and which actions ask for
 * confirmation.
 */
public class PluginBackupActivity extends Activity {

    /**
     * Shows the size of VirtualDirs.getBaseDir, and is visible only while a backup timestamp is
     * recorded.
     */
    TextView existBackSpaceView;
    TextView existBackDelView;
    TextView calBackSpaceView;
    Dialog backupTipDialog;
    Dialog restoreTipDialog;
    Dialog delTipDialog;
    /**
     * Shared by all three operations: each showProgressDialog call dismisses the previous
     * instance, and any dismissal clears busy.
     */
    Dialog progressDialog;
    /**
     * Tip label inside the current progress dialog; set to null on dismissal, which the dot
     * handler checks before writing.
     */
    TextView tipText;
    /**
     * Set by showProgressDialog to 0 for backup, 1 for restore or 2 for delete; the dot handler
     * treats any value other than 1 or 2 as backup.
     */
    int operationType;
    /**
     * True while calculateUsedSpace's thread runs, so a second call returns at once instead of
     * starting another thread.
     */
    private boolean loadingUsedSpace = false;

    /**
     * Number of dots the next tick appends to the tip text.
     */
    int dotCount = 0;
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that builds the activity, where touching views is allowed.
     */
    Handler dotHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2222) {
                // The reset comes before the text is built, so the tip shows 0, 1, 2, 3 dots and
                // then 0 again: after the tick with 3 dots dotCount becomes 4, and the next tick
                // resets it to 0.
                if (dotCount > 3) {
                    dotCount = 0;
                }
                if (tipText != null) {
                    String dotStr = "";
                    for (int i = 0; i < dotCount; i++) {
                        dotStr += ".";
                    }
                    if (operationType == 1) {
                        tipText.setText("正在恢复数据，请稍后" + dotStr);
                    } else if (operationType == 2) {
                        tipText.setText("正在删除数据，请稍后" + dotStr);
                    } else {
                        tipText.setText("正在备份数据，请稍后" + dotStr);
                    }

                }
                // Reschedules itself every second whether or not tipText is set, so the loop ends
                // only when removeMessages drops the pending tick.
                sendEmptyMessageDelayed(2222, 1000);
                dotCount++;
            }
        }
    };

    /**
     * While true, startBackup refuses to run because requiredSpace may still be from an older
     * calculation.
     */
    boolean loadingBackupSpace = false;
    /**
     * Total bytes in the plugin's source directories, written by calculateBackupSpace's worker
     * thread; 0 until a calculation finishes, and 0 makes startBackup skip the free-space check.
     */
    long requiredSpace = 0L;

    /**
     * True from the start of an operation until its progress dialog is dismissed.
     */
    public boolean busy = false;

    /**
     * Returning true while busy consumes every touch to this activity's window, so its buttons
     * cannot start a second operation.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (busy) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature inside setFullScreen must run before setContentView, which is why
        // this comes first.
        setFullScreen(this);
        setContentView(R.layout.activity_plugin_backup);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView logoImage = (ImageView) findViewById(R.id.iv_logo);
        TextView titleName = (TextView) findViewById(R.id.tv_name);
        PackageManager pm = getPackageManager();
        CharSequence appName = getApplicationInfo().loadLabel(pm);
        logoImage.setImageResource(R.mipmap.ic_launcher);
        titleName.setText(appName.toString());

        // These lookups must come before refreshBackupTime, which changes the visibility of two of
        // these views.
        existBackSpaceView = (TextView) findViewById(R.id.tv_exist_bak_space);
        existBackDelView = (TextView) findViewById(R.id.tv_exist_bak_del);
        calBackSpaceView = (TextView) findViewById(R.id.tv_cal_back_space);
        refreshBackupTime();
        // Both calculations return at once and fill their labels later through runOnUiThread.
        calculateBackupSpace();
        calculateUsedSpace();

        findViewById(R.id.tv_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
        findViewById(R.id.tv_btn_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRestoreClick();
            }
        });
        existBackDelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteTipDialog();
            }
        });
    }

    /**
     * Sizes the whole base directory on a worker thread and shows the result in
     * existBackSpaceView; on an exception the trace is printed and the label keeps its old text.
     */
    private void calculateUsedSpace() {
        if (loadingUsedSpace) {
            return;
        }
        loadingUsedSpace = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File appDataDir = VirtualDirs.getBaseDir();
                    long dataSize = CacheCleaner.sizeOf(appDataDir);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            existBackSpaceView.setText("占用空间:" + SizeUtils.formatSize(dataSize));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even when sizeOf throws, so a failed calculation does not block later
                    // ones.
                    loadingUsedSpace = false;
                }
            }
        }).start();
    }

    /**
     * Checks run in order: busy, pending size calculation, free space. For example, with
     * requiredSpace at 500 MB and 300 MB free it shows a toast and returns with busy still false.
     */
    private void startBackup() {
        if (busy) {
            return;
        }
        if (loadingBackupSpace) {
            Toast toast = Toast.makeText(PluginBackupActivity.this, "正在计算备份可能需要的空间，请稍后", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        // 0 means either that no calculation has finished or that the sources are empty; in both
        // cases the free-space check is skipped.
        if (requiredSpace != 0L) {
            if (getAvailableSpace() < requiredSpace) {
                Toast toast = Toast.makeText(PluginBackupActivity.this, "手机空间不足", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
        }
        // Set on the UI thread before the worker starts, so a second tap is turned away by the
        // check above.
        busy = true;
        try {
            showProgressDialog(0);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Called three times with 60, 60 and 80 ms pauses, 200 ms in all, before
                        // any file is deleted or copied.
                        ActivityManagerService.getInstance().killAllProcesses(false);
                        Thread.sleep(60);
                        ActivityManagerService.getInstance().killAllProcesses(false);
                        Thread.sleep(60);
                        ActivityManagerService.getInstance().killAllProcesses(false);
                        Thread.sleep(80);
                        //先删除旧的备份数据
                        File pluinBaseDir = VirtualDirs.getBaseDir();
                        // The whole previous backup goes first, so files deleted from the plugin
                        // since the last backup do not linger in the new one. With it goes its time.
                        CacheCleaner.deleteQuietly(pluinBaseDir);
                        PluginPrefs.putLong("LAST_BACK_TIME", 0L);
                        //开始拷贝
                        File appInternalDataDir = VirtualDirs.getAppDataDir(CRuntime.pluginPackage);
                        // Source is the plugin's internal data directory; destination is its
                        // backup counterpart under the base directory that was just deleted.
                        File beackAppInternalDataDir = VirtualDirs.getDataDir();
                        // Each later copy uses &=, which does not short-circuit, so every copy
                        // still runs after one fails, and copied stays false once any copy returns
                        // false.
                        boolean copied = CacheCleaner.copyRecursive(appInternalDataDir, beackAppInternalDataDir);

                        File deviceEncryptedDir = VirtualDirs.getDeviceEncryptedDir(CRuntime.pluginPackage);
                        File backupDeviceEncryptedDir = VirtualDirs.getUserDeDir();
                        copied &= CacheCleaner.copyRecursive(deviceEncryptedDir, backupDeviceEncryptedDir);

                        File externalDataDir = VirtualDirs.getExternalAppDir(CRuntime.pluginPackage);
                        File backupExternalDataDir = VirtualDirs.getExternalSdcardDir();
                        copied &= CacheCleaner.copyRecursive(externalDataDir, backupExternalDataDir);
                        // The root sdcard is copied only when CRuntime.sdcardVirtual is set;
                        // calculateBackupSpace and startRestore follow the same rule.
                        if (CRuntime.sdcardVirtual) {
                            File rootSdcardDir = VirtualDirs.getRootSdcardDir();
                            File backupRootSdcardDir = VirtualDirs.getVirtualSdcardDir();
                            copied &= CacheCleaner.copyRecursive(rootSdcardDir, backupRootSdcardDir);
                        }
                        // A file that could not be copied fails the backup, as an exception does.
                        if (!copied) {
                            throw new IOException("backup copy incomplete");
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The timestamp is written only after every copy has finished. If
                                // any copy throws, it stays 0, as the old backup is gone.
                                PluginPrefs.putLong("LAST_BACK_TIME", System.currentTimeMillis());
                                // Dismissing fires onDismiss, which clears busy; the failure path
                                // below relies on the same call.
                                progressDialog.dismiss();
                                refreshBackupTime();
                                //重新计算空间
                                calculateBackupSpace();
                                calculateUsedSpace();
                                Toast toast = Toast.makeText(PluginBackupActivity.this, "数据备份成功", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                // If the failure came after the timestamp was reset to 0, this now
                                // shows no backup and hides the delete link and the space label.
                                refreshBackupTime();
                                Toast toast = Toast.makeText(PluginBackupActivity.this, "备份异常", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            Toast toast = Toast.makeText(PluginBackupActivity.this, "备份异常", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            busy = false;
        }
    }

    /**
     * Deletes the whole base directory on a worker thread without stopping processes first; it is
     * reached through the delete confirmation dialog.
     */
    private void startDelete() {
        if (busy) {
            return;
        }
        busy = true;
        try {
            showProgressDialog(2);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //删除全部备份数据
                        File pluinBaseDir = VirtualDirs.getBaseDir();
                        // If this throws, the timestamp is not touched, so the screen still
                        // reports a backup.
                        CacheCleaner.deleteQuietly(pluinBaseDir);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Written before refreshBackupTime so that the refresh hides the
                                // delete link and the used-space label.
                                PluginPrefs.putLong("LAST_BACK_TIME", 0L);
                                progressDialog.dismiss();
                                refreshBackupTime();
                                Toast toast = Toast.makeText(PluginBackupActivity.this, "备份数据已删除", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Toast toast = Toast.makeText(PluginBackupActivity.this, "删除备份失败", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            Toast toast = Toast.makeText(PluginBackupActivity.this, "删除备份失败", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            busy = false;
        }
    }

    /**
     * For each directory, clears the plugin's copy and then copies the backup into it, so files
     * created after the backup do not survive. The backup and its timestamp are kept, so a second
     * restore can use them.
     */
    private void startRestore() {
        if (busy) {
            return;
        }
        busy = true;
        try {
            showProgressDialog(1);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The same three calls with pauses as in startBackup, before the plugin's
                        // directories are deleted.
                        ActivityManagerService.getInstance().killAllProcesses(false);
                        Thread.sleep(60);
                        ActivityManagerService.getInstance().killAllProcesses(false);
                        Thread.sleep(60);
                        ActivityManagerService.getInstance().killAllProcesses(false);
                        Thread.sleep(80);
                        //开始拷贝
                        File appInternalDataDir = VirtualDirs.getAppDataDir(CRuntime.pluginPackage);
                        // Deleting before copying means the result holds only the backed-up files,
                        // not a merge with current ones.
                        CacheCleaner.deleteQuietly(appInternalDataDir);
                        File beackAppInternalDataDir = VirtualDirs.getDataDir();
                        boolean copied = CacheCleaner.copyRecursive(beackAppInternalDataDir, appInternalDataDir);

                        File deviceEncryptedDir = VirtualDirs.getDeviceEncryptedDir(CRuntime.pluginPackage);
                        CacheCleaner.deleteQuietly(deviceEncryptedDir);
                        File backupDeviceEncryptedDir = VirtualDirs.getUserDeDir();
                        copied &= CacheCleaner.copyRecursive(backupDeviceEncryptedDir, deviceEncryptedDir);

                        File externalDataDir = VirtualDirs.getExternalAppDir(CRuntime.pluginPackage);
                        CacheCleaner.deleteQuietly(externalDataDir);
                        File backupExternalDataDir = VirtualDirs.getExternalSdcardDir();
                        copied &= CacheCleaner.copyRecursive(backupExternalDataDir, externalDataDir);
                        // Matches the backup rule: the root sdcard is restored only when the
                        // sdcard is virtual.
                        if (CRuntime.sdcardVirtual) {
                            File rootSdcardDir = VirtualDirs.getRootSdcardDir();
                            CacheCleaner.deleteQuietly(rootSdcardDir);
                            File backupRootSdcardDir = VirtualDirs.getVirtualSdcardDir();
                            copied &= CacheCleaner.copyRecursive(backupRootSdcardDir, rootSdcardDir);
                        }
                        // A file that could not be copied back fails the restore, as an exception does.
                        if (!copied) {
                            throw new IOException("restore copy incomplete");
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Toast toast = Toast.makeText(PluginBackupActivity.this, "数据恢复成功", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();

                                // The plugin's source directories now hold the restored data, so
                                // requiredSpace and its label are recomputed.
                                calculateBackupSpace();
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Toast toast = Toast.makeText(PluginBackupActivity.this, "数据恢复异常", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(PluginBackupActivity.this, "数据恢复异常", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            busy = false;
        }
    }

    /**
     * Sums the same directories that startBackup copies, under the same sdcardVirtual condition.
     * For example, 120 MB internal, 5 MB device-encrypted and 300 MB external give a requiredSpace
     * of 425 MB.
     */
    private void calculateBackupSpace() {
        if (loadingBackupSpace) {
            return;
        }
        loadingBackupSpace = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long totalSize = 0L;

                    File appInternalDataDir = VirtualDirs.getAppDataDir(CRuntime.pluginPackage);
                    long dataSize = CacheCleaner.sizeOf(appInternalDataDir);
                    totalSize += dataSize;

                    File deviceEncryptedDir = VirtualDirs.getDeviceEncryptedDir(CRuntime.pluginPackage);
                    long deviceEncryptedSize = CacheCleaner.sizeOf(deviceEncryptedDir);
                    totalSize += deviceEncryptedSize;

                    File externalDataDir = VirtualDirs.getExternalAppDir(CRuntime.pluginPackage);
                    long externalDataSize = CacheCleaner.sizeOf(externalDataDir);
                    totalSize += externalDataSize;
                    if (CRuntime.sdcardVirtual) {
                        File rootSdcardDir = VirtualDirs.getRootSdcardDir();
                        long rootSdcardSize = CacheCleaner.sizeOf(rootSdcardDir);
                        totalSize += rootSdcardSize;
                    }
                    // Assigned only after all sizes are summed; if sizeOf throws, requiredSpace
                    // keeps its previous value and the label is not updated.
                    requiredSpace = totalSize;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            calBackSpaceView.setText("备份数据可能需要空间：" + SizeUtils.formatSize(requiredSpace));
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Clearing this in finally lets startBackup proceed and lets
                    // calculateBackupSpace run again, even after a failure.
                    loadingBackupSpace = false;
                }
            }
        }).start();
    }


    /**
     * Reads the timestamp and shows it with the pattern yyyy-MM-dd HH:mm. A value of 0 shows the
     * not-backed-up text and hides the delete link and the used-space label.
     */
    private void refreshBackupTime() {
        TextView backupTime = (TextView) findViewById(R.id.tv_back_time);
        long backTime = PluginPrefs.getLong("LAST_BACK_TIME", 0L);
        if (backTime != 0L) {
            backupTime.setText("上次备份时间：" + DateFormatUtils.format(backTime, "yyyy-MM-dd HH:mm"));
            existBackDelView.setVisibility(View.VISIBLE);
            existBackSpaceView.setVisibility(View.VISIBLE);
        } else {
            backupTime.setText("上次备份时间：" + "未备份");
            existBackDelView.setVisibility(View.GONE);
            existBackSpaceView.setVisibility(View.GONE);
        }
    }

    /**
     * With no backup recorded it backs up at once. Otherwise it asks for confirmation first,
     * because startBackup deletes the existing backup before copying.
     */
    private void onBackClick() {
        long backTime = PluginPrefs.getLong("LAST_BACK_TIME", 0L);
        if (backTime == 0L) {
            startBackup();
        } else {
            showBackupTipDialog();
        }
    }

    /**
     * Restoring needs a recorded backup, so a timestamp of 0 only shows a toast.
     */
    private void onRestoreClick() {
        long backTime = PluginPrefs.getLong("LAST_BACK_TIME", 0L);
        if (backTime == 0L) {
            Toast.makeText(this, "没有备份数据", Toast.LENGTH_SHORT).show();
        } else {
            showRestoreTipDialog();
        }
    }

    /**
     * Dismisses any earlier instance so that repeated taps do not stack dialogs; OK closes this
     * dialog before startBackup shows the progress dialog.
     */
    private void showBackupTipDialog() {
        if (backupTipDialog != null) {
            backupTipDialog.dismiss();
        }
        backupTipDialog = new Dialog(this, R.style.dialog_fragment_no_animation);
        backupTipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_backup_tip, null, false);
        inflate.findViewById(R.id.tv_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backupTipDialog.dismiss();
            }
        });
        inflate.findViewById(R.id.tv_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backupTipDialog.dismiss();
                startBackup();
            }
        });
        backupTipDialog.setContentView(inflate);
        // Starts from a copy of the window's current attributes and changes only the width, height
        // and dim.
        WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
        Window window = backupTipDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        attributes.copyFrom(window.getAttributes());
        //设置横向全屏
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        //高度随内容自适应
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        attributes.dimAmount = 0.5F;
        backupTipDialog.show();
        window.setAttributes(attributes);
    }

    /**
     * Built the same way as the backup dialog, but OK leads to startRestore.
     */
    private void showRestoreTipDialog() {
        if (restoreTipDialog != null) {
            restoreTipDialog.dismiss();
        }
        restoreTipDialog = new Dialog(this, R.style.dialog_fragment_no_animation);
        restoreTipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_restore_tip, null, false);
        inflate.findViewById(R.id.tv_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreTipDialog.dismiss();
            }
        });
        inflate.findViewById(R.id.tv_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreTipDialog.dismiss();
                startRestore();
            }
        });
        restoreTipDialog.setContentView(inflate);
        WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
        Window window = restoreTipDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        attributes.copyFrom(window.getAttributes());
        //设置横向全屏
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        //高度随内容自适应
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        attributes.dimAmount = 0.5F;
        restoreTipDialog.show();
        window.setAttributes(attributes);
    }

    /**
     * Built the same way as the backup dialog, but OK leads to startDelete.
     */
    private void showDeleteTipDialog() {
        if (delTipDialog != null) {
            delTipDialog.dismiss();
        }
        delTipDialog = new Dialog(this, R.style.dialog_fragment_no_animation);
        delTipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_del_bak_tip, null, false);
        inflate.findViewById(R.id.tv_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delTipDialog.dismiss();
            }
        });
        inflate.findViewById(R.id.tv_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delTipDialog.dismiss();
                startDelete();
            }
        });
        delTipDialog.setContentView(inflate);
        WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
        Window window = delTipDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        attributes.copyFrom(window.getAttributes());
        //设置横向全屏
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        //高度随内容自适应
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        attributes.dimAmount = 0.5F;
        delTipDialog.show();
        window.setAttributes(attributes);
    }

    /**
     * Type 0 keeps the layout's own title and tip; 1 and 2 replace both with the restore or delete
     * text, and the handler's ticks then overwrite the tip.
     */
    private void showProgressDialog(int type) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new Dialog(this, R.style.dialog_fragment_no_animation);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_backup_ing, null, false);
        tipText = (TextView) inflate.findViewById(R.id.tv_tip);
        operationType = type;
        if (type == 1) {
            tipText.setText("正在恢复中，请稍后...");
            TextView title = (TextView) inflate.findViewById(R.id.tv_title);
            title.setText("数据恢复");
        } else if (type == 2) {
            tipText.setText("正在删除中，请稍后...");
            TextView title = (TextView) inflate.findViewById(R.id.tv_title);
            title.setText("删除备份");
        }
        progressDialog.setContentView(inflate);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops the dot loop and drops the reference, so ticks never write to a dismissed
                // dialog's view. The operation has ended, so the busy guard is released.
                tipText = null;
                dotHandler.removeMessages(2222);
                busy = false;
            }
        });
        WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
        Window window = progressDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        // Back cannot dismiss it, and a dismissal would clear busy while the worker thread was
        // still running.
        progressDialog.setCancelable(false);
        attributes.copyFrom(window.getAttributes());
        //设置横向全屏
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        //高度随内容自适应
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        attributes.dimAmount = 0.5F;
        progressDialog.show();
        window.setAttributes(attributes);
        // Removing any pending tick before sending a new one keeps a single dot loop running.
        dotHandler.removeMessages(2222);
        dotHandler.sendEmptyMessage(2222);
    }

    /**
     * Free space in bytes on the data partition, available blocks times block size, computed in
     * long; for example, 100,000 blocks of 4096 bytes give 409,600,000.
     */
    public static long getAvailableSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * On API 28 and above it drops the title and lets the layout extend into a short-edge display
     * cutout. On all versions it ORs the fullscreen and hide-navigation flags into the existing
     * system UI flags. Any exception is printed, so the screen still opens without full-screen
     * mode.
     */
    public static void setFullScreen(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().setAttributes(lp);
            }
            int flags = activity.getWindow().getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
