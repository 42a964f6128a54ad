/*
 * Runs an account manager inside the container. Account records for authenticator types the
 * container can serve are kept in memory, written to a parcel file and merged with the host's
 * accounts when queried. Authenticator services are found by querying the host package manager for
 * the authenticator intent and parsing their meta-data XML into a per-type registry; a type counts
 * as managed only while one of its authenticator packages is available in the container. Requests
 * that need the authenticator create an AuthenticatorSession, which registers itself in
 * pendingSessions, binds the service through ActivityManagerService, runs performRequest on
 * connect and hands the caller's response back at most once. Adding, removing and renaming
 * accounts here save the list to disk and broadcast the accounts-changed action.
 */
package com.welrovex.chaos.host.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.IAccountManagerResponse;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.welrovex.chaos.cache.compat.ApplicationInfoCompat;
import com.welrovex.chaos.cache.util.IoUtils;
import com.welrovex.chaos.host.ICAccountManager;
import com.welrovex.chaos.host.IServiceProxy;
import com.welrovex.chaos.host.ams.ActivityManagerService;
import com.welrovex.chaos.host.packages.HostCallback;
import com.welrovex.chaos.host.packages.PackageManagerService;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.StubIntents;
import com.welrovex.chaos.os.VirtualDirs;
import com.welrovex.chaos.parcel.AccountParcel;
import com.welrovex.chaosapp.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ref.RefMethod;
import ref.android.app.NotificationRef;
import ref.android.os.BundleRef;
import ref.com.android.internal.StyleableRef;

/**
 * There is a single instance, obtained through getInstance; its constructor also registers it as a
 * listener with PackageManagerService.
 */
public class AccountManagerService  extends ICAccountManager.Stub implements HostCallback {
    private static final String TAG = "AccountMS";
    /**
     * Set once by getInstance while the class lock is held.
     */
    static AccountManagerService instance;
    /**
     * Accounts held by the container itself. Code that reads or changes the list synchronizes on
     * it, including GetAuthTokenSession. saveAccounts writes its contents to disk.
     */
    public List<AccountEntry> accounts = new ArrayList<AccountEntry>();
    /**
     * Per-package token cache, used only for authenticators with customTokens. It is guarded by
     * its own monitor and is not written by saveAccounts, so it lives only in memory.
     */
    private LinkedList<AuthTokenEntry> authTokens = new LinkedList<AuthTokenEntry>();
    /**
     * Maps each account type to its registered authenticators and is filled by loadAuthenticators.
     * Lookups and the constructor's reload lock on this object.
     */
    private ServiceRegistry registry = new ServiceRegistry();
    /**
     * Live sessions, keyed by their toString() value. A session adds itself on construction and
     * close removes it, which is how close detects a second call.
     */
    public  LinkedHashMap<String, AuthenticatorSession> pendingSessions = new LinkedHashMap<String, AuthenticatorSession>();
    /**
     * Runs on the AccountThread looper created by startAccountThread; sessions use it to drop
     * their timeout messages.
     */
    TimeoutHandler handler;
    private AccountManager accountManager;
    /**
     * Time of the last checkin broadcast. It is stored at the end of the accounts file and
     * restored on load.
     */
    long lastCheckinTime;
    private NotificationManager notificationManager;

    /**
     * Order matters here. The authenticator registry is rebuilt before loadAccountsFromFile,
     * because loading drops stored accounts whose type has no available authenticator. The handler
     * thread exists before any session can call removeTimeout.
     */
    public AccountManagerService() {
        accountManager = (AccountManager) CRuntime.hostContext.getSystemService(Context.ACCOUNT_SERVICE);
        notificationManager = (NotificationManager) CRuntime.hostContext.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityManagerService.getInstance().addBypassPackage(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
        synchronized (registry) {
            registry.serviceMap.clear();
            loadAuthenticators(null);
        }
        startAccountThread();
        loadAccountsFromFile();
        PackageManagerService.getInstance().registerListener(this);
    }

    /**
     * Lazily creates the single service under the class lock, so concurrent first callers share
     * one instance and the constructor runs once.
     */
    public static AccountManagerService getInstance() {
        synchronized (AccountManagerService.class){
            if (instance == null){
                instance = new AccountManagerService();
            }
            return instance;
        }
    }

    /**
     * Delegates to findAccountRecordByName, which locks the account list itself; the returned
     * entry is the live record, not a copy.
     */
    private AccountEntry findAccountRecord(Account account){
        return findAccountRecordByName(account.name, account.type);
    }

    /**
     * Returns the first registered authenticator for the type whose package is currently available
     * in the container, or null when there is none. The list is fetched under the registry lock
     * but walked outside it. Every session-starting method treats null here as an unknown account
     * type.
     */
    private RegisteredAuthenticator findAuthenticatorDescription(String accountType) {
        List<RegisteredAuthenticator> serviceList;
        synchronized (registry) {
            serviceList = registry.serviceMap.get(accountType);
        }
        if (serviceList != null) {
            for (RegisteredAuthenticator service : serviceList) {
                if (PackageManagerService.getInstance().isPackageAvailable(service.description.packageName)) {
                    return service;
                }
            }
        }
        return null;
    }

    /**
     * Scans the cache in insertion order, deleting entries whose expiryTime is positive and
     * already past; an expiryTime of zero or less never expires here. Matching uses
     * AuthTokenEntry.equals against a key built from account, authType and packageName. The scan
     * stops at the first match, so expired entries after it are left for a later call.
     */
    private String findCachedAuthToken(Account account, String authType, String packageName) {
        long now = System.currentTimeMillis();
        AuthTokenEntry entry = new AuthTokenEntry(account, authType, packageName);
        synchronized (authTokens) {
            Iterator<AuthTokenEntry> iterator = authTokens.iterator();
            while(iterator.hasNext()) {
                AuthTokenEntry entry1 = iterator.next();
                if (entry1.expiryTime > 0 && entry1.expiryTime < now) {
                    iterator.remove();
                    continue;
                }
                if (entry1.equals(entry))
                    return entry1.authToken;

            }
            return null;
        }
    }

    /**
     * Used both as the notification tag and as the login intent category, with a fixed leading 0;
     * for example Account("user1", "com.ex") gives "0_user1_com.ex".
     */
    private static final String buildAccountKey(Account account) {
        return String.format("%1$d_%2$s_%3$s", 0, account.name, account.type);
    }

    /**
     * Timeout messages are handled on this dedicated thread. The thread is started before its
     * looper is taken, because getLooper waits for a running thread.
     */
    private void startAccountThread() {
        HandlerThread t = new HandlerThread("AccountThread");
        t.start();
        handler = new TimeoutHandler(t.getLooper());
    }

    /**
     * With a package name, only that package's authenticator services are queried; otherwise all
     * of them are. Disabled components are included and meta-data is requested so their XML can be
     * read. Results are appended to the existing registry lists, and a failure in the query is
     * swallowed.
     */
    private void loadAuthenticators(String packageName) {
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        try {
            List<ResolveInfo> results = CRuntime.hostContext.getPackageManager().queryIntentServices(intent,
                    PackageManager.GET_META_DATA | PackageManager.GET_DISABLED_COMPONENTS);
            parseAuthenticatorServices(results, registry.serviceMap, new DefaultServiceResourceLoader());
        } catch (Exception ex){
        }
    }

    /**
     * These two keys are not package names, so updateVisibilityMap accepts them without a package
     * check.
     */
    private boolean isLegacyVisibilityKey(String key){
        return AccountManager.PACKAGE_NAME_KEY_LEGACY_VISIBLE.equals(key)
                || AccountManager.PACKAGE_NAME_KEY_LEGACY_NOT_VISIBLE.equals(key);
    }

    /**
     * True when at least one authenticator in the list comes from a package available in the
     * container; a null or empty list gives false. loadAccountsFromFile uses it to decide which
     * stored accounts survive.
     */
    private boolean hasVisibleAuthenticator(List<RegisteredAuthenticator> serviceList) {
        if (serviceList != null && serviceList.size() > 0) {
            for (RegisteredAuthenticator service : serviceList) {
                if (PackageManagerService.getInstance().isPackageAvailable(service.description.packageName)) {
                    return true;
                }
            }
        }
        return  false;
    }

    /**
     * For each resolved service, reads the authenticator meta-data XML. Only when its root tag is
     * the account-authenticator element does it build a description and append a
     * RegisteredAuthenticator under that type. Several services may register the same type; they
     * are kept in resolve order, which is the order findAuthenticatorDescription tries them in. A
     * service with no XML is skipped, and one whose parsing throws is logged and skipped without
     * stopping the others.
     */
    private void parseAuthenticatorServices(List<ResolveInfo> services, Map<String, List<RegisteredAuthenticator>> serviceMap, ServiceResourceLoader serviceResourceLoader) {
       if (services != null) {
           for (ResolveInfo resolveInfo : services) {
               try {
                   AuthenticatorDescription description;
                   XmlResourceParser parser = serviceResourceLoader.getXmlMetaData(CRuntime.hostContext, resolveInfo.serviceInfo,
                           AccountManager.AUTHENTICATOR_META_DATA_NAME);
                   if (parser != null) {
                       AttributeSet attrs = Xml.asAttributeSet(parser);
                       int type;
                       // Skip to the first start tag
                       while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                               && type != XmlPullParser.START_TAG) {
                       }
                       // Any other root element means the meta-data is not an authenticator
                       // declaration, so the service is ignored.
                       if (AccountManager.AUTHENTICATOR_ATTRIBUTES_NAME.equals(parser.getName())) {
                           description = parseAuthenticatorDescription(serviceResourceLoader.getResources(CRuntime.hostContext, resolveInfo.serviceInfo.applicationInfo),
                                   resolveInfo.serviceInfo.packageName, attrs);
                           if (description != null) {
                               List<RegisteredAuthenticator> serviceList = serviceMap.get(description.type);
                               if (serviceList == null) {
                                   serviceList = new ArrayList<RegisteredAuthenticator>();
                                   serviceMap.put(description.type, serviceList);
                               }
                               RegisteredAuthenticator authenticator = new RegisteredAuthenticator(description,
                                       resolveInfo.serviceInfo);
                               serviceList.add(authenticator);
                           }
                       }
                   }
               } catch (Exception ex){
                   ex.printStackTrace();
               }
           }
       }
    }

