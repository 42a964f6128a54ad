package com.welrovex.chaos.hook.idprovider;

import android.os.IInterface;

/** The vivo device-identifier provider. */
public class VivoIdProxy extends NamedProviderHook {
    public static final String providerAuthority = "com.vivo.vms.IdProvider";

    public VivoIdProxy(IInterface base, String name) {
        super(base, name);
    }
}
