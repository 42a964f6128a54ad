package com.welrovex.chaos.parcel;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.IPackageInstallerCallback;
import android.content.pm.IPackageInstallerSession;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.text.TextUtils;

import com.welrovex.chaos.host.ICPackageInstaller;
import com.welrovex.chaos.host.packages.PackageCacheService;
import com.welrovex.chaos.os.CRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The virtual space's package installer (host service "installer"). An install is a session:
 * PackageCacheService's observer thread reads the package name from the archive
 * (onInstallPrepared), the package is installed from the device's copy, and the result goes to
 * the request's observers and the registered callbacks (onInstallCompleted). A package the
 * device lacks fails, and the system installer is opened for its archive.
 */
public class InstallManager extends ICPackageInstaller.PackageInstallerStub {
    private static InstallManager sInstance;

    private final Map<Integer, SessionInfo> sessions = new TreeMap<>();
    private final List<InstallRequest> requests = new ArrayList<>();
    private final List<IPackageInstallerCallback> callbacks = new ArrayList<>();
    private final Map<IPackageInstallerCallback, String> callbackPackages = new HashMap<>();
    private int nextSessionId = 1;

    public static synchronized InstallManager getInstance() {
        if (sInstance == null) {
            sInstance = new InstallManager();
        }
        return sInstance;
    }

    /**
     * Starts installing params' archive or package; returns the session id, or -1 when params
     * names neither.
     */
    @Override
    public int installPackage(InstallParams params, String name, String value) {
        if (params == null || (TextUtils.isEmpty(params.apkPath) && TextUtils.isEmpty(params.packageName))) {
            return -1;
        }
        SessionInfo session;
        synchronized (sessions) {
            session = new SessionInfo(nextSessionId++, name);
            session.packageName = params.packageName;
            session.apkPath = params.apkPath;
            session.appLabel = value;
            session.active = true;
            sessions.put(session.sessionId, session);
        }
        InstallRequest request = new InstallRequest(session.sessionId, params.packageName, params.apkPath);
        synchronized (requests) {
            requests.add(request);
        }
        for (IPackageInstallerCallback callback : callbacksFor(session.packageName)) {
            try {
                callback.onSessionCreated(session.sessionId);
            } catch (RemoteException ignored) {
            }
        }
        PackageCacheService.getInstance().postInstallPrepare(request);
        return session.sessionId;
    }

    private InstallRequest findRequest(String packageName) {
        synchronized (requests) {
            for (InstallRequest r : requests) {
                if (TextUtils.equals(r.packageName, packageName)) {
                    return r;
                }
            }
        }
        return null;
    }

    /** The package name is known: install it from the device's copy. */
    public void onInstallPrepared(String packageName) {
        InstallRequest request = findRequest(packageName);
        if (request == null) {
            return;
        }
        request.returnCode = packageName == null ? 2 : PackageCacheService.getInstance().installPackage(packageName);
        if (request.returnCode == 0) {
            PackageCacheService.getInstance().postInstallCompleted(request);
        } else {
            PackageCacheService.getInstance().postInstallFailure(request);
            onInstallCompleted(packageName, request.returnCode);
        }
    }

