package com.welrovex.chaos.hook.idprovider;

import android.os.IInterface;

/**
 * The vivo device-identifier provider: the cloned app's queries go out under the host's package and attribution.
 */
public class VivoIdProxy extends ExternalProviderHook {
    public static final String providerAuthority = "com.vivo.vms.IdProvider";

    private final String name;

    public VivoIdProxy(IInterface base, String name) {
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
