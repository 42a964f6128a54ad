/*
 * Builds and parses the wrapper intents that a host app uses to launch plugin components through
 * its own stub components. Each create method packs the real Intent and its target into extras
 * (mostly "stub.intent"), a selector or a MIME type, and points the wrapper at a host-owned stub
 * class or action. The matching parse methods (parseStubInfo, parseStubIntent, parsePendingIntent,
 * parseResolverBinders) read those same keys back on the receiving side, so key names and type
 * formats must stay in step across both halves. The static name fields are shared state read at
 * call time: setHostPackage rewrites the provider names, and stub indexes are user ids appended to
 * the stub class prefixes.
 */
package com.welrovex.chaos.os;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.welrovex.chaos.cache.env.BundleUtils;
import com.welrovex.chaos.cache.util.ChaosIntentLauncher;
import com.welrovex.chaos.cache.util.StringUtils;
import com.welrovex.chaos.host.ams.ActivityStackManager;
import com.welrovex.chaos.plugclient.AppThreadProxy;
import com.welrovex.chaos.plugclient.Config;
import com.welrovex.chaos.app.bridge.ActivityBridge;
import com.welrovex.chaos.app.proxy.AppManager;
import com.welrovex.chaos.plugin.hook.jni.CNative;
import com.welrovex.chaos.plugin.stub.PendingActivityStub;
import com.welrovex.chaos.plugin.stub.PendingReceiverStub;
import com.welrovex.chaos.plugin.stub.PendingServiceStub;
import com.welrovex.chaos.plugin.stub.ResolverActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import ref.android.content.IntentRef;
import ref.android.os.BundleRef;

public class StubIntents {
    /**
     * Default provider and authority names; setHostPackage replaces these four and
     * pluginProviderPrefix with names under the given package.
     */
    public static String serviceProviderClass = "com.welrovex.chaosapp.chaos.service.ServiceProvider";
    public static String innerProviderProxyClass = "com.py.chaos.host.InnerProviderProxy";
    public static String emptyProviderProxyClass = "com.py.chaos.host.EmptyProviderProxy";
    public static String fileProviderAuthority = "com.py.chaos.host.fileprovider";

    /**
     * Stub class prefixes; a user id is appended to form the stub class name, e.g. user 2 gives
     * ActivityStub$P2. setHostPackage leaves these unchanged.
     */
    public static String activityStubPrefix = "com.welrovex.chaos.plugin.stub.ActivityStub$P";
    public static String activityStubLaunchPrefix = "com.welrovex.chaos.plugin.stub.ActivityStub$PL";
    public static String dialogStubPrefix = "com.welrovex.chaos.plugin.stub.DialogStub$P";
    public static String serviceStubPrefix = "com.welrovex.chaos.plugin.stub.ServiceStub$P";

    public static String pluginProviderPrefix = "com.welrovex.chaosapp.plugin_provider_";

    public static String fromInnerKey = "stub.from.inner";

    /**
     * Filled by createStubBroadcast with package and class, e.g. com.a and com.a.R give
     * plug.action.com.a_com.a.R_; plugActionPrefix is the part that stripPlugActionPrefix removes
     * again.
     */
    public static String plugActionFormat = "plug.action.%s_%s_";
    public static String plugActionPrefix = "plug.action.";


    /**
     * Values read before this call still carry the defaults, since each name is a plain static
     * read when used.
     */
    public static void setHostPackage(String packageName) {
        serviceProviderClass = packageName + ".chaos.service.ServiceProvider";
        pluginProviderPrefix = packageName + ".plugin_provider_";
        innerProviderProxyClass = packageName + ".host.InnerProviderProxy";
        emptyProviderProxyClass = packageName + ".host.EmptyProviderProxy";
        fileProviderAuthority = packageName + ".host.fileprovider";
    }