    /** Ends the package's install: its session finishes and the observers learn the result. */
    public void onInstallCompleted(String packageName, int returnCode) {
        InstallRequest request = findRequest(packageName);
        if (request == null) {
            return;
        }
        synchronized (requests) {
            requests.remove(request);
        }
        boolean success = returnCode == 0;
        SessionInfo session;
        synchronized (sessions) {
            session = sessions.get(request.sessionId);
        }
        if (session != null) {
            session.packageName = packageName;
            session.active = false;
            session.finished = true;
            session.success = success;
        }
        if (success) {
            try {
                if (request.installObserver2 != null) {
                    request.installObserver2.onPackageInstalled(packageName, INSTALL_SUCCEEDED, "", null);
                }
                if (request.installObserver != null) {
                    request.installObserver.packageInstalled(packageName, INSTALL_SUCCEEDED);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        for (IPackageInstallerCallback callback : callbacksFor(packageName)) {
            try {
                callback.onSessionFinished(request.sessionId, success);
            } catch (RemoteException ignored) {
            }
        }
    }

    // PackageManager.INSTALL_SUCCEEDED
    private static final int INSTALL_SUCCEEDED = 1;

    private List<IPackageInstallerCallback> callbacksFor(String packageName) {
        List<IPackageInstallerCallback> list = new ArrayList<>();
        synchronized (callbacks) {
            for (IPackageInstallerCallback callback : callbacks) {
                String only = callbackPackages.get(callback);
                if (only == null || only.equals(packageName)) {
                    list.add(callback);
                }
            }
        }
        return list;
    }

    @Override
    public void setFlag(int sessionId, boolean flag) {
        SessionInfo session = getPackageInfo(sessionId);
        if (session != null && session.active != flag) {
            session.active = flag;
            for (IPackageInstallerCallback callback : callbacksFor(session.packageName)) {
                try {
                    callback.onSessionActiveChanged(sessionId, flag);
                } catch (RemoteException ignored) {
                }
            }
        }
    }

    @Override
    public void registerCallback(IPackageInstallerCallback callback) {
        registerCallbackForPackage(callback, null);
    }

    @Override
    public void registerCallbackForPackage(IPackageInstallerCallback callback, String packageName) {
        if (callback == null) {
            return;
        }
        synchronized (callbacks) {
            callbacks.add(callback);
            if (packageName != null) {
                callbackPackages.put(callback, packageName);
            }
        }
    }

    @Override
    public List<SessionInfo> getPackageList() {
        synchronized (sessions) {
            return new ArrayList<>(sessions.values());
        }
    }

    @Override
    public SessionInfo getPackageInfo(int sessionId) {
        synchronized (sessions) {
            return sessions.get(sessionId);
        }
    }

    /**
     * Opens a session for an installer; the archive comes later through installPackage. No
     * writer binder is handed out, so the caller gets null.
     */
    @Override
    public IPackageInstallerSession createSession(int sessionId, String name) {
        synchronized (sessions) {
            if (!sessions.containsKey(sessionId)) {
                sessions.put(sessionId, new SessionInfo(sessionId, name));
                nextSessionId = Math.max(nextSessionId, sessionId + 1);
            }
        }
        return null;
    }

    /**
     * Removes the package from the virtual space; the sender, when given, gets
     * PackageInstaller.EXTRA_STATUS (STATUS_SUCCESS, or STATUS_FAILURE for an unknown package).
     */
    @Override
    public void uninstall(String packageName, IntentSender sender) {
        boolean removed = PackageCacheService.getInstance().isInstalled(packageName)
                && PackageCacheService.getInstance().removePackage(packageName);
        if (sender != null) {
            Intent fillIn = new Intent();
            fillIn.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
            fillIn.putExtra(PackageInstaller.EXTRA_STATUS, removed ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE);
            try {
                sender.sendIntent(CRuntime.hostContext, 0, fillIn, null, null);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public List<SessionInfo> getPackageSessions(String packageName) {
        List<SessionInfo> list = new ArrayList<>();
        synchronized (sessions) {
            for (SessionInfo session : sessions.values()) {
                if (TextUtils.equals(session.packageName, packageName)) {
                    list.add(session);
                }
            }
        }
        return list;
    }

    @Override
    public void updateSessionIcon(int sessionId, Bitmap icon, String name) {
        SessionInfo session = getPackageInfo(sessionId);
        if (session != null) {
            session.appIcon = icon;
            for (IPackageInstallerCallback callback : callbacksFor(session.packageName)) {
                try {
                    callback.onSessionBadgingChanged(sessionId);
                } catch (RemoteException ignored) {
                }
            }
        }
    }

    @Override
    public void setAppLabel(int sessionId, String label, String name) {
        SessionInfo session = getPackageInfo(sessionId);
        if (session != null) {
            session.appLabel = label;
        }
    }

    @Override
    public void abandonSession(int sessionId, String name) {
        SessionInfo session;
        synchronized (sessions) {
            session = sessions.remove(sessionId);
        }
        if (session != null) {
            for (IPackageInstallerCallback callback : callbacksFor(session.packageName)) {
                try {
                    callback.onSessionFinished(sessionId, false);
                } catch (RemoteException ignored) {
                }
            }
        }
    }
}
