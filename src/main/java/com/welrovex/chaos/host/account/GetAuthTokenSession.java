/*
 * Carries out getAuthToken against a bound authenticator and records what it returns before the
 * base session delivers the result. Tokens from authenticators without customTokens are stored in
 * the matching container account entry and saved, and that entry is created if needed. Tokens from
 * customTokens authenticators are cached per requesting package until their expiry. When the
 * result carries an intent and the caller asked for failure notification, a sign-in error
 * notification is posted.
 */
package com.welrovex.chaos.host.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountManagerResponse;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

/**
 * Created by AccountManagerService.getAuthToken only after both token shortcuts have missed.
 */
class GetAuthTokenSession extends AccountManagerService.AuthenticatorSession {
    final AccountManagerService accountManagerService;
    final String authTokenType;
    final Account account;
    final Bundle options;
    /**
     * The same registration as the session descriptor; its customTokens flag decides where a
     * returned token is kept.
     */
    final RegisteredAuthenticator registered;
    /**
     * The requesting package, which is part of the key for cached custom tokens.
     */
    final String packageName;
    final boolean notifyOnAuthFailure;

    GetAuthTokenSession(AccountManagerService accountManagerService, String tag,
                        IAccountManagerResponse response, RegisteredAuthenticator authenticator,
                        boolean keepResponseOnIntent, boolean stripAuthToken, String accountName,
                        boolean includeLastAuthTime, Account account, String authTokenType,
                        Bundle options, RegisteredAuthenticator registered, String packageName,
                        boolean notifyOnAuthFailure){
        // AuthenticatorSession is an inner class, so its constructor needs an enclosing
        // AccountManagerService, supplied by this qualified super call. This shorter form leaves
        // updateLastAuthTime false.
        accountManagerService.super(tag, response, authenticator, keepResponseOnIntent,
                stripAuthToken, accountName, includeLastAuthTime);
        this.accountManagerService = accountManagerService;
        this.account = account;
        this.authTokenType = authTokenType;
        this.options = options;
        this.registered = registered;
        this.packageName = packageName;
        this.notifyOnAuthFailure = notifyOnAuthFailure;
    }

    @Override
    public void performRequest() throws RemoteException {
        if (authenticator != null){
            authenticator.getAuthToken(this, account, authTokenType, options);
        }
    }

    /**
     * getAuthToken result 返回
     * 1. 缓存返回的 authtoken
     */
    @Override
    public void onResult(Bundle result) {
        if (result != null){
            String authToken = result.getString("authtoken");
            if (authToken != null){
                String name = result.getString("authAccount");
                String type = result.getString("accountType");
                // A token without both account keys is rejected with an error and not stored.
                if (TextUtils.isEmpty(type) || TextUtils.isEmpty(name)){
                    onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "the type and name should not be empty");
                    return;
                }
                // The entry is found by the name and type the authenticator returned, which may
                // differ from the requested account. A missing entry is created and added without
                // the broadcast that addAccountInternal sends.
                if (!registered.description.customTokens){
                    synchronized (accountManagerService.accounts) {
                        AccountEntry accountEntry = accountManagerService.findAccountRecordByName(name, type);
                        if (accountEntry == null){
                            accountEntry = new AccountEntry(new Account(name, type));
                            accountManagerService.accounts.add(accountEntry);
                        }

                        accountEntry.authTokens.put(authTokenType, authToken);
                        accountManagerService.saveAccounts();
                    }
                }

                // Custom tokens are cached only with an expiry later than now; a missing expiry
                // reads as 0 and is not cached. For example, an expiry one hour ahead is cached,
                // and findCachedAuthToken drops it once that time has passed.
                long expiry = result.getLong("android.accounts.expiry", 0L);
                if (registered.description.customTokens && expiry > System.currentTimeMillis()) {
                    accountManagerService.cancelSigninNotification(account);
                    accountManagerService.cacheAuthToken(account, authTokenType, packageName, authToken, expiry);
                }
            }
            Intent intent = (Intent) result.getParcelable("intent");
            // A notification needs an intent in the result, notifyOnAuthFailure, and an
            // authenticator without customTokens.
            if (intent != null && notifyOnAuthFailure && !registered.description.customTokens) {
                String str = result.getString("authFailedMessage");
                accountManagerService.postSigninErrorNotification(account, str, intent, descriptor.serviceInfo.packageName);
            }
        }
        // The base class delivers the result. stripAuthToken is false for this session, so the
        // token stays in what the caller receives.
        super.onResult(result);
    }
}
