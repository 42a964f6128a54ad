package com.welrovex.chaos.app.proxy;

import android.os.IBinder;
import android.os.IInterface;

import com.welrovex.chaos.host.provider.ServiceProvider;

import java.lang.reflect.ParameterizedType;

/**
 * Client side of a host service: fetches the service's binder by name through ServiceProvider
 * and keeps the interface until the binder dies.
 */
public abstract class ServiceProxy<T extends IInterface> {
    private final String name;
    private T base;

    protected ServiceProxy(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public synchronized T getBase() {
        if (base == null || !base.asBinder().isBinderAlive()) {
            IBinder binder = ServiceProvider.getService(name);
            if (binder == null) {
                return null;
            }
            Class<?> type = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            try {
                base = (T) Class.forName(type.getName() + "$Stub", true, type.getClassLoader()).getMethod("asInterface", IBinder.class).invoke(null, binder);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return base;
    }
}
