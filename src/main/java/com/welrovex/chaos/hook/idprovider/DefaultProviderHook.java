/*
 * Hooks an external provider with the inherited ExternalProviderHook method set, reports
 * providerName as the service name for every instance, and asks not to have the service cached.
 */
package com.welrovex.chaos.hook.idprovider;

import android.os.IInterface;

public class DefaultProviderHook extends ExternalProviderHook {
    public static String providerName = "IExternalProvider";

    public DefaultProviderHook(IInterface mBase, String name) {
        super(mBase, providerName);
    }

    @Override
    public String getServiceName() {
        return providerName;
    }

    @Override
    public void registerHooks() {
        super.registerHooks();
    }

    @Override
    public boolean shouldCacheService() {
        return false;
    }
}