    /**
     * Attributes are read through the reflected internal styleable ids. Absent resource ids
     * default to 0 and customTokens defaults to false. A missing or empty accountType yields null
     * so the caller registers nothing, and the finally block recycles the TypedArray on both
     * return paths.
     */
    private AuthenticatorDescription parseAuthenticatorDescription(Resources res, String packageName, AttributeSet attrs){
        TypedArray array = res.obtainAttributes(attrs, StyleableRef.AccountAuthenticator.get());
        try {
            String accountType = array.getString(StyleableRef.AccountAuthenticator_accountType.get());
            int labelId = array.getResourceId(StyleableRef.AccountAuthenticator_label.get(), 0);
            int iconId = array.getResourceId(StyleableRef.AccountAuthenticator_icon.get(), 0);
            int smallIconId = array.getResourceId(StyleableRef.AccountAuthenticator_smallIcon.get(), 0);
            int prefId = array.getResourceId(StyleableRef.AccountAuthenticator_accountPreferences.get(), 0);
            boolean customTokens = array.getBoolean(StyleableRef.AccountAuthenticator_customTokens.get(), false);
            if (TextUtils.isEmpty(accountType)){
                return null;
            }
            return new AuthenticatorDescription(accountType, packageName, labelId, iconId,
                    smallIconId, prefId, customTokens);
        } finally {
            array.recycle();
        }
    }

    @Override
    public AuthenticatorDescription[] getAuthenticatorTypes() {
        // Starts from the host's authenticator types and keeps only those the container manages,
        // so a host type with no available package in the container is hidden.
        AuthenticatorDescription[] res = accountManager.getAuthenticatorTypes();
        List<AuthenticatorDescription> list = new ArrayList<android.accounts.AuthenticatorDescription>();
        for (AuthenticatorDescription description : res) {
            boolean isManagedType = isManagedAccount(description.type);
            if (isManagedType) {
                list.add(description);
            }
        }
        return list.toArray(new AuthenticatorDescription[0]);
    }

    /**
     * Linear search over the container's entries comparing name and type with TextUtils.equals, so
     * null matches null. Returns the live entry or null.
     */
    public AccountEntry findAccountRecordByName(String accountName, String accountType) {
        synchronized (accounts) {
            for (AccountEntry entry : accounts) {
                if (TextUtils.equals(entry.name, accountName)
                        && TextUtils.equals(entry.type, accountType)) {
                    return entry;
                }
            }
            return null;
        }
    }

    /**
     * Builds one list from two sources: host accounts from the system AccountManager first, then
     * the container's own entries. For a non-empty type, host accounts of another type and host
     * accounts of a managed type are dropped, so a managed type is served only from container
     * records; with an empty type, every host account is kept. With asParcel the items are
     * AccountParcel objects and the host ones are flagged fromHost; otherwise they are plain
     * Account objects.
     */
    public List<Object> getAccountsInternal(String accountType, boolean asParcel) {
        List<Object> accounts = new ArrayList<Object>();
        Account[] availables;
        if (TextUtils.isEmpty(accountType)) {
            availables = accountManager.getAccounts();
        } else {
            availables = accountManager.getAccountsByType(accountType);
        }

        if (availables != null){
            int accountCount = availables.length;
            for (int kk = 0; kk < accountCount; kk++) {
                Account account = availables[kk];
                // Host accounts of a type managed inside the container are skipped
                if (!TextUtils.isEmpty(accountType) && (!TextUtils.equals(accountType, account.type)
                        || isManagedAccount(account.type))){
                    continue;
                }
                if (asParcel) {
                    AccountParcel accountParcel = new AccountParcel(account.name, account.type);
                    accountParcel.fromHost = true;
                    accounts.add(accountParcel);
                    continue;
                }
                accounts.add(account);
            }
        }
        synchronized (this.accounts) {
            for (AccountEntry entry : this.accounts) {
                // An empty type matches every container entry.
                if (TextUtils.isEmpty(accountType) || TextUtils.equals(accountType, entry.type)) {
                    if (asParcel){
                        accounts.add(new AccountParcel(entry.name, entry.type));
                        continue;
                    }
                    accounts.add(new Account(entry.name, entry.type));
                }
            }
        }
        return accounts;
    }

    @Override
    public boolean isManagedAccount(String accountType) {
        // A type is managed only while findAuthenticatorDescription finds an available
        // authenticator, so once the last providing package becomes unavailable the type is no
        // longer managed.
        boolean ret = false;
        if (findAuthenticatorDescription(accountType) != null) {
            ret  = true;
        }
        return ret;
    }

    @Override
    public Account[] getAccountsByType(String accountType) {
        List<Object> accounts = getAccountsInternal(accountType, false);
        // With asParcel false the list holds only Account objects, so toArray into Account[]
        // cannot fail with ArrayStoreException.
        return accounts.toArray(new Account[accounts.size()]);
    }

    @Override
    public AccountParcel[] getAccountsByTypeParcel(String accountType) {
        List<Object> accounts = getAccountsInternal(accountType, true);
        // With asParcel true every element is an AccountParcel, which this typed toArray relies
        // on.
        return accounts.toArray(new AccountParcel[accounts.size()]);
    }

