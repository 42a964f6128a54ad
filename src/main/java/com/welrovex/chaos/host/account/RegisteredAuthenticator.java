package com.welrovex.chaos.host.account;

import android.accounts.AuthenticatorDescription;
import android.content.pm.ServiceInfo;

/** An authenticator service found in an app's manifest, with what its meta-data describes. */
class RegisteredAuthenticator {
    final AuthenticatorDescription description;
    final ServiceInfo serviceInfo;

    RegisteredAuthenticator(AuthenticatorDescription description, ServiceInfo serviceInfo) {
        this.description = description;
        this.serviceInfo = serviceInfo;
    }
}
