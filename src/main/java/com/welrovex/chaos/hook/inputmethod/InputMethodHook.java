/*
 * Wraps the host's existing input-method binder in a proxy and rewrites the package name that
 * EditorInfo arguments carry on input-start and focus calls. install reads the current service
 * from the host InputMethodManager, builds the hook around it and writes the proxy back. Where the
 * platform has a global service cache, the proxy is written there as well. All three registered
 * methods use EditorInfoHook, which edits the argument and then defers to the base behavior.
 */
package com.welrovex.chaos.hook.inputmethod;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.IInterface;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.cache.util.ArgumentFinder;

import java.lang.reflect.Method;

import ref.FieldRef;
import ref.android.view.inputmethod.InputMethodGlobalRef;
import ref.android.view.inputmethod.InputMethodManagerRef;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class InputMethodHook extends BinderHook {

    static InputMethodHook sInstance;
    static String serviceName = "input_method";

    public InputMethodHook(IInterface base) {
        super(base, serviceName);
    }

    public static void install(){
        InputMethodManager inputManager = (InputMethodManager) CRuntime.hostContext.getSystemService(serviceName);
        FieldRef<IInterface> mService = InputMethodManagerRef.mService;
        // When the field is missing or holds no service, nothing is installed and sInstance is not
        // set.
        if(mService != null){
            IInterface iinputMethodManager = mService.get(inputManager);
            if(iinputMethodManager != null){
                sInstance = new InputMethodHook(iinputMethodManager);
                InputMethodManagerRef.mService.set(inputManager, sInstance.getProxy());

                if (FeatureFlags.supportsInputMethodServiceCache()){
                    if(InputMethodGlobalRef.sServiceCache != null){
                        InputMethodGlobalRef.sServiceCache.set(sInstance.getProxy());
                    }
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
         putHook("startInput", new EditorInfoHook());
         putHook("windowGainedFocus", new EditorInfoHook());
         putHook("startInputOrWindowGainedFocus", new EditorInfoHook());
    }


    // Rewrites the package name of the EditorInfo argument to the host package.
    class EditorInfoHook extends MethodHook{

        @Override
        public boolean shouldReplace(Object proxy, Method method, Object[] paramList) {
            // ArgumentFinder gives -1 when no argument is an EditorInfo, and then nothing is
            // changed.
            int idx = ArgumentFinder.indexOfType(paramList, EditorInfo.class);
            if(idx != -1){
                EditorInfo info = (EditorInfo) paramList[idx];
                if(info != null){
                    // The object is edited in place, so the caller's own EditorInfo also holds the
                    // host package afterwards.
                    info.packageName = CRuntime.packageName;
                }
            }

            return super.shouldReplace(proxy, method, paramList);
        }

    }
}
