package com.welrovex.chaos.hook.idprovider;

import android.os.IInterface;

/**
 * A provider of the user's own data (call log, messages, calendar): the cloned app reaches it under the host's package and attribution.
 */
public class UserDataProviderHook extends ExternalProviderHook {

    private final String name;

    public UserDataProviderHook(IInterface base, String name) {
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
