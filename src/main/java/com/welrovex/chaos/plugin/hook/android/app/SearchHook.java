package com.welrovex.chaos.plugin.hook.android.app;

import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import ref.android.app.SearchManagerRef;

/**
 * getSearchableInfo is registered with a MethodHook subclass that overrides nothing. Each install
 * call builds a new hook.
 */
public class SearchHook extends BinderHook {

    public SearchHook() {
        super(SearchManagerRef.asInterface, "search");
    }

    public static void install() {
        new SearchHook();
    }

    @Override
    public void registerHooks() {
        putHook("getSearchableInfo", new SearchInfoHook());
    }

    @Override
    public String getServiceName() {
        return "search";
    }

    private class SearchInfoHook extends MethodHook {}
}
