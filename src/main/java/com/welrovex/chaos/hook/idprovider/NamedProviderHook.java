package com.welrovex.chaos.hook.idprovider;

import android.os.IInterface;

/**
 * A provider hook that keeps the name it was created with as its service name; the cloned app's
 * calls go out under the host's package and attribution (ExternalProviderHook).
 */
public class NamedProviderHook extends ExternalProviderHook {

    private final String name;

    public NamedProviderHook(IInterface base, String name) {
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
