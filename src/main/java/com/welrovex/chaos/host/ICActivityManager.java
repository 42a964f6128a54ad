package com.welrovex.chaos.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welrovex.chaos.parcel.ParcelableComponent;
import com.welrovex.chaos.parcel.ParcelableRecord;
import com.welrovex.chaos.plugclient.AppThreadProxy;

/**
 * The engine's activity manager as the plugin processes reach it (AppManager calls it through
 * ServiceProxy; ActivityManagerService implements it in the host process).
 */
public interface ICActivityManager extends IInterface {
    String DESCRIPTOR = "com.welrovex.chaos.host.ICActivityManager";

    void finishReceiver(ParcelableComponent result) throws RemoteException;

    Intent[] startActivities(AppThreadProxy thread, IBinder token, Intent[] intents, ActivityInfo[] activityInfos, Bundle options) throws RemoteException;

    int checkTaskState(int taskId, IBinder token, int offset, boolean samePackage) throws RemoteException;

    void handleIntent(Intent intent) throws RemoteException;

    boolean queryServiceState(String processName, ComponentName component, int callingPid) throws RemoteException;

    String[] getPackagesForUid(int pid) throws RemoteException;

    String getCallingPackage(IBinder token) throws RemoteException;

    int getUidForToken(IBinder token) throws RemoteException;

    int getCurrentUserId() throws RemoteException;

    IBinder getContentProvider(ProviderInfo info) throws RemoteException;

    String getCurrentPackage() throws RemoteException;

    String getCurrentProcessName() throws RemoteException;

    ParcelableRecord getRecentTasks(int maxNum, int flags) throws RemoteException;

    ParcelableRecord getRunningAppProcesses() throws RemoteException;

    ParcelableRecord getRunningServices(int maxNum) throws RemoteException;

    ParcelableRecord getRunningTasks(int maxNum) throws RemoteException;

    String getNameForUid(int uid, String packageName) throws RemoteException;

    int checkPermission(String packageName, String processName, boolean createProcess, String reason) throws RemoteException;

    boolean hasPackage(String packageName) throws RemoteException;

    boolean isTaskAllowed() throws RemoteException;

    void setTaskState(IBinder token, String packageName, int userId) throws RemoteException;

    boolean canHandleIntent(Intent intent) throws RemoteException;

    void registerBroadcast(AppThreadProxy thread, IBinder token, IntentFilter filter) throws RemoteException;

    boolean isTaskRunning(int taskId) throws RemoteException;

    void bindService(AppThreadProxy thread, IBinder connection, int stubPid, ComponentName component) throws RemoteException;

    void setCurrentPackage(String packageName) throws RemoteException;

    boolean isOrientationAllowed(int taskId, boolean onlyCurrent, String packageName) throws RemoteException;

    void addActivityRecord(AppThreadProxy thread, IBinder token, ComponentName component, int flags, int launchMode, String taskAffinity, String affinity, int taskId, Intent taskRoot, int clearType, int theme, int callerTaskId) throws RemoteException;

    void removeActivityRecord(IBinder token) throws RemoteException;

    void onActivityStopped(IBinder token) throws RemoteException;

    int getPackageFlags(String permission, int pid, int uid) throws RemoteException;

    void setPackageCompat(int uid, String packageName, String value) throws RemoteException;

    void notifyAppLaunched(String packageName, String processName) throws RemoteException;

    Intent startActivityFromClient(int userId, AppThreadProxy thread, IBinder token, String callerPackage, String callerActivity, Intent intent, ActivityInfo info, Bundle options, int requestCode) throws RemoteException;

    void unbindService(AppThreadProxy thread, IBinder connection) throws RemoteException;

    void unregisterReceiver(AppThreadProxy thread, IBinder receiver) throws RemoteException;

    void notifyPackageRunning(String packageName, String installerPackageName, int flags) throws RemoteException;

    void killProcess(int uid, String processName) throws RemoteException;

    void setDeveloperMode(boolean enabled) throws RemoteException;

    void setProcessState(int state) throws RemoteException;

    boolean isDebuggable(String processName) throws RemoteException;

    void sendIntent(Intent intent, String receiverPermission, boolean ordered, boolean sticky) throws RemoteException;

    abstract class Stub extends Binder implements ICActivityManager {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICActivityManager asInterface(IBinder binder) {
            return BinderCalls.asInterface(binder, DESCRIPTOR, ICActivityManager.class);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return BinderCalls.onTransact(this, ICActivityManager.class, DESCRIPTOR, code, data, reply) || super.onTransact(code, data, reply, flags);
        }
    }
}
