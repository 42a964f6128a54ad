package com.welrovex.chaos.hook.idprovider;

import android.os.IInterface;

/** A provider of the user's own data (call log, messages, calendar). */
public class UserDataProviderHook extends NamedProviderHook {
    public UserDataProviderHook(IInterface base, String name) {
        super(base, name);
    }
}
