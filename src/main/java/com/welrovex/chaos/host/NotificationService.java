package com.welrovex.chaos.host;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.IBinder;
import android.text.TextUtils;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.parcel.ActiveNotification;
import com.welrovex.chaos.parcel.NotificationInfo;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the cloned apps' notifications by their own key (package, tag, id) and hands out the
 * distinct id and tag each is posted under on the device, which the host app posts them as.
 */
public class NotificationService extends ICNotificationManager.Stub {
    private static NotificationService instance;
    private final Map<String, NotificationInfo> records = new LinkedHashMap<String, NotificationInfo>();
    private final Map<String, Notification> notifications = new LinkedHashMap<String, Notification>();
    private int nextPostId = 1;

    public static synchronized NotificationService getInstance() {
        if (instance == null) {
            instance = new NotificationService();
        }
        return instance;
    }

    private static String key(String pkg, String tag, int id) {
        return pkg + "|" + tag + "|" + id;
    }

    private NotificationManager hostManager() {
        return (NotificationManager) CRuntime.hostContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public synchronized NotificationInfo enqueueNotification(String pkgName, int id, String tag, Notification notification, ComponentName componentName, IBinder token) {
        String key = key(pkgName, tag, id);
        NotificationInfo info = records.get(key);
        if (info == null) {
            int postId = nextPostId++;
            info = new NotificationInfo(pkgName, id, tag, postId, TextUtils.isEmpty(tag) ? pkgName : pkgName + ":" + tag);
            records.put(key, info);
        }
        notifications.put(key, notification);
        return info;
    }

    @Override
    public synchronized void cancelNotification(String pkgName, String tag, int id) {
        String key = key(pkgName, tag, id);
        records.remove(key);
        notifications.remove(key);
    }

    /** Nothing of these reaches the device's service, so their posted copies are cancelled here. */
    @Override
    public synchronized void cancelAllNotifications(String pkgName) {
        Iterator<Map.Entry<String, NotificationInfo>> it = records.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, NotificationInfo> entry = it.next();
            NotificationInfo info = entry.getValue();
            if (TextUtils.equals(pkgName, info.pkg)) {
                hostManager().cancel(info.postTag, info.postId);
                notifications.remove(entry.getKey());
                it.remove();
            }
        }
    }

    @Override
    public NotificationChannel getNotificationChannel(String channelId) {
        return hostManager().getNotificationChannel(channelId);
    }

    @Override
    public boolean areNotificationsEnabled(String pkgName) {
        return hostManager().areNotificationsEnabled();
    }

    /** Listeners inside the virtual space are never bound by the device, so there is nothing to switch. */
    @Override
    public void setNotificationListenerEnabled(ComponentName name, boolean enable) {
    }

    @Override
    public void createNotificationChannel(NotificationChannel channel) {
        hostManager().createNotificationChannel(channel);
    }

    /** Looks a notification up by the id and tag it was posted under. */
    @Override
    public synchronized ActiveNotification getActiveNotification(int vpid, String pkgName, String tag) {
        for (Map.Entry<String, NotificationInfo> entry : records.entrySet()) {
            NotificationInfo info = entry.getValue();
            if (info.postId == vpid && TextUtils.equals(info.postTag, tag)
                    && (pkgName == null || TextUtils.equals(pkgName, info.pkg))) {
                return new ActiveNotification(info.id, info.tag, notifications.get(entry.getKey()));
            }
        }
        return null;
    }

    @Override
    public synchronized PendingIntent getNotificationContentIntent(String pkgName, int vpid, String tag, String action, int notifyId, PendingIntent defaultPendingIntent) {
        Notification notification = notifications.get(key(pkgName, tag, vpid));
        if (notification != null && notification.contentIntent != null) {
            return notification.contentIntent;
        }
        return defaultPendingIntent;
    }

    @Override
    public synchronized NotificationInfo getNotificationInfo(String pkgName, int vpid, String tag) {
        return records.get(key(pkgName, tag, vpid));
    }

    /** A notification without a small icon is refused by the device; it gets the host app's. */
    @Override
    public Notification adjustNotification(String pkgName, Notification notification) {
        if (notification != null && notification.getSmallIcon() == null) {
            int icon = CRuntime.hostContext.getApplicationInfo().icon;
            notification.icon = icon;
            notification.setSmallIcon(Icon.createWithResource(CRuntime.hostContext, icon));
        }
        return notification;
    }
}
