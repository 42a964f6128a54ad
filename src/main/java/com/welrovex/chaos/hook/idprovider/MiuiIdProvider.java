package com.welrovex.chaos.hook.idprovider;

import android.os.IInterface;

/** The MIUI device-identifier provider. */
public class MiuiIdProvider extends NamedProviderHook {
    public static final String authority = "com.miui.idprovider";

    public MiuiIdProvider(IInterface base, String name) {
        super(base, name);
    }
}