    /**
     * Decoded form of an activity stub intent built by createActivityStubIntent and read back by
     * parseStubInfo.
     */
    public static class StubInfo {
        /**
         * Not set by the constructor, so it stays 0 unless assigned afterwards, unlike
         * callerTaskId, which comes from the stub extra.
         */
        public int taskId;//任务ＩＤ
        public Intent intent;//原始Intent
        public ComponentName componentName;//原始ComponentName
        public ComponentInfo componentInfo;//原始的组件信息
        public String callerPackage;
        public String callerActivity;
        public String affinity;
        public Intent taskRoot;
        /**
         * Ordinal of ActivityStackManager.ClearType as passed to createActivityStubIntent; 0 when
         * the extra was absent.
         */
        public int clearTarget;
        public int callerTaskId;

        public StubInfo(Intent intent, ComponentName component, ComponentInfo componentInfo, String callerPackage, String callerActivity, String taskAffinity, Intent taskRoot, int clearTarget, int callerTaskId) {
            this.intent = intent;
            this.componentName = component;
            this.componentInfo = componentInfo;
            this.callerPackage = callerPackage;
            this.callerActivity = callerActivity;
            this.affinity = taskAffinity;
            this.taskRoot = taskRoot;
            this.clearTarget = clearTarget;
            this.callerTaskId = callerTaskId;
        }

        @Override
        public String toString() {
            return "StubInfo{" +
                    "taskId=" + taskId +
                    ", intent=" + intent +
                    ", componentName=" + componentName +
                    ", componentInfo=" + componentInfo +
                    ", callerPkg='" + callerPackage + '\'' +
                    ", callerActivity='" + callerActivity + '\'' +
                    ", affinity='" + affinity + '\'' +
                    ", taskRoot=" + taskRoot +
                    ", clearTarget=" + clearTarget +
                    ", callerTaskId=" + callerTaskId +
                    '}';
        }
    }

    /**
     * Example: host com.h and component com.a/com.a.Main give stub.action.com.h_com.a_com.a.Main,
     * so each target component gets its own action.
     */
    public static String buildStubAction(ComponentName component) {
        return String.format("stub.action.%s_%s_%s", CRuntime.packageName, component.getPackageName(), component.getClassName());
    }

    /**
     * Unlike ensurePlugPrefix, this always prepends, so an action that already has the prefix gets
     * it twice.
     */
    public static String addPlugActionPrefix(String action) {
        return StringUtils.concat(plugActionPrefix, action);
    }

    /**
     * 生成StubIntent
     */
    public static Intent createStubActivityIntent(ComponentName component, Intent intent) {
        // The stub carries only an action; the target component and the original intent travel as
        // extras that parseStubIntent reads back.
        Intent stub = new Intent();
        stub.setAction(buildStubAction(component));
        stub.putExtra("stub.componentName", component);
        // Storing a copy keeps later edits to the caller's intent from changing what is delivered.
        stub.putExtra("stub.intent", new Intent(intent));
        return stub;
    }

    /**
     * 生成Package目标Intent
     */
    public static Intent createPackageStubIntent(String pkg, Intent intent) {
        // cloneFilter drops the extras, which is why the full original is stored under
        // stub.intent.
        Intent newIntent = intent.cloneFilter();
        // Any non-null pkg redirects the clone to the host package and null clears the package, so
        // the actual pkg value is not kept.
        newIntent.setPackage(pkg != null ? CRuntime.packageName : null);
        newIntent.putExtra("stub.intent", new Intent(intent));
        return newIntent;
    }

