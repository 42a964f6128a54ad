package com.welrovex.chaos.plugin.hook.base;

/**
 * Index -1 resolves to args.length - 1, the last argument.
 */
public class LastArgHook extends ArgIndexHook {
    public LastArgHook() {
        super(-1);
    }
}
