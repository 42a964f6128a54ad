package com.welrovex.chaos.plugin.hook.base;

/**
 * Rewrites argument 0 when it is null or a String.
 */
public class FirstArgHook extends ArgIndexHook {
    public FirstArgHook() {
        super(0);
    }
}
