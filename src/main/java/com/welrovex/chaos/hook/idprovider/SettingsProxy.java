package com.welrovex.chaos.hook.idprovider;

import android.os.IInterface;

/**
 * The settings provider as the cloned app reaches it: calls carry the host's package and attribution (ExternalProviderHook).
 */
public class SettingsProxy extends ExternalProviderHook {

    private final String name;

    public SettingsProxy(IInterface base, String name) {
        super(base, name);
        this.name = name;
    }

    @Override
    public String getServiceName() {
        return name;
    }

    /** A provider's binder is not a system service, so it is never cached by name. */
    @Override
    public boolean shouldCacheService() {
        return false;
    }
}
