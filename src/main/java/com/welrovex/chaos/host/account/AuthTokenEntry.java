package com.welrovex.chaos.host.account;

import android.accounts.Account;
import android.text.TextUtils;

/**
 * A cached token of an authenticator with custom tokens, kept per account, token type and
 * caller package until expiryTime. Two entries are equal when those three keys are.
 */
class AuthTokenEntry {
    Account account;
    final String authTokenType;
    final String packageName;
    String authToken;
    long expiryTime;

    AuthTokenEntry(Account account, String authTokenType, String packageName) {
        this.account = account;
        this.authTokenType = authTokenType;
        this.packageName = packageName;
    }

    AuthTokenEntry(Account account, String authTokenType, String packageName, String authToken, long expiryTime) {
        this(account, authTokenType, packageName);
        this.authToken = authToken;
        this.expiryTime = expiryTime;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AuthTokenEntry)) {
            return false;
        }
        AuthTokenEntry other = (AuthTokenEntry) o;
        return account.equals(other.account) && TextUtils.equals(authTokenType, other.authTokenType)
                && TextUtils.equals(packageName, other.packageName);
    }

    @Override
    public int hashCode() {
        return account.hashCode() * 31 + (authTokenType == null ? 0 : authTokenType.hashCode());
    }
}
