package com.welrovex.chaos.app.proxy;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;
import android.os.RemoteException;

import com.welrovex.chaos.host.ICAccountManager;
import com.welrovex.chaos.parcel.AccountParcel;

import java.util.Collections;
import java.util.Map;

/**
 * The cloned app's side of the host's account service: AccountManagerHook hands it the calls for
 * account types an authenticator inside the virtual space serves. A failed call answers like an
 * empty account store.
 */
public class AccountManagerCore extends ServiceProxy<ICAccountManager> {
    public static final String SERVICE = "account";
    private static AccountManagerCore instance;

    private AccountManagerCore() {
        super(SERVICE);
    }

    public static synchronized AccountManagerCore get() {
        if (instance == null) {
            instance = new AccountManagerCore();
        }
        return instance;
    }

    public boolean isManagedType(String accountType) {
        try {
            return accountType != null && getBase().isManagedAccount(accountType);
        } catch (RemoteException e) {
            return false;
        }
    }

    public boolean isManagedAccount(Account account) {
        return account != null && isManagedType(account.type);
    }

    public Account[] getAccountsByType(String accountType) {
        try {
            return getBase().getAccountsByType(accountType);
        } catch (RemoteException e) {
            return new Account[0];
        }
    }

    public AccountParcel[] getAccountRecords(String accountType) {
        try {
            return getBase().getAccountsByTypeParcel(accountType);
        } catch (RemoteException e) {
            return new AccountParcel[0];
        }
    }

    public AuthenticatorDescription[] getAuthenticatorTypes() {
        try {
            return getBase().getAuthenticatorTypes();
        } catch (RemoteException e) {
            return new AuthenticatorDescription[0];
        }
    }

    public void getAccountsByFeatures(IAccountManagerResponse response, String accountType, String[] features) {
        try {
            getBase().getAccountsByFeatures(response, accountType, features);
        } catch (RemoteException ignored) {
        }
    }

    public void addAccount(IAccountManagerResponse response, String accountType, String authTokenType, String[] features, boolean expectActivityResult, Bundle options) {
        try {
            getBase().addAccount(response, accountType, authTokenType, features, expectActivityResult, options);
        } catch (RemoteException ignored) {
        }
    }

    public void hasFeatures(IAccountManagerResponse response, Account account, String[] features) {
        try {
            getBase().hasFeatures(response, account, features);
        } catch (RemoteException ignored) {
        }
    }

    public void editProperties(IAccountManagerResponse response, String accountType, boolean expectActivityResult) {
        try {
            getBase().editProperties(response, accountType, expectActivityResult);
        } catch (RemoteException ignored) {
        }
    }

    public void updateCredentials(IAccountManagerResponse response, Account account, String authTokenType, boolean expectActivityResult, Bundle options) {
        try {
            getBase().updateCredentials(response, account, authTokenType, expectActivityResult, options);
        } catch (RemoteException ignored) {
        }
    }

    public void confirmCredentials(IAccountManagerResponse response, Account account, Bundle options, boolean expectActivityResult) {
        try {
            getBase().confirmCredentials(response, account, options, expectActivityResult);
        } catch (RemoteException ignored) {
        }
    }

    public void getAuthTokenLabel(IAccountManagerResponse response, String accountType, String authTokenType) {
        try {
            getBase().getAuthTokenLabel(response, accountType, authTokenType);
        } catch (RemoteException ignored) {
        }
    }

    public void getAuthToken(IAccountManagerResponse response, Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityResult, Bundle options) {
        try {
            getBase().getAuthToken(0, response, account, authTokenType, notifyOnAuthFailure, expectActivityResult, options != null ? options : new Bundle());
        } catch (RemoteException ignored) {
        }
    }

    public void setAuthToken(Account account, String authTokenType, String authToken) {
        try {
            getBase().setAuthToken(account, authTokenType, authToken);
        } catch (RemoteException ignored) {
        }
    }

    public String peekAuthToken(Account account, String authTokenType) {
        try {
            return getBase().peekAuthToken(account, authTokenType);
        } catch (RemoteException e) {
            return null;
        }
    }

    public void invalidateAuthToken(String accountType, String authToken) {
        try {
            getBase().invalidateAuthToken(accountType, authToken);
        } catch (RemoteException ignored) {
        }
    }

    public void setUserData(Account account, String key, String value) {
        try {
            getBase().setUserData(account, key, value);
        } catch (RemoteException ignored) {
        }
    }

    public String getUserData(Account account, String key) {
        try {
            return getBase().getUserData(account, key);
        } catch (RemoteException e) {
            return null;
        }
    }

    public void clearPassword(Account account) {
        try {
            getBase().clearPassword(account);
        } catch (RemoteException ignored) {
        }
    }

    public void setPassword(Account account, String password) {
        try {
            getBase().setPassword(account, password);
        } catch (RemoteException ignored) {
        }
    }

    public String getPassword(Account account) {
        try {
            return getBase().getPassword(account);
        } catch (RemoteException e) {
            return null;
        }
    }

    public String getPreviousName(Account account) {
        try {
            return getBase().getPreviousName(account);
        } catch (RemoteException e) {
            return null;
        }
    }

    public void renameAccount(IAccountManagerResponse response, Account account, String newName) {
        try {
            getBase().renameAccount(response, account, newName);
        } catch (RemoteException ignored) {
        }
    }

    public boolean removeAccountExplicitly(Account account) {
        try {
            return getBase().removeAccountExplicitly(account);
        } catch (RemoteException e) {
            return false;
        }
    }

    public void removeAccount(IAccountManagerResponse response, Account account, boolean expectActivityResult) {
        try {
            getBase().removeAccount(response, account, expectActivityResult);
        } catch (RemoteException ignored) {
        }
    }

    public boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        try {
            return getBase().addAccountExplicitly(account, password, userdata);
        } catch (RemoteException e) {
            return false;
        }
    }

    public boolean addAccountExplicitlyWithVisibility(Account account, String password, Bundle userdata, Map visibility) {
        try {
            return getBase().addAccountWithVisibility(account, password, userdata, visibility);
        } catch (RemoteException e) {
            return false;
        }
    }

    public boolean accountAuthenticated(Account account) {
        try {
            return getBase().setAccountLastAuthenticated(account);
        } catch (RemoteException e) {
            return false;
        }
    }

    public int getAccountVisibility(Account account, String packageName) {
        try {
            return getBase().getAccountVisibility(account, packageName);
        } catch (RemoteException e) {
            return 0;
        }
    }

    public boolean setAccountVisibility(Account account, String packageName, int visibility) {
        try {
            return getBase().setAccountVisibility(account, packageName, visibility);
        } catch (RemoteException e) {
            return false;
        }
    }

    public Map getAccountsAndVisibilityForPackage(String packageName, String accountType) {
        try {
            return getBase().getPackagesVisibility(packageName, accountType);
        } catch (RemoteException e) {
            return Collections.emptyMap();
        }
    }

    public Map getPackagesAndVisibilityForAccount(Account account) {
        try {
            return getBase().getPackageVisibility(account);
        } catch (RemoteException e) {
            return Collections.emptyMap();
        }
    }
}
