package com.welrovex.chaos.plugin.stub;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.welrovex.chaos.plugclient.Config;
import com.welrovex.chaos.app.proxy.ProcessManager;
import com.welrovex.chaos.cache.helper.CompatFlags;
import com.welrovex.chaos.cache.common.IntentUtils;
import com.welrovex.chaos.host.IServiceProxy;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.os.PermissionChecker;
import com.welrovex.chaos.os.StubIntent;
import com.welrovex.chaos.os.StubIntents;
import com.welrovex.chaos.plugin.stub.service.ServiceRecord;
import com.welrovex.chaos.plugin.stub.service.ServiceStubManager;

import java.util.HashMap;
import java.util.Map;

public class ServiceStub extends Service {
    private static final String TAG = ServiceStub.class.getSimpleName();

    boolean bound = false;

    public boolean allowStart(String message, StubIntent.StartInfo record) {
        if (Config.getInstance() != null && Config.getInstance().isPackageSet()) {
            return true;
        }
        int startRet = ProcessManager.getInstance().startProcess(record.info.packageName,
                record.info.processName,
                true,
                IntentUtils.describeService((ServiceInfo) record.info, record.intent));
        if (startRet >= 0) {
            Config.initWithPackage(CRuntime.uid, record.info.packageName, record.info.processName);
            return true;
        }
        return false;
    }

    private void ensureRegistered () {
        if (!bound) {
            bound = true;
            ServiceStubManager.getInstance().attachStub(this);
        }
    }

    public static class P0 extends ServiceStub {
    }

    public static class P1 extends ServiceStub {
    }

    public static class P2 extends ServiceStub {
    }

    public static class P3 extends ServiceStub {
    }

    public static class P4 extends ServiceStub {
    }

    public static class P5  extends ServiceStub {
    }

    public static class P6  extends ServiceStub {

    }

    public static class P7  extends ServiceStub {

    }

    public static class P8  extends ServiceStub {

    }

    public static class P9  extends ServiceStub {

    }

    public static class P10  extends ServiceStub {

    }

    public static class P11 extends ServiceStub {

    }

    public static class P12 extends ServiceStub {

    }

    public static class P13 extends ServiceStub {

    }

    public static class P14 extends ServiceStub {

    }

    public static class P15 extends ServiceStub {

    }

    public static class P16 extends ServiceStub {

    }

    public static class P17 extends ServiceStub {

    }

    public static class P18 extends ServiceStub {

    }

    public static class P19 extends ServiceStub {

    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            StubIntent.StartInfo pluginConnection = StubIntent.parseStart(intent);
            if (pluginConnection != null) {
                if (!allowStart("Service调试 占桩Service onBind() ", pluginConnection)) {
                    this.stopSelf();
                    return null;
                }

                ensureRegistered();

                if (!TextUtils.equals(pluginConnection.info.processName, CRuntime.plugProcess)) {
                    return null;
                }

                ServiceRecord connection = ServiceStubManager.getInstance().getRecord(pluginConnection.component, true);
                ServiceBinderProxy wrapper = null;
                if (ServiceStubManager.getInstance().getStartTime(pluginConnection.component) != 0L || connection.isCreated()) {
                    if (!connection.isCreated()) {
                        try {
                            connection.setService(ServiceStubManager.getInstance().createService((ServiceInfo) pluginConnection.info, pluginConnection.component, connection, 1));
                        } catch (Exception e) {
                        }
                    }

                    if (connection.isCreated()) {
                        try {
                            pluginConnection.intent.setExtrasClassLoader(connection.getService().getClassLoader());
                            IBinder binder = connection.bind(intent.getType(), pluginConnection.intent);
                            ServiceBinderProxy proxy = new ServiceBinderProxy(pluginConnection.component, binder);
                            wrapper = proxy;
                        } catch (Exception e) {
                        }
                    }
                }

                return wrapper;
            }
        }

