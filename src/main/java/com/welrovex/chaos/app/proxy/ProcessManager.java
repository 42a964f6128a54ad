package com.welrovex.chaos.app.proxy;

import android.content.Intent;
import android.os.RemoteException;

import com.welrovex.chaos.host.ICActivityManager;
import com.welrovex.chaos.host.provider.ServiceProvider;

/**
 * The stub services' way to the engine's activity manager: starts the cloned app's process for a
 * service, or hands a service start on to the process the service runs in.
 */
public class ProcessManager extends ServiceProxy<ICActivityManager> {
    private static ProcessManager instance;

    private ProcessManager() {
        super(ServiceProvider.ACTIVITY);
    }

    public static synchronized ProcessManager getInstance() {
        if (instance == null) {
            instance = new ProcessManager();
        }
        return instance;
    }

    /**
     * Returns the slot of the app's process (started when createProcess is set), or a negative
     * value when there is none; a remote failure gives -1.
     */
    public int startProcess(String packageName, String processName, boolean createProcess, String reason) {
        try {
            return getBase().checkPermission(packageName, processName, createProcess, reason);
        } catch (RemoteException e) {
        }
        return -1;
    }

    /** Lets the activity manager route the service start to the stub of the service's process. */
    public void startService(Intent intent) {
        try {
            getBase().handleIntent(intent);
        } catch (RemoteException e) {
        }
    }
}