    @Override
    public void addAccount(IAccountManagerResponse response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle optionsIn) {
        if (response == null){
            throw new IllegalArgumentException("response is null");
        }
        if (accountType == null){
            throw new IllegalArgumentException("accountType is null");
        }
        // The caller's uid and pid are recorded while Binder still reports the caller. optionsIn
        // is dereferenced here, so a null bundle throws.
        optionsIn.putInt("callerUid", Binder.getCallingUid());
        optionsIn.putInt("callerPid", Binder.getCallingPid());
        RegisteredAuthenticator authenticator = findAuthenticatorDescription(accountType);
        if (authenticator == null){
            try {
                response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account.type does not exist");
            } catch (RemoteException ex){
            }
        } else {
            // Identity is cleared only around session creation and binding, and is restored in
            // finally even if start throws.
            long identityId = Binder.clearCallingIdentity();
            try{
                // Flags: keep the response on an intent when an activity launch is expected, strip
                // authtoken, no account name, no last-auth time in the result, and update
                // last-auth time on success.
                AuthenticatorSession session = new AuthenticatorSession("addAccount", response, authenticator,
                        expectActivityLaunch, true, null, false, true){

                    @Override
                    public void performRequest() throws RemoteException {
                        if (authenticator != null) {
                            authenticator.addAccount(this, descriptor.description.type, authTokenType, requiredFeatures,
                                    optionsIn);
                        }
                    }
                };
                session.start();
            } finally {
                Binder.restoreCallingIdentity(identityId);
            }

        }
    }

    @Override
    public boolean removeAccountExplicitly(Account account) {
        if (account == null) {
            return false;
        }
        return saveAccountChange(account);
    }

    /**
     * Merges the requested visibility into the entry, first replacing a null or empty map with a
     * fresh HashMap. Keys that are null or empty, or that are neither legacy keys nor available or
     * supported packages, are skipped, as are null values. The result is true once any non-null
     * value for an accepted key is seen, even if it equals the stored value; for example
     * {"pkg.a"=1}, with pkg.a available and already 1, leaves the map unchanged but returns true.
     */
    private boolean updateVisibilityMap(AccountEntry accountEntry, Map<String, Integer> visibility){
        boolean updated = false;
        if (visibility != null){
            Map<String, Integer> existingVisibility = accountEntry.visibility;
            if (existingVisibility == null || existingVisibility.size() <= 0){
                accountEntry.visibility = new HashMap<String, Integer>();
            }
            for (Map.Entry<String, Integer> item : visibility.entrySet()) {
                String key = item.getKey();
                if (key == null || key.length() == 0) {
                    continue;
                }
                if (!isLegacyVisibilityKey(key) && !PackageManagerService.getInstance().isPackageAvailable(key)
                        && !PackageManagerService.getInstance().isPackageSupported(key)) {
                    continue;
                }
                Integer setValue = item.getValue();
                Integer existingValue = accountEntry.visibility.get(key);
                if (setValue != null) {
                    if (existingValue == null) {
                        accountEntry.visibility.put(key, setValue);
                    } else if (setValue.intValue() != existingValue.intValue()) {
                        accountEntry.visibility.put(key, setValue);
                    }
                    updated = true;
                }
            }
        }
        return updated;
    }

    @Override
    public boolean addAccountWithVisibility(Account account, String password, Bundle extras, Map visibility){
        if (account == null){
            throw new IllegalArgumentException("account is null");
        }
        checkAccount(account);
        return addAccountInternal(account, password, extras, visibility);
    }