    /**
     * 生成Activity启动的Intent
     */
    public static Intent createActivityStubIntent(int userId, Intent intent, String callerPkg, String callerActivity, ActivityInfo info, String affinity, Intent taskRoot, boolean singleTop, int clearType, int taskId) {
        // clearType must be a valid ClearType ordinal, or this lookup throws before the user id is
        // even checked.
        ActivityStackManager.ClearType type = ActivityStackManager.ClearType.values()[clearType];
        // An invalid user id yields null, so callers must handle a null intent.
        if (!ChaosIntentLauncher.isValidUserId(userId)) {
            return null;
        }

        boolean isLandscape = isLandscape(info.screenOrientation);

        // These fixed activity names never use the dialog stub: the first is also forced onto the
        // portrait stub, while the other three keep their landscape choice.
        if ("com.tencent.connect.common.AssistActivity".equals(info.name)) {
            isLandscape = false;
            singleTop = false;
        } else if ("com.nearme.game.sdk.component.proxy.ProxyActivity".equals(info.name)
                || "cn.m4399.operate.component.OperateActivity".equals(info.name)
                || "com.vivo.unionsdk.ui.UnionActivity".equals(info.name)) {
            singleTop = false;
        }
        // Choice order is singleTop first, then landscape; e.g. user 1, landscape, not singleTop
        // gives ActivityStub$PL1, while singleTop gives DialogStub$P1 whatever the orientation.
        String stubActivityName = new StringBuilder(singleTop ? dialogStubPrefix : isLandscape ? activityStubLaunchPrefix : activityStubPrefix).append(userId).toString();
        Intent stub = new Intent();
        stub.setComponent(new ComponentName(CRuntime.packageName, stubActivityName));
        // For an implicit caller intent, the resolved ActivityInfo supplies the real component.
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = new ComponentName(info.packageName, info.name);
        }
        // The real component goes into the MIME type so that parseStubInfo can unflatten it, and
        // stubs for different targets differ under filterEquals.
        stub.setType(component.flattenToString());
        stub.putExtra("stub.intent", new Intent(intent));
        stub.putExtra("stub.componentInfo", info);
        stub.putExtra("stub.caller.package", callerPkg);
        stub.putExtra("stub.caller.activity", callerActivity);
        stub.putExtra("stub.affinity", affinity);
        stub.putExtra("stub.task.root", taskRoot);
        // Stored under the caller task key; parseStubInfo returns it as callerTaskId.
        stub.putExtra("stub.caller.taskId", taskId);
        stub.putExtra("stub.clear.type", clearType);
        return stub;
    }

    /**
     * 生成广播Intent
     */
    public static Intent createStubBroadcast(ComponentName component, Intent intent) {
        Intent stubIntent = new Intent();
        stubIntent.setAction(String.format(plugActionFormat, component.getPackageName(), component.getClassName()));
        stubIntent.putExtra("stub.componentName", component);
        stubIntent.putExtra("stub.intent", new Intent(intent));
        return stubIntent;
    }

    /**
     * Clones the filter, optionally tags the plugin package that parseStubIntent later reads as
     * the caller, and retargets the clone to pkg; the full original rides in stub.intent.
     */
    public static Intent createPluginBroadcastIntent(String caller, String pkg, Intent intent) {
        Intent newIntent = intent.cloneFilter();
        if (caller != null) {
            newIntent.putExtra("stub.plugin.package", caller);
        }
        newIntent.setPackage(pkg);
        newIntent.putExtra("stub.intent", new Intent(intent));
        return newIntent;
    }

    /**
     * 生成跳转带返回信息
     */
    public static void attachPendingFillIn(Intent received, IBinder token, Bundle options) {
        // Moves every existing extra into one nested stub.pending.fillIn bundle so the fill-in
        // values stay apart from the binder and token extras added below; unwrapPendingExtras and
        // parsePendingIntent read them from that key.
        Bundle extras = received.getExtras();
        if (extras != null) {
            received.replaceExtras((Bundle) null);
            received.putExtra("stub.pending.fillIn", extras);
        }
        if (options != null) {
            received.putExtra("stub.pending.fillIn.options", options);
        }
        // Binders are stored through IntentRef reflection because Intent has no public putExtra
        // overload for IBinder.
        IntentRef.putExtra.invoke(received, "stub.pending.fillIn.plugin.binder", Config.getInstance().asBinder());
        IntentRef.putExtra.invoke(received, "stub.pending.fillIn.resultTo", token);
    }

    /**
     * 方法: createPendingIntent
     * 创建一个Pending Intent
     *
     * @param kind      跳转类型
     * @param intent    原始目标
     * @param creator   生成该PendingIntent对应的包
     * @param requestId 请求CODE
     * @return Intent
     */
    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public static Intent createPendingIntent(int kind, Intent intent, String creator, int requestId) {
        // Kind 3 is rejected here, and any kind other than 1, 2 or 4 also returns null further
        // down.
        if (kind == 3) {
            return null;
        }
        Intent stubIntent = intent.cloneFilter();
        stubIntent.setSourceBounds(intent.getSourceBounds());
        stubIntent.setClipData(intent.getClipData());
        //保留 URI 授权相关标志 (READ | WRITE | PERSISTABLE | PREFIX)
        stubIntent.addFlags(intent.getFlags() & 0xc3);

        // The stub type encodes the original type, creator and target, e.g. type image/png,
        // creator com.a and component com.a/com.a.Main give image/png_com.a_com.a/com.a.Main; with
        // no type it starts at the creator. PendingIntent identity compares the type, so different
        // creators or targets do not collide.
        String oriType = stubIntent.getType();
        ComponentName targetComponent = stubIntent.getComponent();
        String mimeType;
        if (oriType != null) {
            mimeType = oriType + "_" + creator;
        } else {
            mimeType = creator;
        }
        if (targetComponent != null) {
            mimeType = mimeType + "_" + targetComponent.flattenToString();
        }
        // setDataAndType keeps the existing data, which setType alone would clear.
        stubIntent.setDataAndType(stubIntent.getData(), mimeType);
        // Kind 2 first resolves the real target through the host's package manager. When that
        // activity is to be handled by the host or a plugin, a bridge intent is returned instead,
        // and no selector is attached.
        if (kind == 2) {
            //判断是否ChaosCore处理
            ResolveInfo bindInfo = CRuntime.hostContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DISABLED_COMPONENTS);
            if (bindInfo != null) {
                if (ActivityBridge.shouldHandleInHost(intent, bindInfo.activityInfo)) {
                    //CHAOS处理
                    return ActivityBridge.createHostIntent(intent, requestId, null, bindInfo.activityInfo, null);
                } else if (ActivityBridge.shouldHandleInPlugin(bindInfo.activityInfo)) {
                    //获取最后一个启动插件处理
                    String pkg = AppManager.getInstance().getCurrentPackage();
                    // With no current package, control falls through to the ordinary pending
                    // activity stub.
                    if (!TextUtils.isEmpty(pkg)) {
                        return ActivityBridge.createPluginIntent(intent, -1, null, pkg);
                    }
                }
            }
            stubIntent.setComponent(new ComponentName(CRuntime.packageName, PendingActivityStub.class.getName()));
        } else if (kind == 4) {
            stubIntent.setComponent(new ComponentName(CRuntime.packageName, PendingServiceStub.class.getName()));
        } else if (kind == 1) {
            stubIntent.setComponent(new ComponentName(CRuntime.packageName, PendingReceiverStub.class.getName()));
        } else {
            return null;
        }

        // The real intent, creator and both type strings go into a selector, which
        // parsePendingIntent reads back on delivery.
        Intent selector = new Intent();
        selector.putExtra("stub.intent", intent);
        selector.putExtra("stub.creator", creator);
        selector.putExtra("stub.pending.oriType", oriType);
        selector.putExtra("stub.pending.type", mimeType);

        // Intent.setSelector rejects an intent that already has a package, so the package is
        // cleared first.
        stubIntent.setPackage(null);
        stubIntent.setSelector(selector);
        return stubIntent;
    }

    /**
     * Example: host com.h and user 3 give com.h.plugin_provider_3; an invalid user id gives null.
     */
    public static String getPluginProviderAuthority(int userId) {
        if (!ChaosIntentLauncher.isValidUserId(userId)) {
            return null;
        }
        return CRuntime.packageName + ".plugin_provider_" + userId;
    }

    /**
     * Mutates and returns the passed intent, redirecting it to the host class named by stub; both
     * binders are packed into one bundle that parseResolverBinders unpacks.
     */
    public static Intent createResolverIntent(Intent intent, String stub, IBinder resultTo) {
        intent.setComponent(new ComponentName(CRuntime.packageName, stub));
        Bundle resolverBundle = new Bundle();
        BundleUtils.putBinder(resolverBundle, "stub.resolver.plugin.binder", Config.getInstance().asBinder());
        BundleUtils.putBinder(resolverBundle, "stub.resolver.resultTo", resultTo);
        intent.putExtra("stub.resolver.bundle", resolverBundle);
        return intent;
    }

    /**
     * Process-wide counter that gives each service stub type built in this process its own serial.
     */
    private static final AtomicInteger serviceSerial = new AtomicInteger();

    /**
     * 创建跳转到Service的Intent
     *
     * @param userId      用户ID
     * @param targetIntent 原始Intent
     * @param serviceInfo Service信息
     * @return 跳转
     */
    public static Intent createServiceStubIntent(int userId, Intent targetIntent, ServiceInfo serviceInfo) {
        if (!ChaosIntentLauncher.isValidUserId(userId)) {
            return null;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(CRuntime.packageName, StringUtils.join(serviceStubPrefix, Integer.valueOf(userId))));
        intent.setPackage(null);
        Intent newIntent = new Intent(targetIntent);
        // Copies the allow-file-descriptors flag of the original extras onto the copied extras by
        // reflection, only when the reflected Intent and Bundle types and the field all resolved;
        // otherwise the copy keeps its own value.
        if (IntentRef.TYPE != null && BundleRef.TYPE != null) {
            Bundle oriExtra = IntentRef.mExtras.get(targetIntent);
            Bundle targetExtra = IntentRef.mExtras.get(newIntent);
            if (oriExtra != null && targetExtra != null && BundleRef.mAllowFds != null) {
                BundleRef.mAllowFds.set(targetExtra, BundleRef.mAllowFds.get(oriExtra));
            }
        }
        // An explicit component wins; otherwise serviceInfo names the target.
        ComponentName srcComponent = targetIntent.getComponent();
        if (srcComponent == null && serviceInfo != null) {
            srcComponent = new ComponentName(serviceInfo.packageName, serviceInfo.name);
        }
        intent.putExtra("stub.intent", newIntent);
        intent.putExtra("stub.componentInfo", serviceInfo);
        intent.putExtra("stub.componentName", srcComponent);
        // Example: user 0, pid 1234 and serial 5 with component com.a/com.a.S give
        // Service$0-1234:5_com.a/com.a.S. The pid and serial make each stub intent from this
        // process differ under filterEquals.
        intent.setType(String.format("Service$%d-%d:%d_%s", userId, android.os.Process.myPid(), serviceSerial.incrementAndGet(), srcComponent.flattenToString()));
        return intent;
    }

    /**
     * Non-stub intents pass through unchanged. A stub whose recorded plugin package differs from
     * caller yields null, and stubs with no recorded package are accepted from any caller.
     */
    public static Intent resolveStubIntent(String caller, Intent intent) {
        StubIntent stubIntent = parseStubIntent(intent);
        if (stubIntent == null) {
            return intent;
        }
        String callerIn = stubIntent.caller;
        if (callerIn != null && !callerIn.equals(caller)) {
            return null;
        }
        return stubIntent.intent;
    }

    /**
     * Rebuilds the delivered extras. The fill-in and base bundles get the given class loader and
     * are merged, with base keys overwriting fill-in keys of the same name, and the result
     * replaces all extras. A failure is logged, and the intent is returned with whatever changes
     * were made before it.
     */
    public static Intent unwrapPendingExtras(Intent fakeIntent, ClassLoader classLoader) {
        // The class loader is set before getExtras so that plugin Parcelable classes can be
        // unparceled.
        fakeIntent.setExtrasClassLoader(classLoader);
        try {
            Bundle bundle = fakeIntent.getExtras();
            if (bundle != null) {
                Bundle fillInBundle = bundle.getBundle("stub.pending.fillIn");
                Bundle otherBundle = bundle.getBundle("stub.base");
                if (fillInBundle != null || otherBundle != null) {
                    if (fillInBundle != null) {
                        fillInBundle.setClassLoader(classLoader);
                    }
                    if (otherBundle != null) {
                        otherBundle.setClassLoader(classLoader);
                    }
                    if (fillInBundle != null && otherBundle != null) {
                        // Example: fill-in {a=1, b=2} and base {b=9} merge to {a=1, b=9}.
                        fillInBundle.putAll(otherBundle);
                    }
                    fakeIntent.replaceExtras(fillInBundle != null ? fillInBundle : otherBundle);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return fakeIntent;
    }

    /**
     * Idempotent: plug.action.x stays as is, x becomes plug.action.x, and null stays null.
     */
    public static String ensurePlugPrefix(String action) {
        if (action != null) {
            if (!action.startsWith(plugActionPrefix)) {
                return StringUtils.concat(plugActionPrefix, action);
            } else {
                return action;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns null when the type is missing or does not unflatten to a component, or when the
     * componentInfo or stub.intent extra is absent.
     */
    public static StubInfo parseStubInfo(Intent intent) {
        String type = intent.getType();
        if (type == null) {
            return null;
        }
        ComponentName realComponent;
        // Service stub types carry a Service$user-pid:serial_ prefix whose numeric fields contain
        // no underscore, so the component is the text after the underscore. Activity stub types
        // are the flattened component itself.
        if (type.matches("Service[$]\\d+[-]\\d+[:]\\d+[_].+")) {
            realComponent = ComponentName.unflattenFromString(StringUtils.substringAfter(type, "_"));
        } else {
            realComponent = ComponentName.unflattenFromString(type);
        }

        ComponentInfo resolveInfo = intent.getParcelableExtra("stub.componentInfo");
        Intent targetIntent = intent.getParcelableExtra("stub.intent");
        String caller = intent.getStringExtra("stub.caller.package");
        String callerActivity = intent.getStringExtra("stub.caller.activity");
        String affinity = intent.getStringExtra("stub.affinity");
        Intent taskRoot = intent.getParcelableExtra("stub.task.root");
        int clearTarget = intent.getIntExtra("stub.clear.type", 0);
        int taskId = intent.getIntExtra("stub.caller.taskId", 0);
        if (resolveInfo == null || targetIntent == null || realComponent == null) {
            return null;
        }
        // An implicit target intent gets its component back from the type.
        if (targetIntent.getComponent() == null) {
            targetIntent.setComponent(realComponent);
        }
        return new StubInfo(targetIntent, realComponent, resolveInfo, caller, callerActivity, affinity, taskRoot, clearTarget, taskId);
    }

    /**
     * As a side effect, strips plug.action. from the passed intent's action even when it is not a
     * stub. With a stub.componentName extra the target becomes explicit and caller stays null;
     * otherwise the target is pinned to the stub.plugin.package value, which may be null. Any
     * exception gives null.
     */
    public static StubIntent parseStubIntent(Intent intent) {
        try {
            ComponentName component = intent.getParcelableExtra("stub.componentName");
            Intent targetIntent = intent.getParcelableExtra("stub.intent");
            String caller = intent.getStringExtra("stub.plugin.package");
            stripPlugActionPrefix(intent);
            if (targetIntent != null) {
                if (component != null) {
                    targetIntent.setComponent(component);
                    return new StubIntent(null, component, targetIntent);
                } else {
                    targetIntent.setPackage(caller);
                    return new StubIntent(caller, null, targetIntent);
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Rebuilds the intent that a stub from createPendingIntent stands for: filter fields come from
     * the delivered intent, and component, package, selector and flags come from the stored real
     * intent. Returns null without a selector, a stored intent or a creator.
     */
    public static StubPending parsePendingIntent(Intent intent, boolean parseInnerExtras) {
        Intent selector = intent.getSelector();
        if (selector == null) {
            return null;
        }
        try {
            Intent realIntent = selector.getParcelableExtra("stub.intent");
            if (realIntent == null) {
                return null;
            }
            String creator = selector.getStringExtra("stub.creator");
            if (creator == null) {
                return null;
            }
            String cacheOriType = selector.getStringExtra("stub.pending.oriType");
            String cacheType = selector.getStringExtra("stub.pending.type");
            Intent pendingIntent = intent.cloneFilter();
            pendingIntent.setComponent(realIntent.getComponent());
            String targetPkg = realIntent.getPackage();
            pendingIntent.setPackage(targetPkg);
            pendingIntent.setSelector(realIntent.getSelector());
            pendingIntent.setFlags(realIntent.getFlags());
            // The original type is restored only while the delivered type still equals the stub
            // type; otherwise the delivered data and type are kept.
            if (TextUtils.equals(cacheType, intent.getType())) {
                pendingIntent.setDataAndType(realIntent.getData(), cacheOriType);
            }
            // Clip data from the sender is used only when the stored intent had none.
            if (realIntent.getClipData() == null) {
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    pendingIntent.setClipData(clipData);
                }
            }
            // setFlags above replaced the delivered flags, so NEW_TASK from the delivered intent
            // is added back.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            AppThreadProxy client = null;
            IBinder callerToken = null;
            Bundle fillInOptions = null;
            Bundle extra = intent.getExtras();
            Bundle baseExtra = realIntent.getExtras();
            if (extra != null) {
                int cpid = -1;
                if (extra.containsKey("stub.cpid")) {
                    cpid = extra.getInt("stub.cpid");
                    pendingIntent.putExtra("stub.cpid", cpid);
                }
                // Binders and fill-in options are read only on request, and the fill-in bundle is
                // forwarded only when both the client binder and the result token are present.
                if (parseInnerExtras) {
                    client = AppThreadProxy.Stub.asInterface(IntentRef.getIBinderExtra.invoke(intent, "stub.pending.fillIn.plugin.binder"));
                    callerToken = IntentRef.getIBinderExtra.invoke(intent, "stub.pending.fillIn.resultTo");

                    fillInOptions = intent.getBundleExtra("stub.pending.fillIn.options");

                    if (client != null && callerToken != null) {
                        Bundle fillInBundle = intent.getBundleExtra("stub.pending.fillIn");

                        if (fillInBundle != null) {
                            pendingIntent.putExtra("stub.pending.fillIn", fillInBundle);
                        }
                    }
                }

            }

            // The stored intent's extras go under stub.base so that unwrapPendingExtras can later
            // merge them over the fill-in extras.
            if (baseExtra != null) {
                pendingIntent.putExtra("stub.base", baseExtra);
            }
            return new StubPending(targetPkg, pendingIntent, baseExtra, extra, client, callerToken, fillInOptions);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the intent lacks the resolver bundle written by createResolverIntent.
     */
    public static ResolverActivity.ResolverBinders parseResolverBinders(Intent intent) {
        intent.hasExtra("stub.resolver.bundle");
        intent.getBundleExtra("stub.resolver.bundle");
        if (intent != null) {
            if (intent.hasExtra("stub.resolver.bundle")) {
                Bundle resolverBundle = intent.getBundleExtra("stub.resolver.bundle");
                IBinder pluginClient = BundleUtils.getBinder(resolverBundle, "stub.resolver.plugin.binder");
                IBinder resultTo = BundleUtils.getBinder(resolverBundle, "stub.resolver.resultTo");
                return new ResolverActivity.ResolverBinders(pluginClient, resultTo);
            }
        }
        return null;
    }

    /**
     * Rewrites only file URIs whose path the native layer maps elsewhere; missing data, other
     * schemes and unchanged paths are left alone. setDataAndType is used because setData alone
     * would clear the type.
     */
    public static void redirectFileUri(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        if (!"file".equals(uri.getScheme())) {
            return;
        }
        final String originPath = uri.getPath();
        if (originPath != null) {
            final String redirectPath = CNative.getRedirectedPath(originPath);
            Log.e("CStub", "redirectPath " + originPath + " -> " + redirectPath);
            if (redirectPath != null && !TextUtils.equals(redirectPath, originPath)) {
                intent.setDataAndType(Uri.fromFile(new File(redirectPath)), intent.getType());
            }
        }
    }

    /**
     * Result of parsePendingIntent; pluginPackage is the stored real intent's package and may be
     * null.
     */
    public static class StubPending {
        public String pluginPackage;
        public Intent intent;
        public Bundle baseExtras;
        public AppThreadProxy pluginClient;
        public IBinder callerToken;

        public StubPending(String pkg, Intent intent, Bundle baseExtras,
                           Bundle extras, AppThreadProxy client, IBinder callerToken, Bundle options) {
            this.pluginPackage = pkg;
            this.intent = intent;
            this.baseExtras = baseExtras;
            this.pluginClient = client;
            this.callerToken = callerToken;
        }

        /**
         * Checks for the ALARM_COUNT key on a copy of the base extras; any failure while reading
         * them, such as an unparcel error, yields false.
         */
        public boolean hasAlarmCount() {
            try {
                if (baseExtras != null) {
                    Bundle bundle = new Bundle(baseExtras);
                    return bundle.containsKey("android.intent.extra.ALARM_COUNT");
                }
            } catch (Throwable e) {
            }
            return false;
        }
    }

    /**
     * Result of parseStubIntent: either componentName is set and caller is null, or componentName
     * is null and caller holds the stub.plugin.package value.
     */
    public static class StubIntent {
        public String caller;
        public ComponentName componentName;
        public Intent intent;

        public StubIntent(String caller, ComponentName component, Intent intent) {
            this.caller = caller;
            this.componentName = component;
            this.intent = intent;
        }

        @Override
        public String toString() {
            return "StubIntent{" +
                    "caller=" + caller +
                    ", component=" + componentName +
                    ", intent=" + intent +
                    '}';
        }
    }


    /**
     * Example: plug.action.a.B becomes a.B; null and actions without the prefix are left
     * unchanged.
     */
    public static void stripPlugActionPrefix(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.startsWith(plugActionPrefix)) {
            action = action.substring(plugActionPrefix.length());
            intent.setAction(action);
        }
    }

    /**
     * Only these two landscape constants count; reverse or user landscape orientations select the
     * portrait stub.
     */
    public static boolean isLandscape(int screenOrientation) {
        return screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    /**
     * True only for a host-package component whose class is an activity, landscape or dialog stub
     * with a valid user id suffix; service stubs are not matched here.
     */
    public static boolean isPluginStubIntent(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null && CRuntime.isHostPackage(component.getPackageName())) {
            // Landscape stub names begin with "…$PL", which also starts with activityStubPrefix.
            // The remainder "L<n>" fails parseInt, so those names yield -1 here and are checked
            // against activityStubLaunchPrefix next.
            int index = parseStubIndex(component.getClassName(), activityStubPrefix);
            if (ChaosIntentLauncher.isValidUserId(index)) {
                return true;
            }
            index = parseStubIndex(component.getClassName(), activityStubLaunchPrefix);
            if (ChaosIntentLauncher.isValidUserId(index)) {
                return true;
            }
            index = parseStubIndex(component.getClassName(), dialogStubPrefix);
            if (ChaosIntentLauncher.isValidUserId(index)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the suffix after stubPrefix when it parses as a valid user id, else -1; e.g.
     * ServiceStub$P3 gives 3, and ServiceStub$PX gives -1.
     */
    private static int parseStubIndex(String className, String stubPrefix) {
        if (className.startsWith(stubPrefix)) {
            try {
                int userId = Integer.parseInt(className.substring(stubPrefix.length()));
                if (ChaosIntentLauncher.isValidUserId(userId)) {
                    return userId;
                }
            } catch (Exception e) {
            }
        }
        return -1;
    }

    public static int parseServiceStubIndex(String className) {
        return parseStubIndex(className, serviceStubPrefix);
    }
}
