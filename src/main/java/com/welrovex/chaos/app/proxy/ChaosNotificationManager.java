package com.welrovex.chaos.app.proxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.welrovex.chaos.host.ICNotificationManager;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.parcel.ActiveNotification;
import com.welrovex.chaos.parcel.NotificationInfo;
import com.welrovex.chaos.parcel.NotificationKey;
import com.welrovex.chaos.parcel.NotificationRecord;
import com.welrovex.chaos.plugin.hook.android.app.NotificationHook;

import java.lang.reflect.Field;

/**
 * The cloned app's side of the host's notification service: NotificationHook asks it under which
 * key a notification of the app is posted, cancelled or listed.
 */
public class ChaosNotificationManager extends ServiceProxy<ICNotificationManager> {
    public static final String SERVICE = "notification";
    // extras naming the cloned app's own package, id and tag of a posted notification
    public static final String EXTRA_PACKAGE = "chaos.notification.package";
    public static final String EXTRA_ID = "chaos.notification.id";
    public static final String EXTRA_TAG = "chaos.notification.tag";
    private static ChaosNotificationManager instance;

    private ChaosNotificationManager() {
        super(SERVICE);
    }

    public static synchronized ChaosNotificationManager getInstance() {
        if (instance == null) {
            instance = new ChaosNotificationManager();
        }
        return instance;
    }

    /** Marks the notification with the app's own key, so a click on it can be traced back. */
    public static void prepareNotification(String pkg, int id, String tag, Notification notification, boolean isUpdate) {
        notification.extras.putString(EXTRA_PACKAGE, pkg);
        notification.extras.putInt(EXTRA_ID, id);
        notification.extras.putString(EXTRA_TAG, tag);
    }

    /** Posts the notification on the cloned app's channel, which carries the prefix on the device. */
    public static void adjustNotification(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && NotificationHook.lacksPrefix(notification.getChannelId())) {
            try {
                Field field = Notification.class.getDeclaredField("mChannelId");
                field.setAccessible(true);
                field.set(notification, NotificationHook.getPrefix() + notification.getChannelId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The host service's version of the notification, or null when it keeps the given one. */
    public Notification replaceNotification(Object hookToken, Notification notification) {
        try {
            Notification adjusted = getBase().adjustNotification(CRuntime.pluginPackage, notification);
            return adjusted != notification ? adjusted : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    /** Creates the prefixed channel on the device when the app posts to one it never created. */
    public void ensureChannel(String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || channelId == null) {
            return;
        }
        String id = NotificationHook.lacksPrefix(channelId) ? NotificationHook.getPrefix() + channelId : channelId;
        try {
            if (getBase().getNotificationChannel(id) == null) {
                getBase().createNotificationChannel(new NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT));
            }
        } catch (RemoteException ignored) {
        }
    }

    public boolean hasChannelGroup(String groupId) {
        NotificationManager manager = (NotificationManager) CRuntime.hostContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && manager.getNotificationChannelGroup(groupId) != null;
    }

    public NotificationKey createNotificationKey(String pkg, int id, String tag, Notification notification, android.content.ComponentName component, IBinder token) {
        try {
            NotificationInfo info = getBase().enqueueNotification(pkg, id, tag, notification, component, token);
            return info != null ? new NotificationKey(info.postId, info.postTag) : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    /** The key the notification was posted under, which the service then forgets. */
    public NotificationKey getCancelKey(String pkg, int id, String tag) {
        try {
            NotificationInfo info = getBase().getNotificationInfo(pkg, id, tag);
            if (info == null) {
                return null;
            }
            getBase().cancelNotification(pkg, tag, id);
            return new NotificationKey(info.postId, info.postTag);
        } catch (RemoteException e) {
            return null;
        }
    }

    public void cancelNotification(String pkg, String tag, int id) {
        try {
            getBase().cancelNotification(pkg, tag, id);
        } catch (RemoteException ignored) {
        }
    }

    public void cancelAllNotifications(String pkg) {
        try {
            getBase().cancelAllNotifications(pkg);
        } catch (RemoteException ignored) {
        }
    }

    /** The app's own id and tag of a notification the device lists under postId and postTag. */
    public NotificationRecord getOriginalNotification(int postId, String postTag, String pkg) {
        try {
            ActiveNotification active = getBase().getActiveNotification(postId, pkg, postTag);
            return active != null ? new NotificationRecord(active.id, active.tag) : null;
        } catch (RemoteException e) {
            return null;
        }
    }
}
