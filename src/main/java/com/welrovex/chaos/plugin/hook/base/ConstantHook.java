package com.welrovex.chaos.plugin.hook.base;

import java.lang.reflect.Method;

public class ConstantHook extends MethodHook {
    private Object constant;

    public ConstantHook(Object value) {
        this.constant = value;
    }

    @Override
    public boolean shouldReplace(Object who, Method method, Object[] args) {
        // The real service is never called; the stored value is returned as-is, including null.
        setResult(constant);
        return true;
    }
}
