package com.welrovex.chaos.plugin.hook.base;

import java.lang.reflect.Method;

/**
 * 替换多个参数
 */
public class ArgIndicesHook extends MethodHook {
    private int [] indices;
    public ArgIndicesHook(int ...indices) {
        this.indices = indices;
    }

    @Override
    public Object transformResult(Object who, Method method, Object[] args, Object result) {
        super.transformResult(who, method, args, result);

        return result;
    }

    @Override
    public boolean shouldReplace(Object who, Method method, Object[] args) {

        // Each index is resolved like replaceStringArg: negative counts from the end, out of range
        // is skipped, and only null or String values are replaced. Duplicate indices are harmless.
        if (args != null && indices != null) {
            for (int index : indices) {
                if (index < 0) {
                    index = args.length + index;
                }
                if (index >= 0 && index < args.length) {
                    if (args[index] == null || args[index] instanceof String) {
                        args[index] = getProcessName();
                    }
                }
            }
        }
        // This returns false, so the real method always runs with the rewritten array.
        return super.shouldReplace(who, method, args);
    }
}
