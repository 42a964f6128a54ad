package com.welrovex.chaos.plugin.hook.base;

import java.lang.reflect.Method;

import ref.com.android.internal.infra.AndroidFutureRef;

public class FutureResultHook extends ConstantHook {
    public FutureResultHook(Object value) {
        super(value);
    }

    @Override
    public boolean shouldReplace(Object who, Method method, Object[] args) {
        // ConstantHook has already stored the constant. If the method returns AndroidFuture, the
        // constant is wrapped in a completed future. On failure the bare constant stays as the
        // result.
        boolean ret = super.shouldReplace(who, method, args);
        if (com.welrovex.chaos.cache.compat.FeatureFlags.isFutureSupported()) {
            if (AndroidFutureRef.TYPE != null &&
                    method.getReturnType() == AndroidFutureRef.TYPE) {
                try {
                    if (AndroidFutureRef.completedFuture != null) {
                        Object future = AndroidFutureRef.completedFuture.invoke(getResult());
                        setResult(future);
                        ret = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }
}
