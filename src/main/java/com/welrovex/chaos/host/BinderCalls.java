package com.welrovex.chaos.host;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Marshals the calls of an AIDL-style interface by method: one transaction code, the method's
 * name and parameter types first, then each argument. Interface-typed arguments travel as binders
 * and come back through the interface's Stub.asInterface.
 */
public class BinderCalls {

    static String key(Method method) {
        return method.getName() + Arrays.toString(method.getParameterTypes());
    }

    public static <T extends IInterface> T asInterface(IBinder binder, final String descriptor, Class<T> type) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(descriptor);
        if (type.isInstance(local)) {
            return type.cast(local);
        }
        final IBinder remote = binder;
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                if ("asBinder".equals(method.getName())) {
                    return remote;
                }
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(descriptor);
                    data.writeString(key(method));
                    Class<?>[] types = method.getParameterTypes();
                    for (int i = 0; i < types.length; i++) {
                        write(data, types[i], args[i]);
                    }
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                    return read(reply, method.getReturnType());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }));
    }

    public static boolean onTransact(Object target, Class<?> type, String descriptor, int code, Parcel data, Parcel reply) throws RemoteException {
        if (code != IBinder.FIRST_CALL_TRANSACTION) {
            return false;
        }
        data.enforceInterface(descriptor);
        String key = data.readString();
        for (Method method : type.getMethods()) {
            if (!key(method).equals(key)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = read(data, types[i]);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                reply.writeException(cause instanceof Exception ? (Exception) cause : new RuntimeException(cause));
                return true;
            } catch (IllegalAccessException e) {
                throw new RemoteException(e.toString());
            }
            reply.writeNoException();
            write(reply, method.getReturnType(), result);
            return true;
        }
        return false;
    }

    static void write(Parcel parcel, Class<?> type, Object value) {
        if (type == void.class) {
            return;
        }
        if (IInterface.class.isAssignableFrom(type)) {
            parcel.writeStrongBinder(value == null ? null : ((IInterface) value).asBinder());
        } else if (type == IBinder.class) {
            parcel.writeStrongBinder((IBinder) value);
        } else {
            parcel.writeValue(value);
        }
    }

    static Object read(Parcel parcel, Class<?> type) {
        if (type == void.class) {
            return null;
        }
        if (IInterface.class.isAssignableFrom(type)) {
            IBinder binder = parcel.readStrongBinder();
            try {
                return Class.forName(type.getName() + "$Stub", true, type.getClassLoader()).getMethod("asInterface", IBinder.class).invoke(null, binder);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (type == IBinder.class) {
            return parcel.readStrongBinder();
        }
        Object value = parcel.readValue(BinderCalls.class.getClassLoader());
        if (value instanceof Object[] && type.isArray() && !type.isInstance(value)) {
            Object[] items = (Object[]) value;
            Object array = Array.newInstance(type.getComponentType(), items.length);
            System.arraycopy(items, 0, array, 0, items.length);
            return array;
        }
        return value;
    }
}
