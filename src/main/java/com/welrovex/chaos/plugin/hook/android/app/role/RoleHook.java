package com.welrovex.chaos.plugin.hook.android.app.role;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.welrovex.chaos.plugin.hook.base.ArgIndexHook;
import com.welrovex.chaos.plugin.hook.base.BinderHook;

import ref.android.app.role.RoleManagerStub;

@RequiresApi(Build.VERSION_CODES.Q)
public class RoleHook extends BinderHook {
    public RoleHook() {
        super(RoleManagerStub.asInterface, "role");
    }

    /**
     * Constructing the hook is enough: the BinderHook constructor builds the proxy and caches it
     * under the service name.
     */
    public static void install() {
        new RoleHook();
    }

    @Override
    public String getServiceName() {
        return "role";
    }

    @Override
    public void registerHooks() {
        // The String at index 1 is rewritten to the process package name, and so is a null there.
        putHook("isRoleHeld", new ArgIndexHook(1));
        putHook("getSmsMessagesForFinancialApp", new ArgIndexHook(0));
    }
}
