/*
 * Replaces the media router service interface in MediaRouter's static state with a BinderHook
 * proxy, and hooks client and router registration calls. install walks from sStatic to its value
 * and then to the mMediaRouterService field. It returns without creating a hook if any of these is
 * null. When the walk succeeds, the proxy is written back into the same static object.
 */
package com.welrovex.chaos.hook.audio;

import android.content.Context;
import android.os.IInterface;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.ArgIndexHook;

import ref.FieldRef;
import ref.ReferenceHolder;
import ref.android.media.MediaRouter;

public class MediaRouterHook extends BinderHook {

    static MediaRouterHook instance;

    public static String serviceName = Context.MEDIA_ROUTER_SERVICE;

    public MediaRouterHook(IInterface intf) {
        super(intf, serviceName);
    }

    public static void install() {
        // The returned manager is discarded; the call is made only before reading the static
        // state.
        CRuntime.hostContext.getSystemService(serviceName);

        ReferenceHolder sStatic = MediaRouter.sStatic;
        if (sStatic != null) {
            Object at = sStatic.get();
            if (at != null) {
                FieldRef<IInterface> mMediaRouterService = MediaRouter.Static.mMediaRouterService;
                if (mMediaRouterService != null) {
                    IInterface oriIntf = mMediaRouterService.get(at);

                    if (oriIntf == null) {
                        // With no original interface there is nothing to wrap, so instance keeps
                        // its previous value.
                        return;
                    }

                    // The proxy then replaces the field on the same static object through the same
                    // FieldRef.
                    instance = new MediaRouterHook(oriIntf);

                    // replace.
                    MediaRouter.Static.mMediaRouterService.set(at, instance.getProxy());
                }
            }
        }
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void registerHooks() {
        putHook("registerClientAsUser", new ArgIndexHook(1));


        // registerRouter2 and registerManager are added only on R and later, and both use argument
        // index 1, like registerClientAsUser.
        if (FeatureFlags.isAtLeastR()) {
            putHook("registerRouter2", new ArgIndexHook(1));

            putHook("registerManager", new ArgIndexHook(1));
        }
    }
}
