/*
 * Wraps the "persistent_data_block" binder service and hands its method table to
 * PersistentDataBlockHook.registerHooks, so both classes use one set of handlers; install builds
 * the hook only when the stub's asInterface reference is present.
 */
package com.welrovex.chaos.hook.clipboard;

import com.welrovex.chaos.hook.persistentdata.PersistentDataBlockHook;
import com.welrovex.chaos.plugin.hook.base.BinderHook;

import ref.android.sec.service.PersistentDataBlockServiceStub;

public class DataBlockHook extends BinderHook {

    public DataBlockHook() {
        super(PersistentDataBlockServiceStub.asInterface, "persistent_data_block");
    }

    public static void install() {
        if (PersistentDataBlockServiceStub.asInterface != null) {
            new DataBlockHook();
        }
    }

    @Override
    public void registerHooks() {
        PersistentDataBlockHook.registerHooks(this);
    }

    @Override
    public String getServiceName() {
        return "persistent_data_block";
    }
}
