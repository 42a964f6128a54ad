/*
 * Registers a hook for each provider binder method, each one an AttributionSourceHook so that the
 * attribution argument names the host package. Query and insert turn failures into null for
 * certain authorities. Call answers one badge request without reaching the provider and swallows
 * failures when getPluginPackage returns one package. Refresh and the async canonicalize pair are
 * registered only where the platform flags report them.
 */
package com.welrovex.chaos.hook.idprovider;

import android.net.Uri;
import android.os.IInterface;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.plugin.hook.base.BinderHook;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ExternalProviderHook extends BinderHook {

    public ExternalProviderHook(IInterface mBase, String name) {
        super(mBase, "IExternalProvider");
    }

    @Override
    public void registerHooks() {
        putHook("query", new AttributionSourceHook() {
            @Override
            public synchronized Object invokeHook(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    return super.invokeHook(proxy, method, args);
                } catch (Throwable e) {
                    // Failed queries to these providers yield no cursor instead of an error.
                    int index = findArgIndexFrom(args, Uri.class, 0);
                    if(index >= 0) {
                        Uri uri = (Uri) args[index];
                        String auth = uri.getAuthority();
                        if ("com.google.android.gms.phenotype".equals(auth)) {
                            return null;
                        } else if(auth.startsWith("com.huawei.hms")) {
                            return null;
                        }
                    }
                    // Otherwise the error is rethrown, unwrapped from InvocationTargetException so
                    // that callers see the provider's own exception.
                    if(e instanceof InvocationTargetException) {
                        throw e.getCause();
                    }else {
                        throw e;

                    }
                }
            }
        });

        putHook("insert", new AttributionSourceHook() {
            @Override
            public synchronized Object invokeHook(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    return super.invokeHook(proxy, method, args);
                } catch (Exception e) {
                    e.printStackTrace();
                    int index = findArgIndexFrom(args, Uri.class, 0);
                    // Only inserts to this authority turn a failure into a null result; every
                    // other failure is rethrown after printing.
                    if(index != -1 && "com.google.settings".equals(((Uri)args[index]).getAuthority())) {
                        return null;
                    }
                    throw e;
                }
            }
        });
        putHook("bulkInsert", new AttributionSourceHook());
        putHook("delete", new AttributionSourceHook());
        putHook("update", new AttributionSourceHook());
        putHook("openFile", new AttributionSourceHook());
        putHook("openAssetFile", new AttributionSourceHook());
        putHook("applyBatch", new AttributionSourceHook());
        putHook("call", new AttributionSourceHook() {
            @Override
            public boolean shouldReplace(Object proxy, Method method, Object[] args) {
                // Argument positions depend on the platform's call signature.
                int packageIndex = FeatureFlags.hasAttributionSource() ? 2 : (FeatureFlags.hasExtendedCallArgs() ? 3 : 1);
                int methodIndex = FeatureFlags.hasAttributionSource() ? 3 : (FeatureFlags.hasExtendedCallArgs() ? 4 : 2);
                String ble = null;
                if(args.length > packageIndex && args[packageIndex] instanceof String) {
                    ble = (String) args[packageIndex];
                }
                String meth = null;
                if(args.length > methodIndex && args[methodIndex] instanceof String) {
                    meth = (String) args[methodIndex];
                }
                // This pair gets a null result without reaching the provider, and shouldReplace
                // returns what setResult returns.
                if("com.android.badge".equals(ble) && "getShortcutList".equals(meth)) {
                    return setResult(null);
                }
                // Every other call takes the normal attribution rewrite.
                return super.shouldReplace(proxy, method, args);
            }

            @Override
            public synchronized Object invokeHook(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    return super.invokeHook(proxy, method, args);
                } catch (Exception e) {
                    // Call failures become null only when getPluginPackage returns the package named
                    // here.
                    if("com.google.android.gms".equals(getPluginPackage())) {
                        e.printStackTrace();
                        return null;
                    }else {
                        throw e;
                    }
                }
            }
        });
        putHook("canonicalize", new AttributionSourceHook());
        putHook("uncanonicalize", new AttributionSourceHook());
        putHook("openTypedAssetFile", new AttributionSourceHook());
        // Registered only where the platform flag reports the method.
        if(FeatureFlags.hasProviderRefresh()) {
            putHook("refresh", new AttributionSourceHook());
        }
        // The same flag that moves the call argument positions also gates the async canonicalize
        // methods.
        if(FeatureFlags.hasAttributionSource()) {
            putHook("canonicalizeAsync", new AttributionSourceHook());
            putHook("uncanonicalizeAsync", new AttributionSourceHook());
        }
    }
}
