/*
 * Routes the host's app-ops service calls through a binder proxy. Per method, it either answers
 * with a fixed mode or rewrites the uid and package arguments before the call continues. install
 * builds the hook, whose constructor also reads the alert-window op code into shared static state,
 * then writes the proxy into the host AppOpsManager's service field. registerHooks attaches
 * handlers by method name, some only when FeatureFlags reports that the platform has that API.
 * Most checks go through OpCheckHook, which is told where the uid, package and op code arguments
 * sit; the noteOperation and startOperation variants wrap its integer result in a SyncNotedAppOp
 * where that type exists.
 */
package com.welrovex.chaos.hook.appops;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.os.Build;
import android.os.IInterface;
import android.os.Process;
import android.text.TextUtils;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.ConstantHook;
import com.welrovex.chaos.plugin.hook.base.FirstArgHook;
import com.welrovex.chaos.plugin.hook.base.FutureResultHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.preinstall.HostFilterUtils;
import com.welrovex.chaos.preinstall.PreinstallUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;

import ref.android.app.AppOpsManagerRef;
import ref.android.app.SyncNotedAppOpRef;
import ref.com.android.internal.app.IAppOpsServiceStubRef;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class AppOpsHook extends BinderHook {

    /**
     * Set by install; each later install replaces it.
     */
    static AppOpsHook sInstance;
    /**
     * Shared with every OpCheckHook and refreshed on each construction; it stays -1 when the
     * platform constant cannot be reflected.
     */
    static int systemAlertWindowOp = -1;

    public AppOpsHook(){
        super(IAppOpsServiceStubRef.asInterface, "appops");

        if(AppOpsManagerRef.OP_SYSTEM_ALERT_WINDOW != null){
            systemAlertWindowOp = AppOpsManagerRef.OP_SYSTEM_ALERT_WINDOW.get();
        }
    }

    public static void install(){
        sInstance = new AppOpsHook();
        IInterface bService = sInstance.getProxy();
        // Without a proxy or a reflected mService field, the host manager's service field is left
        // untouched.
        if(bService != null){
            if(AppOpsManagerRef.mService != null) {
                Object appOpsManager = CRuntime.hostContext.getSystemService("appops");
                AppOpsManagerRef.mService.set(appOpsManager, bService);
            }
        }
    }

    @Override
    public void registerHooks() {
        // Where SyncNotedAppOp exists, the fixed answer is such an object built with mode 0, op 0,
        // a null package and the runtime package; otherwise it is the plain MODE_ALLOWED integer.
        if (FeatureFlags.supportsNoteProxyOperation()){
            if (FeatureFlags.supportsSyncNotedAppOp()) {
                putHook("noteProxyOperation", new ConstantHook(SyncNotedAppOpRef.ctor.newInstance(0, 0, null, CRuntime.packageName)));
            }else{
                putHook("noteProxyOperation", new ConstantHook(AppOpsManager.MODE_ALLOWED));
            }
        }
        // The OpCheckHook arguments are the uid index, the package index and the op index, with -1
        // meaning no op argument; for example, checkOperation(op, uid, package) gives 1, 2, 0.
        registerHook(new OpCheckHook("checkPackage", 0, 1, -1));
        registerHook(new OpCheckHook("checkOperation", 1, 2, 0){
            @Override
            public boolean shouldReplace(Object proxy, Method method, Object[] paramList) {
                // Op code 24 from the fixed PreinstallUtil process is allowed outright only on
                // platforms without async noted ops; every other case goes to the shared mapping.
                int opType = (Integer) paramList[0];
                if(24 == opType &&
                        PreinstallUtil.vivoSdkPluginPackage.equals(getProcessName())){
                    if(!FeatureFlags.supportsAsyncNotedOps()) {
                        return setResult(AppOpsManager.MODE_ALLOWED);
                    }
                }
                return super.shouldReplace(proxy, method, paramList);
            }
        });
        // The list is created once, when the hooks are registered.
        putHook("getPackagesForOps", new ConstantHook(new ArrayList<>()));
        registerHook(new OpCheckHook("getOpsForPackage", 0, 1, -1));

        registerHook(new OpCheckHook("setMode", 1, 2, -1));
        registerHook(new OpCheckHook("finishOperation", 2, 3, 1));
        if(FeatureFlags.supportsCheckAudioOperation()) {
            registerHook(new OpCheckHook("checkAudioOperation", 2, 3, 0));
        }
        if (FeatureFlags.supportsResultReceiverCallbacks()) {
            registerHook(new OpCheckHook("checkOperationRaw", 1, 2, 0));
        }

        if (FeatureFlags.supportsAsyncNotedOps()) {
            putHook("startWatchingAsyncNoted", new FirstArgHook());
            putHook("extractAsyncOps", new FirstArgHook());
            putHook("stopWatchingAsyncNoted", new FirstArgHook());
        }

        registerHook(new OpCheckHook("noteOperation", 1, 2, 0){
            @Override
            public boolean shouldReplace(Object proxy, Method method, Object[] paramList) {
                // The com.google.android.gms process always gets mode 0 and skips the package
                // mapping. Where SyncNotedAppOp exists, any replaced result is rebuilt as that
                // object from the mode set, the op code and the package argument at index 3.
                boolean hasReplace = false;
                if("com.google.android.gms".equals(getProcessName())){
                    setResult(AppOpsManager.MODE_ALLOWED);
                    hasReplace = true;
                }
                // The shared mapping runs only when the fixed process did not already answer, and
                // it may rewrite the uid and package in paramList.
                if(!hasReplace){
                    hasReplace = super.shouldReplace(proxy, method, paramList);
                }
                if(FeatureFlags.supportsSyncNotedAppOp() && hasReplace){
                    int opType = (Integer) paramList[0];
                    String packageName = (String) paramList[3];
                    // When the constructor cannot be reflected, the plain integer mode stays as
                    // the result.
                    if (SyncNotedAppOpRef.ctor != null) {
                        setResult(SyncNotedAppOpRef.ctor.newInstance((Integer) getResult(), opType, packageName, getProcessName()));
                    }
                }
                return hasReplace;
            }
        });
        registerHook(new OpCheckHook("startOperation", 2, 3, 1){
            @Override
            public boolean shouldReplace(Object proxy, Method method, Object[] paramList) {
                // Mirrors noteOperation, but each index is one higher and the wrapped object gets
                // a null package.
                boolean hasReplace = false;
                if("com.google.android.gms".equals(getProcessName())){
                    setResult(AppOpsManager.MODE_ALLOWED);
                    hasReplace = true;
                }
                if(!hasReplace){
                    hasReplace = super.shouldReplace(proxy, method, paramList);
                }
                if(FeatureFlags.supportsSyncNotedAppOp() && hasReplace){
                    // Wraps the integer mode set above, with the op code at index 1.
                    setResult(SyncNotedAppOpRef.ctor.newInstance((Integer) getResult(), (Integer) paramList[1], null, getProcessName()));
                }
                return hasReplace;
            }
        });
        putHook("noteOpNoThrow", new FutureResultHook(AppOpsManager.MODE_ALLOWED));
    }

    // Maps the uid and package arguments of an app-ops call and decides the mode to report.
    private class OpCheckHook extends MethodHook{
        /**
         * All registrations here put uidIndex and opIndex below packageIndex, which the length
         * check in shouldReplace relies on.
         */
        private int uidIndex;
        private int packageIndex;
        private int opIndex = -1;

        public OpCheckHook(String methodName, int uid_index, int package_index, int op_index) {
            super(methodName);
            this.uidIndex = uid_index;
            this.packageIndex = package_index;
            this.opIndex = op_index;
        }

        @Override
        public boolean shouldReplace(Object proxy, Method method, Object[] paramList) {
            // Only packageIndex is length-checked, which covers uidIndex and opIndex because both
            // are always smaller in the shown registrations.
            if(paramList != null && paramList.length > packageIndex 
                    && paramList[uidIndex] instanceof Integer
                    && paramList[packageIndex] instanceof String){
                // Holds the caller's original package, so the foreign and equality checks below
                // still see it after the rewrite.
                String pkgName = (String) paramList[packageIndex];
                Integer codeInt = null;
                if(opIndex >= 0  && paramList[opIndex] instanceof Integer){
                    codeInt = (Integer) paramList[opIndex];
                }
                boolean isSelf = isBlocked(pkgName);
                if(isSelf){
                    // The rewrite is done in place, so whatever the base hook passes on carries
                    // this process's uid and name.
                    paramList[uidIndex] = Process.myUid();
                    paramList[packageIndex] = getProcessName();
                }

                // The alert-window op skips every mode decision below and goes to the base
                // handling, with the rewritten arguments when isSelf is true.
                if (codeInt != null && codeInt == AppOpsHook.systemAlertWindowOp) {
                    return super.shouldReplace(proxy, method, paramList);
                }

                if(isSelf){
                    // MODE_ERRORED is set only when the process name is not foreign but the
                    // original package is; both foreign, or neither foreign, gives MODE_ALLOWED.
                    boolean remoteIsForeign = HostFilterUtils.isForeign(getProcessName());
                    boolean pluginIsForeign = HostFilterUtils.isForeign(pkgName);
                    if (!remoteIsForeign && pluginIsForeign){
                        setResult(AppOpsManager.MODE_ERRORED);
                        return true;
                    }else{
                        setResult(AppOpsManager.MODE_ALLOWED);
                        return true;
                    }
                }
                if (TextUtils.equals(CRuntime.packageName, pkgName)){
                    setResult(AppOpsManager.MODE_ALLOWED);
                    return true;
                }
                // This is reached only when isSelf is false, so the uid read here is the caller's
                // unmodified value.
                if (HostFilterUtils.isForeign(CRuntime.plugPkg)
                        && (int)paramList[uidIndex] == 90000
                ) {
                    setResult(AppOpsManager.MODE_IGNORED);
                    return true;
                }
            }
            // This is also reached when the arguments are missing or of the wrong type, in which
            // case they are left unchanged.
            return super.shouldReplace(proxy, method, paramList);
        }
    }

    @Override
    public String getServiceName() {
        return "appops";
    }


}