        return null;
    }

    static class ServiceBinderProxy extends IServiceProxy.Stub {
        private static Map<String, BinderWrapper> wrapperFactories;

        private ComponentName component;
        private IBinder binder;

        static {
            wrapperFactories = new HashMap<>();
            registerWrappers();
        }

        public ServiceBinderProxy(ComponentName name, IBinder binder) {
            this.component = name;
            this.binder = binder;

            if (binder != null && binder instanceof Binder) {
                Binder b = (Binder) binder;

                BinderWrapper wrapper = wrapperFactories.get(b.getInterfaceDescriptor());
                if (wrapper != null) {
                    this.binder = wrapper.wrap(b);
                }
            }
        }

        private static void registerWrappers() {
            wrapperFactories.put("android.accounts.IAccountAuthenticator", new BinderWrapperFactory());
        }

        static class BinderWrapperFactory implements BinderWrapper {

            @Override
            public Binder wrap(Binder binder) {
                return new CallingIdentityBinder(android.os.Process.SYSTEM_UID, binder);
            }
        }

        @Override
        public ComponentName getComponent() {
            return this.component;
        }

        @Override
        public IBinder getIntf() {
            return this.binder;
        }
    }

    private interface BinderWrapper {
        Binder wrap(Binder binder);
    }

    /**
     * 以指定 uid 的调用身份调用目标Binder
     */
    private static class CallingIdentityBinder extends Binder {
        private Binder target;
        private long callingIdentity; // 高32位是uid，低32位是pid

        public CallingIdentityBinder(int uid, Binder binder) {
            this.callingIdentity = ((long) uid << 32) | android.os.Process.myPid();

            this.target = binder;
        }
        @Override
        public void attachInterface(IInterface owner, String descriptor) {
            target.attachInterface(owner, descriptor);
        }

        @Override
        public String getInterfaceDescriptor() {
            return target.getInterfaceDescriptor();
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            long token = Binder.clearCallingIdentity();

            try {
                Binder.restoreCallingIdentity(callingIdentity);

                return target.transact(code, data, reply, flags);
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return target.queryLocalInterface(descriptor);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {

        if (Config.getInstance().isPackageSet()) {
            if (intent != null) {
                StubIntent.UnbindInfo result = StubIntent.parseUnbind(intent);
                if (result != null) {
                    try {
                        ServiceStubManager.getInstance().unbind(intent.getType(), result.component, result.token);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureRegistered();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String msgPreFix = "Service调试 onStartCommand[" + startId + "]" + "(" + flags + ")";

        if (intent != null) {
            StubIntent.StartInfo pluginConnection = StubIntent.parseStart(intent);
            if (pluginConnection != null) {
                if (!allowStart(msgPreFix, pluginConnection)) {
                    this.stopSelf();
                    return START_NOT_STICKY;
                }

                ensureRegistered();

                Intent innerIntent = pluginConnection.intent;
                if (innerIntent != null) {
                    String action = innerIntent.getAction();
                    if (action != null && action.startsWith("com.google.android.chimera") && !PermissionChecker.isAllowed(action)) {
                        return START_NOT_STICKY;
                    }
                }

                if (!TextUtils.equals(pluginConnection.info.processName, CRuntime.plugProcess)) {
                    ProcessManager.getInstance().startService(pluginConnection.intent);
                } else {
                    ServiceRecord connection = ServiceStubManager.getInstance().getRecord(pluginConnection.component, true);
                    if (!connection.isCreated()) {
                        try {
                            connection.setService(ServiceStubManager.getInstance().createService((ServiceInfo) pluginConnection.info, pluginConnection.component, connection, 0));
                        } catch (Exception e) {
                        }
                    }

                    if (connection.isCreated()) {
                        connection.setStarted(true);
                        connection.increaseStartId();

                        if (CompatFlags.sealedWorkaround && "com.inka.appsealing.AppSealingIPService".equals(connection.getService().getClass().getCanonicalName())) {
                            return START_NOT_STICKY;
                        }

                        int result = START_NOT_STICKY;
                        try {
                            Service service = connection.getService();

                            Intent innerIntent1 = pluginConnection.intent;
                            IntentUtils.prepareExtras(innerIntent1, connection.getService().getClassLoader());
                            StubIntents.unwrapPendingExtras(innerIntent1, connection.getService().getClassLoader());

                            result = service.onStartCommand(innerIntent1, flags, connection.getStartId());
                        } catch (Throwable e) {
                        }

                        if (result == START_STICKY) {
                            result = START_REDELIVER_INTENT;
                        }

                        return result;
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }
}