    /**
     * Adds the account only when no entry with the same name and type exists; a duplicate returns
     * false and changes nothing. Only String extras are copied into userData, and extras of other
     * types are dropped. The save and the accounts-changed broadcast both happen while the
     * accounts lock is held.
     */
    private boolean addAccountInternal(Account account, String password, Bundle extras, Map visibility) {
        if (account == null) {
            return false;
        }
        synchronized (accounts) {
            if (findAccountRecordByName(account.name, account.type) == null) {
                AccountEntry accountEntry = new AccountEntry(account);
                accountEntry.password = password;
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Object obj = extras.get(key);
                        if (obj instanceof String) {
                            accountEntry.userData.put(key, (String)obj);
                        }
                    }
                }
                updateVisibilityMap(accountEntry, visibility);
                accounts.add(accountEntry);
                saveAccounts();
                notifyAccountsChanged();
                ActivityManagerService.getInstance().onPackageRemoved(accountEntry.type);
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean addAccountExplicitly(Account account, String password, Bundle extras) {
        if (account == null){
            throw new IllegalArgumentException("account is null");
        }
        checkAccount(account);
        return addAccountInternal(account, password, extras, null);
    }

    @Override
    public void removeAccount(IAccountManagerResponse response, Account account, boolean expectingActivityLaunch) {
        if (response == null){
            throw new IllegalArgumentException("response is null");
        }
        if (account == null){
            throw new IllegalArgumentException("account is null");
        }
        RegisteredAuthenticator authenticator = findAuthenticatorDescription(account.type);
        if (authenticator == null) {
            try {
                response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account.type does not exist");
                return;
            } catch (RemoteException ex){
                return;
            }
        }
        long identity = Binder.clearCallingIdentity();

        try {
            // Any sign-in error notification for the account is cancelled before the authenticator
            // is asked whether removal is allowed. The entry itself is removed later by
            // RemoveAccountSession, and only when the answer allows it.
            cancelSigninNotification(account);
            RemoveAccountSession session  = new RemoveAccountSession("removeAccountAsUser", response,
                    account, authenticator, expectingActivityLaunch);
            session.start();
        } finally{
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * Cancels with the same tag and id that postSigninErrorNotification uses, so only that
     * account's notification is cleared.
     */
    public void cancelSigninNotification(Account account) {
        String accountKey = buildAccountKey(account);
        notificationManager.cancel(accountKey, 256);
    }

    @Override
    public void invalidateAuthToken(String accountType, String authToken) {
        if (accountType == null) {
            throw new IllegalArgumentException("accountType is null");
        }
        if (authToken == null){
            throw new IllegalArgumentException("authToken is null");
        }
        synchronized (accounts) {
            boolean saveAccounts = false;
            for (AccountEntry entry : accounts) {
                if (entry.type.equals(accountType)){
                    // Map.values().remove deletes one mapping whose value equals the token, so
                    // each matching entry loses at most one copy of it. The file is rewritten only
                    // when something was removed.
                    saveAccounts |= entry.authTokens.values().remove(authToken);
                }
            }
            if (saveAccounts){
                saveAccounts();
            }
        }
        // Cached per-package tokens with the same account type and token value are dropped as
        // well, so getAuthToken will not serve them again.
        synchronized (authTokens) {
            Iterator<AuthTokenEntry> it = authTokens.iterator();
            while(it.hasNext()) {
                AuthTokenEntry entry = it.next();
                if (TextUtils.equals(entry.account.type, accountType)
                        && TextUtils.equals(entry.authToken, authToken)) {
                    it.remove();
                }
            }
        }
    }

    @Override
    public void confirmCredentials(IAccountManagerResponse response, final Account account, final Bundle options, boolean expectingActivityLaunch) {
        if (response == null){
            throw new IllegalArgumentException("response is null");
        }
        if (account == null){
            throw new IllegalArgumentException("account is null");
        }
        RegisteredAuthenticator authenticator = findAuthenticatorDescription(account.type);
        if(authenticator == null){
            try {
                response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account.type does not exist");
                return;
            } catch (RemoteException ex){
                return;
            }
        }
        long identityId = Binder.clearCallingIdentity();

        try {
            // includeLastAuthTime and updateLastAuthTime are both set. A successful result stamps
            // the entry found by account name, and the result gets lastAuthenticatedTime, or -1
            // when the container holds no entry.
            AuthenticatorSession confirmSession = new AuthenticatorSession("confirmCredentialsAsUser",
                    response, authenticator, expectingActivityLaunch, true, account.name, true, true){
                @Override
                public void performRequest() throws RemoteException {
                    if (authenticator != null){
                        authenticator.confirmCredentials(this, account, options);
                    }

                }
            };
            confirmSession.start();
        } finally {
            Binder.restoreCallingIdentity(identityId);
        }
    }

    @Override
    public void getAuthToken(int userId, IAccountManagerResponse response, final Account account, final String authTokenType, boolean notifyOnAuthFailure, boolean expectingActivityLaunch, final Bundle options) {
        if (response == null){
            throw new IllegalArgumentException("response is null");
        }
        if (account == null){
            try {
                response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account is null");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }
        if (authTokenType == null) {
            try {
                response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "authTokenType is null");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }
        RegisteredAuthenticator authenticator = findAuthenticatorDescription(account.type);
        if (authenticator == null) {
            try {
                response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account.type does not exist");
                return;
            } catch (RemoteException ex) {
                return;
            }
        }
        // options is read without a null check, so a bundle is required. The requesting package
        // name taken from it is part of the key for the custom-token cache.
        String packageName = options.getString("androidPackageName");
        options.putInt("callerUid", Binder.getCallingUid());
        options.putInt("callerPid", Binder.getCallingPid());
        if (notifyOnAuthFailure){
            options.putBoolean("notifyOnAuthFailure", true);
        }
        long identityId = Binder.clearCallingIdentity();
        try {
            AccountEntry accountEntry;
            AuthenticatorSession session;
            // Lookup order: authenticators without customTokens are answered from the token stored
            // in the account entry, and those with customTokens from the per-package cache. Only a
            // miss starts a session. Both shortcuts reply with the same three keys a session
            // result would carry.
            if (!authenticator.description.customTokens){
                synchronized (accounts) {
                    accountEntry = findAccountRecordByName(account.name, account.type);
                }
                String authToken = accountEntry != null ? (String)accountEntry.authTokens.get(authTokenType) : null;
                if (authToken != null) {
                    Bundle result = new Bundle();
                    result.putString("authtoken", authToken);
                    result.putString("authAccount", account.name);
                    result.putString("accountType", account.type);
                    sendResult("getAuthToken", response, result);
                    return;
                }
            }
            if (authenticator.description.customTokens){
                String cacheToken = findCachedAuthToken(account, authTokenType, packageName);
                if (cacheToken != null){
                    Bundle result = new Bundle();
                    result.putString("authtoken", cacheToken);
                    result.putString("authAccount", account.name);
                    result.putString("accountType", account.type);
                    sendResult("getAuthToken", response, result);
                    return;
                }
            }
            // stripAuthToken is false so the token reaches the caller. The authenticator is passed
            // twice: once as the session descriptor and once as registered, for the result
            // handling in GetAuthTokenSession.
            session = new GetAuthTokenSession(this, "getAuthToken", response, authenticator,
                    expectingActivityLaunch, false, account.name,
                    false, account, authTokenType, options, authenticator, packageName,
                    notifyOnAuthFailure);
            session.start();
        } finally {
            Binder.restoreCallingIdentity(identityId);
        }

    }

    /**
     * Broadcasts through the container's ActivityManagerService, then forces a checkin, which also
     * rewrites the accounts file.
     */
    private void notifyAccountsChanged() {
        ActivityManagerService.getInstance().sendBroadcastIntent(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        scheduleCheckin(true);
    }

    /**
     * With now false, a checkin runs only when more than 43,200,000 ms (twelve hours) separate the
     * current time from lastCheckinTime in either direction; Math.abs also covers a clock set
     * backwards. lastCheckinTime is updated before saveAccounts so the saved file records the new
     * time.
     */
    private void scheduleCheckin(boolean now) {
        long timeMillis = System.currentTimeMillis();
        if (now || Math.abs(timeMillis - lastCheckinTime) > 43200000){
            lastCheckinTime = timeMillis;
            saveAccounts();
            ActivityManagerService.getInstance().sendBroadcastIntent(new Intent("android.server.checkin.CHECKIN_NOW"));
        }
    }

    @Override
    public String getPassword(Account account) {
        // Only container entries have passwords here; host accounts and unknown accounts give
        // null.
        synchronized (accounts) {
            AccountEntry entry = findAccountRecord(account);
            if (entry == null)
                return null;
            return entry.password;
        }
    }

    @Override
    public String getUserData(Account account, String key) {
        synchronized (accounts) {
            // Returns null both for an unknown account and for a missing key.
            AccountEntry accountEntry = findAccountRecord(account);
            if (accountEntry == null)
                return  null;
            return accountEntry.userData.get(key);
        }
    }

    @Override
    public void getAuthTokenLabel(IAccountManagerResponse response, String accountType, final String authTokenType) {
        if (accountType == null)
            throw new IllegalArgumentException("accountType is null");
        if (authTokenType == null)
            throw new IllegalArgumentException("authTokenType is null");
        RegisteredAuthenticator authenticator = findAuthenticatorDescription(accountType);
        if (authenticator == null) {
            try {
                response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account.type does not exist");
            } catch (RemoteException ex) {
            }
            return;
        }
        // No response is kept on an intent, nothing is stripped, and last-auth time is neither
        // read nor stamped.
        AuthenticatorSession session = new AuthenticatorSession("getAuthTokenLabel", response, authenticator, false, false, null, false, false){
            @Override
            public void performRequest() throws RemoteException {
                if (authenticator != null) {
                    authenticator.getAuthTokenLabel(this, authTokenType);
                }

            }

            @Override
            public void onResult(Bundle result) {
                // Only authTokenLabelKey is copied into a fresh bundle, so any other key the
                // authenticator returns, including intent or errorCode, never reaches the caller.
                // A null result is passed on so the base class reports the null-bundle error.
                if (result != null){
                    Bundle newResult = new Bundle();
                    newResult.putString("authTokenLabelKey",
                            result.getString("authTokenLabelKey"));
                    super.onResult(newResult);
                } else {
                    super.onResult(result);
                }
            }
        };
        session.start();
    }

    @Override
    public void setAuthToken(Account account, String authTokenType, String authToken) {
        if (account == null)
            throw new IllegalArgumentException("account is null");
        if (authTokenType == null)
            throw new IllegalArgumentException("authTokenType is null");
        synchronized (accounts) {
            AccountEntry accountEntry = findAccountRecord(account);
            // Tokens are stored only for accounts the container holds; an unknown account is
            // ignored without error.
            if (accountEntry != null) {
                cancelSigninNotification(account);
                accountEntry.authTokens.put(authTokenType, authToken);
                saveAccounts();
            }
        }
    }

    @Override
    public String peekAuthToken(Account account, String authTokenType) {
        if (account == null)
            throw new IllegalArgumentException("account is null");
        if (authTokenType == null)
            throw new IllegalArgumentException("authTokenType is null");
        synchronized (accounts) {
            // Reads only tokens stored in the account entry; the custom-token cache is not
            // consulted.
            AccountEntry entry = findAccountRecord(account);
            return entry != null ? entry.authTokens.get(authTokenType) : null;
        }
    }

    @Override
    public void setPassword(Account account, String password) {
        if (account == null){
            throw new IllegalArgumentException("account is null");
        }
        // Setting a password also clears every stored and cached token for the account, through
        // clearAuthTokens.
        clearAuthTokens(account, password);
    }

    @Override
    public void clearPassword(Account account) {
        if (account == null){
            throw new IllegalArgumentException("account is null");
        }
        clearAuthTokens(account, null);
    }

    /**
     * Clears the entry's stored tokens, replaces its password (null when called from
     * clearPassword) and saves. It then drops cached custom tokens whose account equals this one
     * and broadcasts the change. When the container holds no entry for the account, nothing
     * happens, not even the broadcast.
     */
    private void clearAuthTokens(Account account, String password){
        if (account != null) {
            AccountEntry entry1 = null;
            synchronized (accounts) {
                entry1 = findAccountRecordByName(account.name, account.type);
                if (entry1 != null) {
                    entry1.authTokens.clear();
                    entry1.password = password;
                    saveAccounts();
                }
            }
            if (entry1 != null) {
                synchronized (authTokens){
                    Iterator<AuthTokenEntry> it = authTokens.iterator();
                    while(it.hasNext()) {
                        AuthTokenEntry entry = it.next();
                        if (account.equals(entry.account)){
                            it.remove();
                        }
                    }
                }
                synchronized (accounts) {
                    notifyAccountsChanged();
                }
            }
        }
    }

    @Override
    public void setUserData(Account account, String key, String value) {
        if (key == null){
            throw new IllegalArgumentException("key is null");
        }
        if (account == null){
            throw new IllegalArgumentException("account is null");
        }
        synchronized (accounts) {
            AccountEntry entry = findAccountRecord(account);
            // Unknown accounts are ignored and nothing is saved.
            if (entry != null) {
                entry.userData.put(key, value);
                saveAccounts();
            }
        }
    }

    @Override
    public void hasFeatures(IAccountManagerResponse response, Account account, String[] features) {
        int uid = Binder.getCallingUid();

        if (response == null)
            throw new IllegalArgumentException("response is null");
        if (account == null)
            throw new IllegalArgumentException("account is null");
        if (features == null)
            throw new IllegalArgumentException("features is null");
        RegisteredAuthenticator authenticator = findAuthenticatorDescription(account.type);
        if (authenticator == null) {
            try {
                response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account.type does not exist");
            } catch (RemoteException e) {
            }
            return;
        }
        // Uses the shorter session constructor, so last-auth time is never updated.
        HasFeaturesSession hasFeaturesSession = new HasFeaturesSession("hasFeatures", response, account,
                authenticator, features);
        hasFeaturesSession.start();

    }

    /**
     * Asks the authenticator once whether one account has all the listed features, and reduces the
     * reply to a single booleanResult.
     */
    private class HasFeaturesSession extends AuthenticatorSession {
        private final Account account;
        private final String[] features;

        public HasFeaturesSession(String tag, IAccountManagerResponse response,
                                  Account account, RegisteredAuthenticator authenticator, String[] features) {
            super(tag, response, authenticator, false, true, account.name, false);
            this.features = features;
            this.account = account;
        }

        @Override
        public void performRequest() {
            try {
                if (authenticator != null) {
                    authenticator.hasFeatures(this, account, features);
                }
            } catch (RemoteException ex) {
                // A RemoteException during the call becomes an error reply, which also closes the
                // session.
                onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "remote exception");
            }
        }

        @Override
        public void onResult(Bundle bundle) {
            // Replaces the base handling entirely. The response is taken first, so the session
            // closes before replying, and only booleanResult is forwarded, defaulting to false. A
            // null bundle becomes an invalid-response error.
            IAccountManagerResponse response = takeResponse();
            if (response != null) {
                if (bundle != null) {
                    Bundle result = new Bundle();
                    result.putBoolean("booleanResult", bundle.getBoolean("booleanResult", false));
                    try {
                        response.onResult(result);
                    } catch (RemoteException ex) {
                    }
                } else {
                    try {
                        response.onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "null bundle");
                    } catch (RemoteException e) {
                    }
                }
            }
        }
    }

    @Override
    public void getAccountsByFeatures(IAccountManagerResponse response, String accountType, final String[] features) {
        if (response == null)
            throw new IllegalArgumentException("response is null");
        if (accountType == null)
            throw new IllegalArgumentException("accountType is null");
        RegisteredAuthenticator authenticator = findAuthenticatorDescription(accountType);
        // An unmanaged type is not an error here: the caller gets an empty accounts array.
        if (authenticator == null) {
            Bundle result = new Bundle();
            result.putParcelableArray("accounts", new Account[0]);
            try {
                response.onResult(result);
            } catch (RemoteException e) {
            }
            return;
        }
        // Without features, every account of the type matches, so no authenticator is bound.
        if (features == null || features.length == 0) {
            Bundle result = new Bundle();
            result.putParcelableArray("accounts", getAccountsByType(accountType));
            sendResult("getAccountsByFeatures", response, result);
            return;
        }
        GetAccountsByFeaturesSession session = new GetAccountsByFeaturesSession(
                "getAccountsByFeatures", response, authenticator, features);
        session.start();

    }

    /**
     * Checks candidates one at a time: each hasFeatures reply advances index and triggers the next
     * call, and the collected matches are sent once index passes the last candidate. For example,
     * candidates A, B and C answered true, false and true yield accounts A and C.
     */
    private class GetAccountsByFeaturesSession extends AuthenticatorSession {
        private final String[] features;
        /**
         * These fields are written when the request starts and updated from authenticator
         * callbacks, which may run on other threads, hence volatile.
         */
        private volatile Account[] candidateAccounts = null;
        private volatile ArrayList<Account> matchedAccounts = null;
        private volatile int index = 0;

        public GetAccountsByFeaturesSession(String tag, IAccountManagerResponse response,
                                            RegisteredAuthenticator authenticator, String[] features) {
            super(tag, response, authenticator, false, true, null, false);
            this.features = features;
        }

        @Override
        public void performRequest() {
            // A session exists only for a managed type, so getAccountsByType returns container
            // entries only; host accounts of that type are filtered out.
            candidateAccounts = getAccountsByType(descriptor.description.type);
            matchedAccounts = new ArrayList<Account>(candidateAccounts.length);
            index = 0;
            sendNextRequest();
        }

        @Override
        public void onResult(Bundle bundle) {
            // setDefusable is applied through the reflective handle only when that handle is
            // non-null, before the bundle is read.
            RefMethod<Void> setDefusable = BundleRef.setDefusable;
            if (setDefusable != null) {
                setDefusable.invoke(bundle, Boolean.TRUE);
            }
            resultCount++;
            // A null reply ends the whole search with an error instead of treating that account as
            // unmatched.
            if (bundle == null) {
                onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "null bundle");
                return;
            }
            // A missing booleanResult counts as false, so the account is skipped and the search
            // moves on.
            if (bundle.getBoolean("booleanResult", false)) {
                matchedAccounts.add(candidateAccounts[index]);
            }
            index++;
            sendNextRequest();
        }

        public void sendNextRequest() {
            // With no candidates this finishes at once and replies with an empty array.
            if (index >= candidateAccounts.length) {
                finishRequest();
                return;
            }
            else  if(authenticator == null) {
                return;
            }
            try {
                authenticator.hasFeatures(this, candidateAccounts[index], features);
            } catch (RemoteException ex) {
                onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "remote exception");
            }

        }

        public void finishRequest() {
            // takeResponse closes the session, so a second finish finds no response and sends
            // nothing.
            IAccountManagerResponse response = takeResponse();
            if (response != null) {
                try {
                    int nSize = matchedAccounts.size();
                    Account[] result = new Account[nSize];
                    for (int i = 0; i < nSize; ++i) {
                        result[i] = matchedAccounts.get(i);
                    }
                    Bundle bundle1 = new Bundle();
                    bundle1.putParcelableArray("accounts", result);
                    response.onResult(bundle1);
                } catch (RemoteException ex) {
                }
            }
        }
    }

    @Override
    public void updateCredentials(final IAccountManagerResponse response, final Account account, final String authTokenType, boolean expectingActivityLaunch, final Bundle options) {
        if (response == null)
            throw new IllegalArgumentException("response is null");
        if (account == null)
            throw new IllegalArgumentException("account is null");
        if (authTokenType == null)
            throw new IllegalArgumentException("authTokenType is null");
        RegisteredAuthenticator authenticator = findAuthenticatorDescription(account.type);
        if (authenticator == null) {
            try {
                response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account.type does not exist");
                return;
            } catch (RemoteException ex) {
                return;
            }
        } else {
            long identityId = Binder.clearCallingIdentity();
            try {
                // Keeps the response on an intent when an activity launch is expected and strips
                // authtoken. updateLastAuthTime is set, so a successful result stamps the named
                // account's lastAuthenticatedTime.
                AuthenticatorSession session = new AuthenticatorSession("updateCredentials", response,
                        authenticator, expectingActivityLaunch, true, account.name, false, true) {
                    @Override
                    public void performRequest() throws RemoteException {
                        if (authenticator != null) {
                            authenticator.updateCredentials(this, account, authTokenType, options);
                        }
                    }
                };
                session.start();
            } finally {
                Binder.restoreCallingIdentity(identityId);
            }
        }
    }

    @Override
    public boolean setAccountVisibility(Account account, String packageName, int visibility) {
        if (account == null){
            throw new NullPointerException("account cannot be null");
        }
        if (packageName == null) {
            throw new NullPointerException("packageName cannot be null");

        }
        checkAccount(account);
        return  setPackageVisibility(account, packageName, visibility);
    }

    /**
     * Refuses packages the container neither has available nor supports, and accounts it does not
     * hold. A change creates the map if needed, stores the value, then saves and broadcasts.
     * Setting the same value again returns true without saving or broadcasting.
     */
    private boolean setPackageVisibility(Account account, String packageName, int visibility){
        if (!PackageManagerService.getInstance().isPackageAvailable(packageName) && !PackageManagerService.getInstance().isPackageSupported(packageName)){
            return false;
        }
        synchronized (accounts) {
            AccountEntry accountEntry = findAccountRecord(account);
            if (accountEntry == null){
                return false;
            }
            Map visibilityMap = accountEntry.visibility;
            if (visibilityMap == null){
                visibilityMap = new HashMap();
            }
            Integer intObj = (Integer)visibilityMap.get(packageName);
            if (intObj == null || intObj.intValue() != visibility){
                visibilityMap.put(packageName, visibility);
                accountEntry.visibility = visibilityMap;
                saveAccounts();
                notifyAccountsChanged();
            }
            return true;
        }
    }

    @Override
    public int getAccountVisibility(Account account, String packageName){
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("packageName cannot be null");
        }
        if (account == null){
            throw new IllegalArgumentException("account cannot be null");
        }
        // There are three outcomes. A package not available in the container gets NOT_VISIBLE. A
        // held account with no explicit value for the package gets VISIBLE. An account the
        // container does not hold gets UNDEFINED.
        if (!PackageManagerService.getInstance().isPackageAvailable(packageName)) {
            return AccountManager.VISIBILITY_NOT_VISIBLE;
        }
        AccountEntry accountEntry = findAccountRecord(account);
        if (accountEntry != null){
            Map visibilityMap = accountEntry.visibility;
            if (visibilityMap != null){
                Integer intObject = (Integer)visibilityMap.get(packageName);
                if (intObject != null) {
                    return intObject.intValue();
                }
            }
            return AccountManager.VISIBILITY_VISIBLE;
        }
        return AccountManager.VISIBILITY_UNDEFINED;
    }

    @Override
    public Map getPackageVisibility(Account account){
        Map visibilityMap;
        if (account == null){
            throw new NullPointerException("account cannot be null");
        }
        checkAccount(account);
        synchronized (accounts){
            AccountEntry accountEntry = findAccountRecord(account);
            // Returns the entry's own map object, not a copy. Accounts without an entry, or
            // without a map, get a new empty map.
            if (accountEntry != null && accountEntry.visibility != null){
                visibilityMap = accountEntry.visibility;
            } else{
                visibilityMap = new HashMap();
            }
            return visibilityMap;
        }
    }

    @Override
    public Map getPackagesVisibility(String packageName, String accountType){
        if (packageName == null){
            throw new NullPointerException("packageName cannot be null");
        }
        if (accountType == null){
            throw new NullPointerException("accountType cannot be null");
        }
        LinkedHashMap map = new LinkedHashMap();
        Account[] accounts = getAccountsByType(accountType);
        if (accounts != null && accounts.length > 0){
            int count = accounts.length;
            for (int k = 0; k < count; ++k){
                AccountEntry accountEntry = findAccountRecord(accounts[k]);
                // a host account has no entry here, so no visibility of its own
                Map visibilityMap = accountEntry != null ? accountEntry.visibility : null;
                // Accounts without a map are left out of the result rather than reported. With a
                // map but no value for the package, VISIBLE is reported; for example, maps {p=3}
                // and {} on two held accounts give 3 and VISIBLE for package p.
                if (visibilityMap != null){
                    Integer value = (Integer)visibilityMap.get(packageName);
                    if (value != null){
                        value = value.intValue();
                    } else {
                        value = AccountManager.VISIBILITY_VISIBLE;
                    }
                    map.put(accounts[k], value.intValue());
                }
            }
        }
        return map;
    }

    /**
     * Removes the held entry for the account, broadcasts the change and saves; returns false when
     * the container holds no such entry. It serves both explicit removal and removal after an
     * authenticator allows it.
     */
    public boolean saveAccountChange(Account account){
        boolean success = false;
        synchronized (accounts) {
            AccountEntry entry = findAccountRecord(account);
            if (entry == null){
                return false;
            }
            accounts.remove(entry);
            success = true;
            notifyAccountsChanged();
            saveAccounts();
        }
        return success;
    }

    /**
     * Removes any cached entry equal to the new one, as judged by AuthTokenEntry.equals, then
     * appends the new entry at the end of the list.
     */
    public void cacheAuthToken(Account account, String authTokenType, String packageName, String authToken, long expiryTime) {
        AuthTokenEntry entry = new AuthTokenEntry(account, authTokenType, packageName, authToken, expiryTime);
        synchronized (authTokens) {
            authTokens.remove(entry);
            authTokens.add(entry);
        }
    }

    /**
     * File layout, in order: an int 1, the entry count, each AccountEntry as written by
     * writeToParcel, then lastCheckinTime as a long; loadAccountsFromFile reads the same order.
     * The list is copied first and written from the copy. Any failure is printed and swallowed,
     * and the parcel is recycled and the stream closed in every case.
     */
    public void saveAccounts() {
        File accountsFile = VirtualDirs.getAccountListFile();
        Parcel parcel = Parcel.obtain();
        FileOutputStream fos = null;
        try {
            parcel.writeInt(1);
            ArrayList<AccountEntry> copyAccounts = new ArrayList<AccountEntry>();
            copyAccounts.addAll(accounts);
            parcel.writeInt(copyAccounts.size());
            for (int i = 0; i < copyAccounts.size(); ++i) {
                copyAccounts.get(i).writeToParcel(parcel, 0);
            }
            parcel.writeLong(lastCheckinTime);
            fos = new FileOutputStream(accountsFile);
            fos.write(parcel.marshall());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            parcel.recycle();
            IoUtils.closeQuietly(fos);
        }
    }

    /**
     * If the file does not exist, the in-memory lists are left as they are; otherwise both are
     * cleared first. The file is parsed only if one read returns all of its bytes, so a short read
     * leaves the service with no accounts. Entries whose type has no available authenticator are
     * dropped and the file is rewritten without them, which depends on the registry having been
     * loaded first.
     */
    private void loadAccountsFromFile() {
        File accountFile = VirtualDirs.getAccountListFile();
        if (!accountFile.exists()) {
            return;
        }
        accounts.clear();
        authTokens.clear();
        Parcel parcel = Parcel.obtain();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(accountFile);
            int length = (int) accountFile.length();
            byte[] contents = new byte[length];
            if (fis.read(contents) == length) {
                parcel.unmarshall(contents, 0, length);
                parcel.setDataPosition(0);
                // Skips the leading int written by saveAccounts.
                parcel.readInt();
                boolean needsave = false;
                int count = parcel.readInt();
                for (int i = 0; i < count; i++) {
                    AccountEntry entry = AccountEntry.CREATOR.createFromParcel(parcel);
                    if (!hasVisibleAuthenticator(registry.serviceMap.get(entry.type))){
                        needsave = true;
                        continue;
                    }
                    accounts.add(entry);
                }
                lastCheckinTime = parcel.readLong();
                if (needsave){
                    saveAccounts();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            parcel.recycle();
            IoUtils.closeQuietly(fis);
        }
    }

    /**
     * Handles session timeouts on the account thread: a message with what 3 carries the session in
     * obj and calls its onTimeout, and any other code throws.
     */
    class TimeoutHandler extends Handler {
        TimeoutHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 3:
                    (( AuthenticatorSession)msg.obj).onTimeout();
                    break;
                default:
                    throw new IllegalStateException("unhandled message: " + msg.what);
            }
        }
    }

