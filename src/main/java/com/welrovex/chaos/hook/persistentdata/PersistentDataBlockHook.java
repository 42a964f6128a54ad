/*
 * Answers seven persistent data block methods from DataBlockManager: write, read, wipe, both size
 * queries and the OEM unlock get and set. These calls are handled locally. The static
 * registerHooks lets another BinderHook, such as DataBlockHook, take the same handler set, and the
 * instance override applies it to this hook.
 */
package com.welrovex.chaos.hook.persistentdata;

import com.welrovex.chaos.app.proxy.DataBlockManager;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Method;

import ref.android.service.persistentdata.PersistentDataBlockStub;

public class PersistentDataBlockHook extends BinderHook {
    static PersistentDataBlockHook instance;

    public PersistentDataBlockHook() {
        super(PersistentDataBlockStub.asInterface, "persistent_data_block");
    }

    /**
     * Static so any BinderHook can take these handlers; each is registered under its binder method
     * name.
     */
    public static void registerHooks(BinderHook hook) {
        hook.putHook("write", new WriteHook());
        hook.putHook("read", new ReadHook());
        hook.putHook("wipe", new WipeHook());
        hook.putHook("getDataBlockSize", new DataBlockSizeHook());
        hook.putHook("getMaximumDataBlockSize", new DataBlockMaxSizeHook());
        hook.putHook("setOemUnlockEnabled", new OemUnlockSetHook());
        hook.putHook("getOemUnlockEnabled", new OemUnlockGetHook());
    }

    public static void install() {
        // The created hook is kept in the static instance field.
        instance = new PersistentDataBlockHook();
    }

    @Override
    public void registerHooks() {
        registerHooks(this);
    }

    @Override
    public String getServiceName() {
        return "persistent_data_block";
    }

    private static class ReadHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            // The stored block returned by DataBlockManager becomes the call's result.
            setResult(DataBlockManager.get().read());
            return true;
        }
    }

    private static class WipeHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            DataBlockManager.get().wipe();
            // wipe and setOemUnlockEnabled have no return value to give, so null is set as the
            // result after the local change.
            setResult(null);
            return true;
        }
    }

    private static class WriteHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            // The byte array at args[0] is written, and DataBlockManager's return value is the
            // result. With no arguments, shouldReplace returns false and no result is set.
            if (args != null && args.length > 0) {
                setResult(DataBlockManager.get().write((byte[]) args[0]));
                return true;
            }
            return false;
        }
    }

    private static class DataBlockSizeHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            setResult(DataBlockManager.get().getDataBlockSize());
            return true;
        }
    }

    private static class DataBlockMaxSizeHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            setResult(DataBlockManager.get().getMaximumDataBlockSize());
            return true;
        }
    }

    private static class OemUnlockSetHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            // Replaced only when args[0] is a Boolean; any other shape returns false.
            if (args != null && args.length > 0 && args[0] instanceof Boolean) {
                DataBlockManager.get().setOemUnlockEnabled((Boolean) args[0]);
                setResult(null);
                return true;
            }
            return false;
        }
    }

    private static class OemUnlockGetHook extends MethodHook {
        @Override
        public boolean shouldReplace(Object who, Method method, Object[] args) {
            setResult(DataBlockManager.get().getOemUnlockEnabled());
            return true;
        }
    }
}
