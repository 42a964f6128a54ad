package com.welrovex.chaos.plugin.hook.base;

import java.lang.reflect.Method;

public class ArgIndexHook extends MethodHook {
    private int argIndex;

    public ArgIndexHook(int index) {
        this.argIndex = index;
    }

    @Override
    public Object transformResult(Object who, Method method, Object[] args, Object result) {
        super.transformResult(who, method, args, result);
        return result;
    }

    @Override
    public boolean shouldReplace(Object who, Method method, Object[] args) {
        // Args are rewritten in place; the false from super then lets the real method run with
        // them.
        replaceStringArg(args, argIndex);
        return super.shouldReplace(who, method, args);
    }
}