    /**
     * Posts one notification per account, with buildAccountKey as the tag and id 256, the same
     * pair cancelSigninNotification uses. The account key is added to the login intent as a
     * category before StubIntents.createPendingIntent wraps it for the registered package. The
     * text is set through the reflective setLatestEventInfo handle, and that step is skipped when
     * the handle is null.
     */
    public void postSigninErrorNotification(Account account, String authFailedMessage, Intent loginIntent, String registeredPackageName){
        String accountKey = buildAccountKey(account);
        loginIntent.addCategory(accountKey);
        String message = String.format("Signin error for %1$s", account.name);
        PendingIntent pendingIntent = PendingIntent.getActivity(CRuntime.hostContext, 0,
                StubIntents.createPendingIntent(2, loginIntent, registeredPackageName, 0), PendingIntent.FLAG_CANCEL_CURRENT);
        Notification n = new Notification(R.mipmap.ic_launcher, (CharSequence) null, 0L);
        RefMethod<Void> setLatestEventInfo = NotificationRef.setLatestEventInfo;
        if (setLatestEventInfo != null) {
            setLatestEventInfo.invoke(n, CRuntime.hostContext, message, authFailedMessage, pendingIntent);
        }
        notificationManager.notify(accountKey, 256, n);
    }

    /**
     * Base for every request that talks to an authenticator service. Construction registers the
     * session and watches the caller's binder. start binds the service, onServiceConnected runs
     * performRequest, and the authenticator answers through onResult, onError or
     * onRequestContinued. takeResponse hands out the caller's response and closes the session, so
     * each caller gets at most one final reply; death of the caller, a disconnect or a timeout
     * also closes it.
     */
    abstract class AuthenticatorSession extends IAccountAuthenticatorResponse.Stub implements IBinder.DeathRecipient, ServiceConnection {
        /**
         * The bound interface of the service; null until onServiceConnected and again after
         * unbinding or a disconnect.
         */
        IAccountAuthenticator authenticator;
        IAccountManagerResponse response;
        /**
         * The registration chosen by findAuthenticatorDescription; the constructor rejects null.
         */
        final RegisteredAuthenticator descriptor;
        /**
         * When true, a result carrying an intent is delivered without closing the session, so the
         * caller can still receive a later result.
         */
        final boolean  keepResponseOnIntent;
        final String accountName;
        /**
         * includeLastAuthTime adds lastAuthenticatedTime to results; updateLastAuthenticated
         * stamps that time on success.
         */
        final boolean includeLastAuthTime;
        final boolean updateLastAuthenticated;
        String  tag;
        private final boolean stripAuthToken;
        private int requestContinuedCount;
        /**
         * Incremented on each result. GetAccountsByFeaturesSession increments it itself because it
         * bypasses the base onResult.
         */
        public int resultCount;
        private int errorCount;

