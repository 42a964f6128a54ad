package com.welrovex.chaos.hook.idprovider;

import android.os.IInterface;

/** The settings provider as the cloned app reaches it. */
public class SettingsProxy extends NamedProviderHook {
    public SettingsProxy(IInterface base, String name) {
        super(base, name);
    }
}
