/*
 * Hooks the media_session manager service and, through createSession, wraps each newly created
 * session binder in a SessionHook so calls on that session are intercepted as well. SessionHook in
 * turn wraps controllers in SessionControllerHook, forming a three-level chain. Listener add and
 * remove calls and getSessions are registered with constant hooks.
 */
package com.welrovex.chaos.hook.audio.session;

import android.os.Build;
import android.os.IInterface;
import android.support.annotation.RequiresApi;

import com.welrovex.chaos.plugin.hook.base.ArgIndexHook;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.ConstantHook;

import java.lang.reflect.Method;
import java.util.ArrayList;

import ref.android.media.session.ISessionManagerStub;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaSessionHook extends BinderHook {

    public MediaSessionHook() {
        super(ISessionManagerStub.asInterface, "media_session");
    }

    public static void install(){
        // The created hook is not stored in any field here.
        new MediaSessionHook();
    }

    @Override
    public void registerHooks() {
        putHook("createSession", new CreateSessionHook());

        putHook("addSessionsListener", new ConstantHook(null));
        putHook("removeSessionsListener", new ConstantHook(null));

        // A single ArrayList is created when this method runs and handed to ConstantHook, so every
        // getSessions call shares that one object.
        putHook("getSessions", new ConstantHook(new ArrayList()));
    }

    @Override
    public String getServiceName() {
        return "media_session";
    }

    // Wraps the returned session binder in its own hook.
    private class CreateSessionHook extends ArgIndexHook {
        public CreateSessionHook() {
            super(0);
        }

        @Override
        public Object transformResult(Object who, Method method, Object[] args, Object result) {
            // A null result is returned unchanged. A non-null result is cast to IInterface without
            // a type check, so a value of another type would throw ClassCastException.
            if (result != null) {
                // A new SessionHook is built for each created session, and its proxy is returned
                // in place of the original binder.
                return new SessionHook((IInterface) result).getProxy();
            }
            super.transformResult(who, method, args, result);
            return result;
        }
    }
}
