package com.welrovex.chaos;

import android.app.AppOpsManager;
import android.app.IActivityManager;
import android.app.IApplicationThread;
import android.app.SyncNotedAppOp;
import android.app.admin.IDevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.net.IConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Binder;
import android.os.Bundle;

import com.android.internal.app.IAppOpsService;

import com.welrovex.chaos.hook.appops.AppOpsHook;
import com.welrovex.chaos.hook.network.ConnectivityHook;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.android.app.ActivityManagerHook;
import com.welrovex.chaos.plugin.hook.android.app.devicepolicy.DevicePolicyHook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** System-service hooks through the real BinderHook proxy over the binders Robolectric's ServiceManager serves. */
@RunWith(RobolectricTestRunner.class)
public class HooksTest {

    /** Stands behind the "connectivity" binder and records the package each call carries. */
    public static class ConnectivityService {
        String pkg;

        public NetworkCapabilities getNetworkCapabilities(Network network, String pkg, String tag) {
            this.pkg = pkg;
            return null;
        }

        public boolean requestRouteToHostAddress(int type, byte[] address, String pkg, String tag) {
            this.pkg = pkg;
            return true;
        }
    }

    /** Stands behind the activity service and keeps the intents it is handed. */
    public static class DeviceActivityService {
        final List<Intent> intents = new ArrayList<>();

        public ComponentName startService(IApplicationThread caller, Intent service, String type, boolean foreground, String pkg, String feature, int userId) {
            intents.add(service);
            return service.getComponent();
        }

        public int broadcastIntentWithFeature(IApplicationThread caller, String feature, Intent intent, String type, IIntentReceiver resultTo, int code,
                String data, Bundle extras, String[] permissions, String[] excluded, String[] excludedPackages, int appOp, Bundle options,
                boolean serialized, boolean sticky, int userId) {
            intents.add(intent);
            return 0;
        }
    }

    @Test
    public void serviceStartAndBroadcastOutsideTheVirtualSpaceReachTheDeviceAsGiven() throws Exception {
        DeviceActivityService device = new DeviceActivityService();
        IActivityManager am = (IActivityManager) new ActivityManagerHook(ReflectionHelpers.createDelegatingProxy(IActivityManager.class, device)).getProxy();
        Intent other = new Intent().setClassName("com.other.app", "com.other.app.Sync");
        assertEquals(other.getComponent(), am.startService(null, other, null, false, ClonedApp.PACKAGE, null, 0));
        am.broadcastIntentWithFeature(null, null, other, null, null, 0, null, null, null, null, null, 0, null, false, false, 0);
        assertEquals(Arrays.asList(other, other), device.intents);
    }

    @Test
    public void hookedCallsRewriteThePackageConstantsAnswerTheRestPassThrough() throws Exception {
        String host = RuntimeEnvironment.getApplication().getPackageName();
        String cloned = CRuntime.pluginPackage;
        assertEquals("com.sample.clonedapp", cloned);
        ConnectivityService service = new ConnectivityService();
        ShadowServiceManager.addBinderService(Context.CONNECTIVITY_SERVICE, IConnectivityManager.class,
                ReflectionHelpers.createDelegatingProxy(IConnectivityManager.class, service));

        IConnectivityManager cm = (IConnectivityManager) new ConnectivityHook().getProxy();
        cm.getNetworkCapabilities(null, cloned, null);
        assertEquals(host, service.pkg);
        // requestRouteToHostAddress has no hook: the cloned package reaches the service as given.
        assertTrue(cm.requestRouteToHostAddress(0, new byte[4], cloned, null));
        assertEquals(cloned, service.pkg);
        // asBinder hands out the wrapper whose local interface is the proxy itself.
        assertSame(cm, IConnectivityManager.Stub.asInterface(cm.asBinder()));

        IDevicePolicyManager dpm = IDevicePolicyManager.Stub.asInterface(
                android.os.ServiceManager.getService(Context.DEVICE_POLICY_SERVICE));
        assertFalse(dpm.isDeviceProvisioned());
        IDevicePolicyManager hooked = (IDevicePolicyManager) new DevicePolicyHook().getProxy();
        assertTrue(hooked.isDeviceProvisioned());
    }

    @Test
    public void appOpsAnsweredByTheHookKeepTheirModeAndOp() throws Exception {
        ShadowServiceManager.addBinderService(Context.APP_OPS_SERVICE, IAppOpsService.class,
                ReflectionHelpers.createDelegatingProxy(IAppOpsService.class, new Object()));
        IAppOpsService ops = (IAppOpsService) new AppOpsHook().getProxy();
        String host = RuntimeEnvironment.getApplication().getPackageName();
        // the runtime's own package is allowed
        SyncNotedAppOp started = ops.startOperation(new Binder(), AppOpsManager.OP_FINE_LOCATION, 0, host, null, false, false, null, false, 0, 0);
        assertEquals(AppOpsManager.MODE_ALLOWED, started.getOpMode());
        assertEquals(AppOpsManager.OPSTR_FINE_LOCATION, started.getOp());
        // another package under uid 90000, while the cloned app is not in the virtual space, is ignored
        SyncNotedAppOp noted = ops.noteOperation(AppOpsManager.OP_FINE_LOCATION, 90000, "com.other.app", null, false, null, false);
        assertEquals(AppOpsManager.MODE_IGNORED, noted.getOpMode());
    }
}
