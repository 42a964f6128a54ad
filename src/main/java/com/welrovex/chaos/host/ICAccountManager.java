package com.welrovex.chaos.host;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welrovex.chaos.parcel.AccountParcel;

import java.util.Map;

/**
 * Binder contract of the host's account service (AccountManagerService), the accounts kept inside
 * the virtual space. Calls are marshalled by BinderCalls.
 */
public interface ICAccountManager extends IInterface {
    String DESCRIPTOR = "com.welrovex.chaos.host.AccountRecord";

    AuthenticatorDescription[] getAuthenticatorTypes() throws RemoteException;

    boolean isManagedAccount(String accountType) throws RemoteException;

    Account[] getAccountsByType(String accountType) throws RemoteException;

    AccountParcel[] getAccountsByTypeParcel(String accountType) throws RemoteException;

    void addAccount(IAccountManagerResponse response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle optionsIn) throws RemoteException;

    boolean removeAccountExplicitly(Account account) throws RemoteException;

    boolean addAccountWithVisibility(Account account, String password, Bundle extras, Map visibility) throws RemoteException;

    boolean addAccountExplicitly(Account account, String password, Bundle extras) throws RemoteException;

    void removeAccount(IAccountManagerResponse response, Account account, boolean expectingActivityLaunch) throws RemoteException;

    void invalidateAuthToken(String accountType, String authToken) throws RemoteException;

    void confirmCredentials(IAccountManagerResponse response, Account account, Bundle options, boolean expectingActivityLaunch) throws RemoteException;

    void getAuthToken(int userId, IAccountManagerResponse response, Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectingActivityLaunch, Bundle options) throws RemoteException;

    String getPassword(Account account) throws RemoteException;

    String getUserData(Account account, String key) throws RemoteException;

    void getAuthTokenLabel(IAccountManagerResponse response, String accountType, String authTokenType) throws RemoteException;

    void setAuthToken(Account account, String authTokenType, String authToken) throws RemoteException;

    String peekAuthToken(Account account, String authTokenType) throws RemoteException;

    void setPassword(Account account, String password) throws RemoteException;

    void clearPassword(Account account) throws RemoteException;

    void setUserData(Account account, String key, String value) throws RemoteException;

    void hasFeatures(IAccountManagerResponse response, Account account, String[] features) throws RemoteException;

    void getAccountsByFeatures(IAccountManagerResponse response, String accountType, String[] features) throws RemoteException;

    void updateCredentials(IAccountManagerResponse response, Account account, String authTokenType, boolean expectingActivityLaunch, Bundle options) throws RemoteException;

    boolean setAccountVisibility(Account account, String packageName, int visibility) throws RemoteException;

    int getAccountVisibility(Account account, String packageName) throws RemoteException;

    Map getPackageVisibility(Account account) throws RemoteException;

    Map getPackagesVisibility(String packageName, String accountType) throws RemoteException;

    void editProperties(IAccountManagerResponse response, String accountType, boolean expectingActivityLaunch) throws RemoteException;

    boolean setAccountLastAuthenticated(Account account) throws RemoteException;

    void renameAccount(IAccountManagerResponse response, Account account, String newName) throws RemoteException;

    String getPreviousName(Account account) throws RemoteException;

    abstract class Stub extends Binder implements ICAccountManager {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICAccountManager asInterface(IBinder binder) {
            return BinderCalls.asInterface(binder, DESCRIPTOR, ICAccountManager.class);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return BinderCalls.onTransact(this, ICAccountManager.class, DESCRIPTOR, code, data, reply) || super.onTransact(code, data, reply, flags);
        }
    }
}
