/*
 * Proxies the URI-grants service: install wraps the live service, stores the proxy in the
 * IUriGrantsManager singleton and caches its binder under "uri_grants", so both lookup paths reach
 * the handlers registered below.
 */
package com.welrovex.chaos.plugin.hook.android.app;

import android.os.Build;
import android.os.IInterface;
import android.support.annotation.RequiresApi;

import com.welrovex.chaos.plugin.hook.base.ArgIndexHook;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.ConstantHook;

import ref.android.app.UriGrantsManagerRef;
import ref.android.util.SingletonRef;

@RequiresApi(api = Build.VERSION_CODES.Q)
public class UriGrantsHook extends BinderHook {

    static UriGrantsHook instance;

    public UriGrantsHook(IInterface iInterface) {
        super(iInterface, "uri_grants");
    }

    public static void install() {
        if (UriGrantsManagerRef.getService == null) {
            return;
        }
        IInterface origInterface = UriGrantsManagerRef.getService.invoke();
        if (origInterface == null) {
            return;
        }
        // There is no check against an existing instance; each call wraps the current service anew
        // and replaces instance.
        instance = new UriGrantsHook(origInterface);
        if (UriGrantsManagerRef.IUriGrantsManagerSingleton != null) {
            SingletonRef.mInstance.set(UriGrantsManagerRef.IUriGrantsManagerSingleton.get(), instance.getProxy());
        }
        cacheBinder("uri_grants", instance.getProxyBinder());
    }

    @Override
    public void registerHooks() {
        putHook("getUriPermissions", new ArgIndexHook(0));
        putHook("clearGrantedUriPermissions", new ArgIndexHook(0));
        // grantUriPermissionFromOwner uses index 2, while the other indexed handlers use 0.
        putHook("grantUriPermissionFromOwner", new ArgIndexHook(2));
        // Taking and releasing persistable permissions both answer null without reaching the
        // service.
        putHook("takePersistableUriPermission", new ConstantHook(null));
        putHook("releasePersistableUriPermission", new ConstantHook(null));
    }

    @Override
    public String getServiceName() {
        return "uri_grants";
    }
}
