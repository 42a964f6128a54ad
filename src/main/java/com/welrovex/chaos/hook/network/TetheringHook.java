/*
 * Hooks the tethering connector service, which is available from R on. isTetheringSupported
 * answers the result listener itself with TETHER_ERROR_NO_ERROR and ends with setResult(null). The
 * event callback register and unregister calls use last-argument hooks.
 */
package com.welrovex.chaos.hook.network;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.LastArgHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Method;

import ref.RefMethod;
import ref.android.net.IIntResultListener;
import ref.android.net.ITetheringConnectorStub;
import ref.android.net.TetheringManager;

@RequiresApi(Build.VERSION_CODES.R)
public class TetheringHook extends BinderHook {

    public TetheringHook() {
        super(ITetheringConnectorStub.asInterface, "tethering");
    }

    public static void install() {
        new TetheringHook();
    }

    @Override
    public void registerHooks() {
        // Reports success to the result listener instead of calling the service.
        putHook("isTetheringSupported", new MethodHook() {
            @Override
            public boolean shouldReplace(Object who, Method method, Object[] args) {
                // The listener is taken from the last argument. It is called only when there are
                // at least two arguments and the first is a String; if the listener is null or
                // onResult is unresolved, nothing is called.
                if (args != null && args.length >= 2 && args[0] instanceof String) {
                    if (args[args.length - 1] != null) {
                        RefMethod<Void> onResult = IIntResultListener.onResult;
                        if (onResult != null) {
                            // The code value is read from the TetheringManager holder on each
                            // call.
                            onResult.invoke(args[args.length - 1], TetheringManager.TETHER_ERROR_NO_ERROR.get());
                        }
                    }
                }
                // setResult(null) is returned in every case, whether or not the listener was
                // notified.
                return setResult(null);
            }
        });

        putHook("registerTetheringEventCallback", new LastArgHook());

        putHook("unregisterTetheringEventCallback", new LastArgHook());
    }

    @Override
    public String getServiceName() {
        return "tethering";
    }
}
