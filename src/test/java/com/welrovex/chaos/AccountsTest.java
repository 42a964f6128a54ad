package com.welrovex.chaos;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountManager;
import android.accounts.IAccountManagerResponse;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;

import com.welrovex.chaos.hook.account.AccountManagerHook;
import com.welrovex.chaos.host.account.AccountManagerService;
import com.welrovex.chaos.host.packages.PackageCacheService;
import com.welrovex.chaos.os.VirtualDirs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    static final String TYPE = "com.sample.account";

    /** The cloned app with an authenticator for TYPE, on the device and in the virtual space. */
    @Before
    public void installAuthenticator() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "auth");
        dir.mkdirs();
        File apk = new File(dir, "auth.apk");
        String res = new File(getClass().getClassLoader().getResource("authenticator/AndroidManifest.xml").toURI()).getParent();
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", res + "/AndroidManifest.xml", "-S", res + "/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).start();
        assertEquals(0, p.waitFor());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        ServiceInfo service = info.services[0];
        info.services = null;
        shadowOf(pm).installPackage(info);
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        Resources resources = new Resources(assets, null, null);
        ShadowPackageManager.resources.put(ClonedApp.PACKAGE, resources);
        service.metaData = new Bundle();
        service.metaData.putInt("android.accounts.AccountAuthenticator", resources.getIdentifier("authenticator", "xml", ClonedApp.PACKAGE));
        shadowOf(pm).addOrUpdateService(service);
        shadowOf(pm).addIntentFilterForService(new android.content.ComponentName(ClonedApp.PACKAGE, service.name),
                new IntentFilter("android.accounts.AccountAuthenticator"));
        PackageCacheService.getInstance().installPackage(ClonedApp.PACKAGE);
    }

    static class Response extends IAccountManagerResponse.Stub {
        Bundle result;
        int errorCode;

        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onError(int code, String message) {
            errorCode = code;
        }
    }

    @Test
    public void accountsAreKeptAndSurviveANewService() {
        // VirtualDirs is fixed per process, so the store still holds the accounts of earlier tests.
        VirtualDirs.getAccountListFile().delete();
        AccountManagerService service = new AccountManagerService();
        Account alice = new Account("alice", TYPE);
        Account bob = new Account("bob", TYPE);
        Bundle extras = new Bundle();
        extras.putString("k", "v1");
        assertTrue(service.addAccountExplicitly(alice, "pw1", extras));
        assertTrue(service.addAccountExplicitly(bob, "pw", null));
        assertFalse(service.addAccountExplicitly(bob, "pw", null));
        assertEquals(2, service.getAccountsByType(TYPE).length);
        service.setPassword(alice, "pw2");
        service.setUserData(alice, "k", "v2");
        assertEquals("pw2", service.getPassword(alice));
        assertEquals("v2", service.getUserData(alice, "k"));
        service.setAuthToken(alice, "full", "token1");
        Response response = new Response();
        service.getAuthToken(0, response, alice, "full", false, false, new Bundle());
        assertEquals("token1", response.result.getString("authtoken"));
        assertTrue(service.removeAccountExplicitly(bob));

        AccountManagerService reloaded = new AccountManagerService();
        Account[] left = reloaded.getAccountsByType(TYPE);
        assertEquals(1, left.length);
        assertEquals(alice, left[0]);
        assertEquals("pw2", reloaded.getPassword(alice));
        assertEquals("token1", reloaded.peekAuthToken(alice, "full"));
        assertNull(reloaded.getPassword(bob));
    }

    @Test
    public void hostAccountsAndMissingAccountsAnswer() {
        // a host account of a type no virtual authenticator manages is listed, with no visibility stored for it
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("dave", "com.host.account"));
        AccountManagerService service = new AccountManagerService();
        assertEquals(1, service.getAccountsByType("com.host.account").length);
        assertTrue(service.getPackagesVisibility(ClonedApp.PACKAGE, "com.host.account").isEmpty());
        // renaming an account that is not stored answers with an error
        Response response = new Response();
        service.renameAccount(response, new Account("nobody", TYPE), "somebody");
        assertEquals(7, response.errorCode);
        assertNull(response.result);
    }

    @Test
    public void typeWithoutAuthenticatorTakesTheErrorPath() {
        Response response = new Response();
        new AccountManagerService().addAccount(response, "com.nobody.account", null, null, false, new Bundle());
        assertEquals(7, response.errorCode);
        assertNull(response.result);
    }

    @Test
    public void hookForwardsToTheService() throws Exception {
        Account carol = new Account("carol", TYPE);
        AccountManagerService.getInstance().addAccountExplicitly(carol, "secret", null);
        IAccountManager proxy = (IAccountManager) new AccountManagerHook().getProxy();
        assertEquals("secret", proxy.getPassword(carol));
    }

    /** The device's account service: keeps the arguments of the calls it gets. */
    public static class DeviceAccounts {
        final List<Object> args = new ArrayList<>();

        public void getAccountsByFeatures(IAccountManagerResponse response, String type, String[] features, String pkg) {
            args.addAll(Arrays.asList(features, pkg));
        }

        public void hasFeatures(IAccountManagerResponse response, Account account, String[] features, int userId, String pkg) {
            args.addAll(Arrays.asList(features, userId, pkg));
        }
    }

    @Test
    public void featureQueriesOfAnotherTypeReachTheDeviceWithTheirFeaturesAsTheHost() throws Exception {
        DeviceAccounts device = new DeviceAccounts();
        ShadowServiceManager.addBinderService(Context.ACCOUNT_SERVICE, IAccountManager.class,
                ReflectionHelpers.createDelegatingProxy(IAccountManager.class, device));
        IAccountManager proxy = (IAccountManager) new AccountManagerHook().getProxy();
        String[] features = {"f"};
        String host = RuntimeEnvironment.getApplication().getPackageName();
        proxy.getAccountsByFeatures(new Response(), "com.other.account", features, ClonedApp.PACKAGE);
        proxy.hasFeatures(new Response(), new Account("dave", "com.other.account"), features, 0, ClonedApp.PACKAGE);
        assertEquals(Arrays.asList(features, host, features, 0, host), device.args);
    }
}
