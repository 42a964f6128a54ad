/*
 * Maps provider authority names to factories that wrap a provider's IInterface in a matching hook
 * proxy. The static block fills the map once, keyed by exact authority strings. wrap looks the
 * name up and falls back to DefaultProviderHook for a null or unknown name. The downloads factory
 * first asks DownloadInfoManager for a replacement binder and wraps that when one is returned.
 * redirectUri passes URIs through InnerProviderProxy.wrapUri.
 */
package com.welrovex.chaos.hook.idprovider;

import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.util.ArrayMap;

import com.welrovex.chaos.app.proxy.DownloadInfoManager;
import com.welrovex.chaos.host.provider.InnerProviderProxy;

public class ProviderHookRegistry {
    /**
     * Keyed by exact authority string; a name absent from this map gets the default hook.
     */
    public final static ArrayMap<String, HookFactory> factories = new ArrayMap<>();

    static {
        // Both settings authorities get a SettingsProxy.
        factories.put("settings", new HookFactory() {
            @Override
            public IInterface wrap(IInterface base) {
                return new SettingsProxy(base, "media").getProxy();
            }
        });

        factories.put("com.oplus.appplatform.settings", new HookFactory() {
            @Override
            public IInterface wrap(IInterface base) {
                return new SettingsProxy(base, "media").getProxy();
            }
        });

        factories.put("downloads", new HookFactory() {
            @Override
            public IInterface wrap(IInterface base) {
                try {
                    // getProviderBinder receives the original binder. A non-null answer becomes
                    // the new base through ContentProvider's asInterface. On null or any
                    // exception, the original base is wrapped.
                    IBinder binder = DownloadInfoManager.get().getProviderBinder(base.asBinder());
                    if(binder != null) {
                        base = ref.android.content.ContentProviderRef.asInterface.invoke(binder);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return new DownloadsProviderHook(base, "downloads").getProxy();
            }
        });

        // Keyed by the proxy class's own authority constant.
        factories.put(VivoIdProxy.providerAuthority, new HookFactory() {
            @Override
            public IInterface wrap(IInterface base) {
                return new VivoIdProxy(base, VivoIdProxy.providerAuthority).getProxy();
            }
        });

        factories.put(MiuiIdProvider.authority, new HookFactory() {
            @Override
            public IInterface wrap(IInterface base) {
                return new MiuiIdProvider(base, MiuiIdProvider.authority).getProxy();
            }
        });

        factories.put("media", new HookFactory() {
            @Override
            public IInterface wrap(IInterface base) {
                return new DefaultProviderHook(base, "media").getProxy();
            }
        });

        // Each personal-data authority gets a UserDataProviderHook given its own name.
        factories.put("call_log", new HookFactory() {
            @Override
            public IInterface wrap(IInterface base) {
                return new UserDataProviderHook(base, "call_log").getProxy();
            }
        });

        factories.put("sms", new HookFactory() {
            @Override
            public IInterface wrap(IInterface base) {
                return new UserDataProviderHook(base, "sms").getProxy();
            }
        });
        factories.put("mms", new HookFactory() {
            @Override
            public IInterface wrap(IInterface base) {
                return new UserDataProviderHook(base, "mms").getProxy();
            }
        });
        factories.put("mms-sms", new HookFactory() {
            @Override
            public IInterface wrap(IInterface base) {
                return new UserDataProviderHook(base, "mms-sms").getProxy();
            }
        });
        factories.put("mms-setting", new HookFactory() {
            @Override
            public IInterface wrap(IInterface base) {
                return new UserDataProviderHook(base, "mms-setting").getProxy();
            }
        });
        factories.put("sms-recog", new HookFactory() {
            @Override
            public IInterface wrap(IInterface base) {
                return new UserDataProviderHook(base, "sms-recog").getProxy();
            }
        });
        factories.put("calendar", new HookFactory() {
            @Override
            public IInterface wrap(IInterface base) {
                return new UserDataProviderHook(base, "calendar").getProxy();
            }
        });
    }

    /**
     * A null name skips the lookup and still gets a DefaultProviderHook.
     */
    public static IInterface wrap(String name, IInterface base) {
        if (name != null) {
            HookFactory factory = factories.get(name);
            if(factory != null) {
                return factory.wrap(base);
            }
        }
        return new DefaultProviderHook(base, name).getProxy();
    }

    public static Uri redirectUri(ProviderInfo info, Uri uri) {
        // info is dereferenced here, so it must not be null.
        Uri redirectedUri = InnerProviderProxy.wrapUri(info.authority, uri);
        return redirectedUri;
    }

    /**
     * Single-method factory turning a provider interface into its hooked proxy.
     */
    private static abstract class HookFactory {
        public abstract IInterface wrap(IInterface base);
    }
}