        public AuthenticatorSession(String tag, IAccountManagerResponse response, RegisteredAuthenticator authenticator,
                                    boolean keepResponseOnIntent, boolean stripAuthToken, String accountName, boolean includeLastAuthTime) {
            this(tag, response, authenticator, keepResponseOnIntent, stripAuthToken, accountName, includeLastAuthTime, false);
        }

        public AuthenticatorSession(String tag, IAccountManagerResponse response, RegisteredAuthenticator authenticator,
                                    boolean keepResponseOnIntent, boolean stripAuthToken, String accountName, boolean includeLastAuthTime, boolean updateLastAuthTime) {
            this.tag = tag;
            resultCount = 0;
            requestContinuedCount = 0;
            errorCount = 0;
            this.authenticator = null;
            // A null registration is rejected before the session is published in pendingSessions.
            if (authenticator == null) {
                throw new IllegalArgumentException("accountType is null");
            } else {
                this.stripAuthToken = stripAuthToken;
                this.response = response;
                descriptor = authenticator;
                this.keepResponseOnIntent = keepResponseOnIntent;
                this.accountName = accountName;
                this.includeLastAuthTime = includeLastAuthTime;
                updateLastAuthenticated = updateLastAuthTime;
                // Registered under its own toString() value, the same key close removes.
                synchronized (pendingSessions) {
                    pendingSessions.put(toString(), this);
                }
                if (response != null) {
                    try {
                        // If the caller has already died, the session is closed at once through
                        // binderDied, which removes it from pendingSessions again.
                        response.asBinder().linkToDeath(this, 0);
                        return;
                    } catch (RemoteException ex) {
                        this.response = null;
                        binderDied();
                    }
                }

            }
        }

