/*
 * Replaces the service interface inside the host's VpnManager with a BinderHook proxy, and hooks
 * VPN preparation and establishment on it with the same VpnConfig handling as ConnectivityHook.
 * install reads mService from the system service object, wraps it, and writes the proxy back into
 * that same object. Any exception along the way is printed and swallowed. If the failure happens
 * before the write, the manager keeps its original interface.
 */
package com.welrovex.chaos.hook.network.vpn;

import android.content.Context;
import android.net.VpnManager;
import android.os.Build;
import android.os.IInterface;
import android.support.annotation.RequiresApi;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.FirstArgHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.plugin.stub.VpnServiceStub;

import java.lang.reflect.Method;

import ref.com.android.internal.net.VpnConfig;

@RequiresApi(Build.VERSION_CODES.R)
public class VpnManagementHook extends BinderHook {

    /**
     * Set only when an original interface was found; otherwise it keeps its previous value.
     */
    static VpnManagementHook instance;

    public VpnManagementHook(IInterface intf) {
        super(intf, Context.VPN_MANAGEMENT_SERVICE);
    }

    /**
     * install vpn management hook
     */
    public static void install() {
        try {
            VpnManager vpnManager = (VpnManager) CRuntime.hostContext.getSystemService(Context.VPN_MANAGEMENT_SERVICE);

            // Install needs both the manager and the reflective field, and a null mService value
            // also stops it.
            if (vpnManager != null && ref.android.net.VpnManager.mService != null) {
                IInterface oriIntf = ref.android.net.VpnManager.mService.get(vpnManager);
                if (oriIntf != null) {
                    instance = new VpnManagementHook(oriIntf);
                    ref.android.net.VpnManager.mService.set(vpnManager, instance.getProxy());
                }
            }

        }catch (Exception e){
            // Exceptions from the lookup or from the reflective get and set are printed and not
            // rethrown to the caller.
            e.printStackTrace();
        }
    }

    /**
     * hook methods
     */
    @Override
    public void registerHooks() {
        putHook("prepareVpn", new FirstArgHook());

        putHook("establishVpn", new VpnManagementUserHook());
    }

    @Override
    public String getServiceName() {
        return Context.VPN_MANAGEMENT_SERVICE;
    }

    private class VpnManagementUserHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            // Point the VPN config's user at the stub service.
            if (args != null && args.length > 0 && args[0].getClass() == VpnConfig.TYPE) {
                // Matches the exact class of args[0], so a null first argument throws before the
                // stub class name is written.
                VpnConfig.user.set(args[0], VpnServiceStub.class.getCanonicalName());
            }
            return super.shouldReplace(who, method, args);
        }
    }
}
