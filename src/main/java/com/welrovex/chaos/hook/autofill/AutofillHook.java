/*
 * Swaps a proxy of the autofill binder into the host AutofillManager and answers its session and
 * query calls inside the hook. Most methods get a fixed value. SessionMethodHook instead replies
 * through a ResultReceiver argument when the platform uses receiver callbacks, so a caller waiting
 * on that receiver still gets an answer. install does nothing when FeatureFlags reports no
 * autofill support.
 */
package com.welrovex.chaos.hook.autofill;

import android.os.Build;
import android.os.Bundle;
import android.os.IInterface;
import android.support.annotation.RequiresApi;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.ConstantHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.cache.compat.FeatureFlags;

import java.lang.reflect.Method;

import ref.android.view.autofill.AutofillManagerRef;
import ref.android.view.autofill.IAutoFillManagerStubRef;
import ref.com.android.internal.os.ResultReceiverRef;

@RequiresApi(api = Build.VERSION_CODES.O)
public class AutofillHook extends BinderHook{

    static AutofillHook sInstance;

    public AutofillHook(){
        super(IAutoFillManagerStubRef.asInterface, "autofill");
    }

    public static void install(){
        if (!FeatureFlags.supportsAutofill()) {
            return;
        }
        sInstance = new AutofillHook();
        // Any failure while getting the manager or setting the field is swallowed, which can leave
        // sInstance created but not placed in the manager.
        try {
            android.view.autofill.AutofillManager autofillManager = (android.view.autofill.AutofillManager) CRuntime.hostContext.getSystemService("autofill");
            IInterface autofillIBinder = sInstance.getProxy();

            if(AutofillManagerRef.mService != null){
                AutofillManagerRef.mService.set(autofillManager, autofillIBinder);
            }
        }catch(Throwable e){
        }

    }


    @Override
    public void registerHooks() {
        // One bundle, built once, is shared by every handler given it; it maps the receiver's
        // extra key to null.
        Bundle blankResultBundle = new Bundle();
        if(ResultReceiverRef.EXTRA != null) {
            blankResultBundle.putParcelable(ResultReceiverRef.EXTRA.get(), null);
        }
        // The arguments are the receiver index, the result code, the extras and the value returned
        // without a receiver. For example, startSession with a non-null argument 10 sends code 0
        // with no extras and returns null; otherwise it returns 0.
        putHook("addClient", new SessionMethodHook(3, 0, null, 0));
        putHook("startSession", new SessionMethodHook(10, 0, null, 0));
        putHook("restoreSession", new SessionMethodHook(3, 0, null, false));
        putHook("updateSession", new ConstantHook(null));
        putHook("updateOrRestartSession", new ConstantHook(0));
        putHook("finishSession", new ConstantHook(null));
        putHook("cancelSession", new ConstantHook(null));
        putHook("setAuthenticationResult",new ConstantHook(null));
        putHook("setHasCallback", new ConstantHook(null));
        putHook("disableOwnedAutofillServices", new ConstantHook(null));
        putHook("isServiceSupported", new SessionMethodHook(1, 0, null, false));
        putHook("isServiceEnabled", new SessionMethodHook(2, 0, null, false));
        putHook("getFillEventHistory", new SessionMethodHook(0, 0, blankResultBundle, null));
        putHook("getUserData", new SessionMethodHook(0, 0, blankResultBundle, null));
        putHook("getUserDataId", new SessionMethodHook(0, 0, blankResultBundle, null));
        putHook("setUserData", new ConstantHook(null));
        putHook("isFieldClassificationEnabled", new SessionMethodHook(0, 0, null, false));
        putHook("getAutofillServiceComponentName", new SessionMethodHook(0, 0, blankResultBundle, null));
        putHook("getAvailableFieldClassificationAlgorithms", new SessionMethodHook(0, 0, blankResultBundle, null));
        putHook("getDefaultFieldClassificationAlgorithm", new SessionMethodHook(0, 0, blankResultBundle, null));
        // Here the receiver is sent RESULT_CODE_NOT_SERVICE, and only when that constant can be
        // reflected is the method hooked at all.
        if (FeatureFlags.supportsResultReceiverCallbacks()){
            if(AutofillManagerRef.RESULT_CODE_NOT_SERVICE != null) {
                putHook("setAugmentedAutofillWhitelist", new SessionMethodHook(2, AutofillManagerRef.RESULT_CODE_NOT_SERVICE.get(), null, null));
            }
        }
    }

    @Override
    public String getServiceName() {
        return "autofill";
    }

    // Answers through the receiver argument when one is passed, otherwise returns the default result.
    class SessionMethodHook extends MethodHook{
        int clientIndex = -1;
        int messageCode = -1;
        Bundle extras = null;
        Object defaultResult = null;

        public SessionMethodHook(int clientIndex, int messageCode, Bundle extras, Object defaultResult) {
            this.clientIndex = clientIndex;
            this.messageCode = messageCode;
            this.extras = extras;
            this.defaultResult = defaultResult;
        }

        @Override
        public synchronized Object invokeHook(Object proxy, Method method, Object[] paramList) {
            // A clientIndex past the argument count, or a null receiver, falls back to
            // defaultResult. The lock is this handler instance, so different methods are not
            // serialized against each other.
            if(FeatureFlags.supportsResultReceiverCallbacks() && ResultReceiverRef.send != null
                && paramList.length > clientIndex && paramList[clientIndex] != null){
                ResultReceiverRef.send.invoke(paramList[clientIndex], messageCode, extras);
                return null;
            }else{
                return defaultResult;
            }
        }
    }
}