        /**
         * Idempotent: only the call that actually removes the session from pendingSessions unlinks
         * the death watch, drops the response, cancels the timeout and unbinds; later calls return
         * immediately.
         */
        private void close() {
            synchronized (pendingSessions){
                if (pendingSessions.remove(toString()) == null) {
                    return;
                }
            }
            if (response != null) {
                response.asBinder().unlinkToDeath(this, 0);
                response = null;
            }
            removeTimeout();
            unbindAuthenticator();
        }

        /**
         * Binds the exact component of the registered service through the container's
         * ActivityManagerService. It passes a copy of the ServiceInfo adjusted by
         * ApplicationInfoCompat, so the stored registration is left unchanged. Returns false when
         * binding fails.
         */
        private boolean bindAuthenticator() {
            if (descriptor == null){
                return false;
            }
            Intent intent = new Intent();
            intent.setAction(AccountManager.ACTION_AUTHENTICATOR_INTENT);
            ServiceInfo serviceInfo = descriptor.serviceInfo;
            intent.setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.name));
            ServiceInfo newServiceInfo = new ServiceInfo(descriptor.serviceInfo);
            ApplicationInfoCompat.apply(newServiceInfo.applicationInfo);
            if (!ActivityManagerService.getInstance().bindServiceInner(newServiceInfo, intent, this,
                    1, 1)){
                return false;
            }
            return true;
        }

        private void unbindAuthenticator(){
            // the binding stays until unbound, whether the service connected or not
            authenticator = null;
            try {
                // The IllegalArgumentException thrown when this connection is not bound on the
                // host context is swallowed.
                CRuntime.hostContext.unbindService(this);
            } catch (IllegalArgumentException e) {
            }
        }

        @Override
        public void binderDied() {
            response = null;
            close();
        }

        public void start(){
            // A failed bind is reported through onError, which also closes the session.
            if (!bindAuthenticator()) {
                onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "bind failure");
            }
        }

        public abstract void performRequest() throws RemoteException;

        public void removeTimeout(){
            // Drops any pending what-3 message whose obj is this session from the account thread's
            // queue.
            handler.removeMessages(3, this);
        }

        public String getLogTag(){
            return  "Account调试" + " " + tag + " ";
        }

        /**
         * Returns the response at most once: the first call closes the session and later calls see
         * null. It closes even when the response is already null, so a session without a caller is
         * still cleaned up.
         */
        public IAccountManagerResponse takeResponse(){
            IAccountManagerResponse iAccountManagerResponse = response;
            if (iAccountManagerResponse == null){
                close();
                return null;
            } else{
                close();
                return iAccountManagerResponse;
            }
        }

        public void onTimeout(){
            // Reports a timeout as a remote-exception error. If the session has already answered,
            // takeResponse returns null and nothing is sent.
            IAccountManagerResponse response = takeResponse();
            if (response != null){
                try {
                    response.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "timeout");
                } catch (RemoteException ex){
                }
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // Any error ends the session; errors arriving after the response was taken are
            // dropped.
            errorCount++;
            IAccountManagerResponse iAccountManagerResponse = takeResponse();
            if (iAccountManagerResponse != null){
                try {
                    iAccountManagerResponse.onError(errorCode, errorMessage);
                } catch (RemoteException ex){
                }
            }
        }

        @Override
        public void onRequestContinued() {
            // Only counted; the session stays open and the timeout is not touched.
            requestContinuedCount++;
        }

        @Override
        public void onResult(Bundle result) {
            resultCount+=1;
            int success = 0;

            if (result != null){
                boolean authTokenResult = result.getBoolean("booleanResult", false);
                boolean hasToken = result.containsKey("authAccount")
                        && result.containsKey("accountType");
                // success needs updateLastAuthenticated plus either a true booleanResult or both
                // account keys. For example, a result with authAccount and accountType in a
                // session built with updateLastAuthTime false leaves success at 0.
                success = (authTokenResult || hasToken) && updateLastAuthenticated ? 1 : 0;
                if (success != 0 || includeLastAuthTime){
                    AccountEntry entry;
                    synchronized (accounts) {
                        // The entry is looked up by the session's accountName and the
                        // authenticator's type. When includeLastAuthTime is set and no entry is
                        // held, -1 is reported.
                        entry = findAccountRecordByName(accountName, descriptor.description.type);
                        if (success != 0 && entry != null){
                            entry.lastAuthenticatedTime = System.currentTimeMillis();
                            saveAccounts();
                        }
                        if (includeLastAuthTime){
                            long lastAuthenTime = -1;
                            if (entry != null){
                                lastAuthenTime = entry.lastAuthenticatedTime;
                            }
                            result.putLong("lastAuthenticatedTime", lastAuthenTime);
                        }
                    }
                }
            }

            IAccountManagerResponse response;
            // A result with an intent leaves the session open only when keepResponseOnIntent is
            // set, so the caller can still get the final result after the activity; every other
            // result closes the session.
            if (!keepResponseOnIntent || result == null
                    || !result.containsKey("intent")){
                response = takeResponse();
            } else{
                response = this.response;
            }
            if (response != null){
                try {
                    if (result == null){
                        response.onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "null bundle returned");
                        return;
                    }
                    if (stripAuthToken){
                        result.remove("authtoken");
                    }
                    Intent intent = (Intent) result.getParcelable("intent");
                    // A positive errorCode without an intent becomes onError; for example
                    // {errorCode=7, errorMessage="x"} yields onError(7, "x"). The same keys
                    // alongside an intent are passed through as a result.
                    if (result.getInt("errorCode", -1) > 0
                            && intent == null){
                        response.onError(result.getInt("errorCode"), result.getString("errorMessage"));
                    } else{
                        response.onResult(result);
                    }
                } catch (Exception ex){
                }
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The raw binder is unwrapped through IServiceProxy.ServiceBinderWrapper before
                // the authenticator interface is built, and the request runs right away on
                // connect. A RemoteException from it is reported as an error.
                authenticator = IAccountAuthenticator.Stub.asInterface(IServiceProxy.ServiceBinderWrapper.wrap(service).getIntf());
                performRequest();
            } catch (RemoteException ex){
                onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "remote exception");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The interface is cleared first so later performRequest calls do nothing; then the
            // caller is told of the disconnect and the session closes.
            authenticator = null;
            IAccountManagerResponse response = takeResponse();
            if (response != null){
                try {
                    response.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "disconnected");
                } catch (RemoteException ex) {
                }
            }
        }
    }

    /**
     * Asks the authenticator whether the account may be removed, and removes the container entry
     * only on a yes.
     */
    private class RemoveAccountSession extends AuthenticatorSession {
        final Account account;

        public RemoveAccountSession(String tag, IAccountManagerResponse response,
                                    Account account, RegisteredAuthenticator authenticator,
                                    boolean keepResponseOnIntent){
            // Flags: keep the response on an intent as the caller asked, strip authtoken, and,
            // through the shorter constructor, no last-auth time update.
            super(tag, response, authenticator, keepResponseOnIntent,true,
                    account.name, false);
            this.account = account;
        }

        @Override
        public void performRequest() throws RemoteException {
            if (authenticator != null){
                authenticator.getAccountRemovalAllowed(this, account);
            }
        }

        @Override
        public void onResult(Bundle result) {
            RefMethod<Void> setDefusable = BundleRef.setDefusable;
            if (setDefusable != null) {
                setDefusable.invoke(result, Boolean.TRUE);
            }
            // A plain yes or no without an intent is handled here: the entry is removed when
            // allowed and the result is sent directly, which closes the session. The following
            // super.onResult then finds no response and sends nothing. Any other result, such as
            // one carrying an intent, is delivered by the base class.
            if (result != null && result.containsKey("booleanResult")
                    && !result.containsKey("intent")) {
                final boolean removalAllowed = result.getBoolean("booleanResult");
                if (removalAllowed){
                    AccountManagerService.this.saveAccountChange(account);
                }
                IAccountManagerResponse response = takeResponse();
                if (response != null){
                    try {
                        response.onResult(result);
                    } catch (RemoteException ex){
                    }
                }
            }
            super.onResult(result);
        }
    }

    @Override
    public void editProperties(IAccountManagerResponse response, String accountType, boolean expectingActivityLaunch) {
        if (response == null){
            throw new IllegalArgumentException("response is null");
        }
        if (accountType == null){
            throw new IllegalArgumentException("accountType is null");
        }
        RegisteredAuthenticator authenticator = findAuthenticatorDescription(accountType);
        if (authenticator == null) {
            try {
                response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account.type does not exist");
                return;
            } catch (RemoteException ex) {
            }
            return;
        }
        long identityId = Binder.clearCallingIdentity();
        try {
            // Keeps the response on an intent when an activity launch is expected, strips
            // authtoken, and neither reads nor stamps last-auth time.
            AuthenticatorSession session = new AuthenticatorSession("editProperties", response,
                    authenticator, expectingActivityLaunch, true, null, false, false){
                @Override
                public void performRequest() throws RemoteException {
                    if (authenticator != null) {
                        authenticator.editProperties(this, descriptor.description.type);
                    }
                }
            };
            session.start();
        } finally {
            Binder.restoreCallingIdentity(identityId);
        }

    }

    @Override
    public boolean setAccountLastAuthenticated(Account account) {
        if (account == null){
            throw new IllegalArgumentException("account is null");
        }
        // Stamps the current time and saves; an account the container does not hold returns false.
        synchronized (accounts) {
            AccountEntry accountEntry = findAccountRecord(account);
            if (accountEntry == null){
                return false;
            }
            accountEntry.lastAuthenticatedTime = System.currentTimeMillis();
            saveAccounts();
            return true;
        }
    }

    @Override
    public void renameAccount(IAccountManagerResponse response, Account account, String newName) {
        if (account == null){
            throw new IllegalArgumentException("account is null");
        }
        Account newAccountObject = renameAccountInternal(account, newName);
        // A null result means the container holds no such account, which is reported as a
        // bad-arguments error; otherwise the reply carries the new name and type.
        if (newAccountObject == null) {
            try {
                response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account does not exist");
            } catch (RemoteException ex) {
                Log.w(TAG, ex.getMessage());
            }
            return;
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, newAccountObject.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, newAccountObject.type);
        try {
            response.onResult(result);
        } catch (RemoteException ex){
            Log.w(TAG, ex.getMessage());
        }
    }

    /**
     * Keeps the old name in previousName and renames the entry in place, so stored tokens,
     * password and user data carry over. Cached custom tokens for the old Account are pointed at
     * the new Account object, so later cache lookups under the new name still match. The
     * authTokens lock is taken while the accounts lock is held.
     */
    private Account renameAccountInternal(Account account, String newName){
        cancelSigninNotification(account);
        Account newAccountObject;
        synchronized (accounts) {
            AccountEntry entry = findAccountRecord(account);
            if (entry != null) {
                entry.previousName = entry.name;
                entry.name = newName;
                saveAccounts();
                newAccountObject = new Account(entry.name, entry.type);
                synchronized (authTokens) {
                    Iterator<AuthTokenEntry> it = authTokens.iterator();
                    while (it.hasNext()) {
                        AuthTokenEntry authTokenEntry = it.next();
                        if (authTokenEntry.account.equals(account)) {
                            authTokenEntry.account = newAccountObject;
                        }
                    }
                }
                notifyAccountsChanged();
            } else {
                newAccountObject = null;
            }
        }
        return newAccountObject;
    }

    private void sendResult(String logTag, IAccountManagerResponse response, Bundle result){
        try {
            response.onResult(result);
        } catch (RemoteException ex){
        }
    }

    @Override
    public String getPreviousName(Account account) {
        if (account == null){
            throw new IllegalArgumentException("account is null");
        }
        synchronized (accounts) {
            // Null for an account the container does not hold.
            AccountEntry entry = findAccountRecord(account);
            if (entry == null){
                return null;
            }
            return entry.previousName;
        }
    }

    /**
     * Holds the type-to-authenticators map; the instance also serves as the lock for that map.
     */
    private static class ServiceRegistry {
        Map<String, List<RegisteredAuthenticator>> serviceMap;

        private ServiceRegistry(){
            serviceMap = new HashMap<String, List<RegisteredAuthenticator>>();
        }
    }

    private void checkAccount(Account account){
    }

}
