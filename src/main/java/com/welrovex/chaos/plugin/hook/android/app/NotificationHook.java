/*
 * Intercepts calls to the system notification service so that plugin apps' notifications, toasts
 * and channels are sent under the host process's package and kept apart from other apps. install
 * fetches the live interface and puts this hook's proxy into both NotificationManager.sService and
 * Toast.sService. registerHooks maps each service method to a handler, and many of those mappings
 * depend on version flags. Outgoing channel and group ids, names and groups get the getPrefix()
 * string added; listings are filtered to prefixed entries, which are stripped again before the
 * plugin sees them. Notification ids and tags are remapped through ChaosNotificationManager on
 * enqueue, cancel and listing.
 */
package com.welrovex.chaos.plugin.hook.android.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.net.Uri;
import android.os.Build;
import android.os.IInterface;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.welrovex.chaos.app.proxy.ChaosPackageManager;
import com.welrovex.chaos.app.proxy.ChaosNotificationManager;
import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.cache.common.IntentUtils;
import com.welrovex.chaos.cache.util.ArgumentFinder;
import com.welrovex.chaos.cache.util.StringUtils;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.parcel.NotificationKey;
import com.welrovex.chaos.parcel.NotificationRecord;
import com.welrovex.chaos.plugin.hook.base.ArgIndexHook;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.ConstantHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ref.android.app.NotificationChannelGroupRef;
import ref.android.app.NotificationChannelRef;
import ref.android.app.NotificationManagerRef;
import ref.android.content.pm.ParceledListSliceRef;
import ref.android.widget.ToastRef;

public class NotificationHook extends BinderHook {

    /**
     * Name passed to BinderHook in the constructor and returned by getServiceName.
     */
    public static String serviceName = "notification";
    /**
     * Most recently installed hook; install compares its proxy with what the service getter
     * returns before building another one.
     */
    public static NotificationHook instance;

    public NotificationHook(IInterface baseInterface) {
        super(baseInterface, serviceName);
    }

    /**
     * Does nothing when the getService reflection is unresolved or returns null, so on such
     * devices calls reach the service unhooked.
     */
    public static void install() {
        if (NotificationManagerRef.getService == null) {
            return;
        }
        IInterface origInterface = NotificationManagerRef.getService.invoke();
        if (origInterface == null) {
            return;
        }
        // When getService already returns this hook's proxy, the hook is in place and nothing is
        // replaced; otherwise a new hook wraps whatever getService returned.
        if (instance == null || !(instance.getProxy() == origInterface)) {
            instance = new NotificationHook(origInterface);
            if (NotificationManagerRef.sService != null) {
                // Notification and toast caches both receive the same proxy, so both kinds of call
                // pass through the handlers registered below.
                NotificationManagerRef.sService.set(instance.getProxy());
            }
            if (ToastRef.sService != null) {
                ToastRef.sService.set(instance.getProxy());
            }
        }
    }

    /**
     * Registers handlers by service method name; the version checks register some names only on
     * releases from M, N, O, Q or R onward, or when the edge-notification flag is set.
     */
    @Override
    public void registerHooks() {
        // The two enqueue variants each get their own EnqueueNotificationHook, so the id fields of
        // one are never read by the other.
        putHook("enqueueNotificationWithTag", new EnqueueNotificationHook());
        putHook("enqueueNotificationWithTagPriority", new EnqueueNotificationHook());
        putHook("cancelNotificationWithTag", new CancelNotificationHook());
        putHook("cancelAllNotifications", new CancelAllHook());
        putHook("enqueueToast", new ArgIndexHook(0));
        putHook("enqueueToastEx", new ArgIndexHook(0));
        if (FeatureFlags.hasEdgeNotificationApi()) {
            putHook("enqueueToastLog", new ArgIndexHook(0));
            putHook("removeEdgeNotification", new ArgIndexHook(0));
        }
        putHook("enqueueToastWithType", new ArgIndexHook(0));
        putHook("enqueueTextToast", new ArgIndexHook(0));
        putHook("finishToken", new ArgIndexHook(0));
        putHook("cancelToast", new ArgIndexHook(0));
        putHook("areNotificationsEnabledForPackage", new ArgIndexHook(0));
        if (FeatureFlags.isAtLeastM()) {
            putHook("setInterruptionFilter", new ArgIndexHook(0));
            putHook("setNotificationPolicy", new ArgIndexHook(0));
            putHook("getNotificationPolicy", new ArgIndexHook(0));
            putHook("setNotificationPolicyAccessGranted", new ArgIndexHook(0));
            putHook("isNotificationPolicyAccessGranted", new ArgIndexHook(0));
            putHook("isNotificationPolicyAccessGrantedForPackage", new ArgIndexHook(0));
            putHook("getAppActiveNotifications", new ActiveNotificationsHook());
        }
        if (FeatureFlags.isAtLeastN()) {
            // requestBindListener answers null without reaching the service.
            putHook("requestBindListener", new ConstantHook(null));
            putHook("getPackageImportance", new ArgIndexHook(0));
            putHook("areNotificationsEnabled", new ArgIndexHook(0));
        }
        if (FeatureFlags.isAtLeastO()) {
            putHook("getNotificationChannels", new ChannelsListHook());
            // The channel slice sits at argument 1 for createNotificationChannels and at argument
            // 2 for the ForPackage variant.
            putHook("createNotificationChannels", new ChannelCreateHook(1));
            putHook("createNotificationChannelsForPackage", new ChannelCreateHook(2));
            putHook("getNotificationChannel", new ChannelGetHook());
            putHook("deleteNotificationChannel", new ChannelDeleteHook());

            putHook("createNotificationChannelGroups", new ChannelGroupCreateHook());
            putHook("getNotificationChannelGroups", new ChannelGroupsListHook());
            putHook("getNotificationChannelGroup", new ChannelGroupGetHook());
            putHook("deleteNotificationChannelGroup", new ChannelGroupDeleteHook());
        }

        if (FeatureFlags.isAtLeastQ()) {
            putHook("shouldGroupPkg", new ArgIndexHook(0));
            putHook("canNotifyAsPackage", new CanNotifyAsPackageHook());
            putHook("setNotificationDelegate", new NotificationDelegateHook());
            putHook("isPackagePaused", new ArgIndexHook(0));
        }

        if (FeatureFlags.isAtLeastR()) {
            putHook("areBubblesAllowed", new ArgIndexHook(0));
            putHook("setBubblesAllowed", new ArgIndexHook(0));
            putHook("getBubblePreferenceForPackage", new ArgIndexHook(0));
            putHook("getConversationNotificationChannel", new ConversationChannelHook());
        }
        // Plugin callers are always told they have no listener access.
        putHook("isNotificationListenerAccessGranted", new ConstantHook(Boolean.FALSE));
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    /**
     * For getConversationNotificationChannel, arguments 0 and 2 become the process name and the
     * channel id at argument 3 gets the prefix; any returned channel is unwrapped so the plugin
     * sees its own ids.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ConversationChannelHook extends MethodHook {
        @Override
        public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
            args[0] = getProcessName();
            args[2] = getProcessName();
            String channelId = (String) args[3];
            if (lacksPrefix(channelId)) {
                args[3] = addPrefix(channelId);
            }
            Object res = super.invokeHook(who, method, args);
            if (res != null) {
                unwrapChannel((NotificationChannel) res);
            }
            return res;
        }
    }

    /**
     * Argument 1 is replaced only when ChaosPackageManager reports the delegate as installed; a
     * delegate outside the plugin set is passed on unchanged.
     */
    private static class NotificationDelegateHook extends MethodHook {
        @Override
        public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
            args[0] = getProcessName();
            String delegate = (String) args[1];
            if (ChaosPackageManager.getInstance().isAppInstalled(delegate)) {
                args[1] = getProcessName();
            }
            return super.invokeHook(who, method, args);
        }
    }

    /**
     * Rewrites the first argument only when there are more than two arguments and the first is a
     * String; otherwise all arguments pass through untouched.
     */
    private static class CanNotifyAsPackageHook extends MethodHook {
        @Override
        public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
            if (args != null && args.length > 2 && args[0] instanceof String) {
                args[0] = getProcessName();
            }
            return super.invokeHook(who, method, args);
        }
    }

    /**
     * Looks the group up by its prefixed id, and unwraps the result only if the returned id still
     * carries the prefix; an unprefixed group is returned as the service gave it.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ChannelGroupGetHook extends MethodHook {
        @Override
        public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
            args[0] = getProcessName();
            String groupId = (String) args[1];
            if (lacksPrefix(groupId)) {
                args[1] = addPrefix(groupId);
            }
            Object res = super.invokeHook(who, method, args);
            if (res != null) {
                NotificationChannelGroup group = (NotificationChannelGroup) res;
                if (hasPrefix(group.getId())) {
                    unwrapGroup(group);
                }
            }
            return res;
        }
    }

    /**
     * Deletes by the prefixed channel id; an id that already has the prefix, or an empty one, is
     * passed as given.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ChannelDeleteHook extends MethodHook {
        @Override
        public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
            args[0] = getProcessName();
            String channelId = (String) args[1];
            if (lacksPrefix(channelId)) {
                args[1] = addPrefix(channelId);
            }
            return super.invokeHook(who, method, args);
        }
    }

    /**
     * Same rewriting as ChannelDeleteHook, applied to a group id.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ChannelGroupDeleteHook extends MethodHook {
        @Override
        public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
            args[0] = getProcessName();
            String groupId = (String) args[1];
            if (lacksPrefix(groupId)) {
                args[1] = addPrefix(groupId);
            }
            return super.invokeHook(who, method, args);
        }
    }

    /**
     * On Q and later argument 2 is also a package and is replaced; the channel id is always read
     * from the last argument, so either argument layout works.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ChannelGetHook extends MethodHook {
        @Override
        public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
            args[0] = getProcessName();
            if (FeatureFlags.isAtLeastQ()) {
                args[2] = getProcessName();
            }
            String channelId = (String) args[args.length - 1];
            if (lacksPrefix(channelId)) {
                args[args.length - 1] = addPrefix(channelId);
            }
            Object res = super.invokeHook(who, method, args);
            if (null != res) {
                unwrapChannel((NotificationChannel) res);
            }
            return res;
        }
    }

    /**
     * Lists the host's channels for the plugin, keeping only those created through the prefixing
     * path.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ChannelsListHook extends MethodHook {
        @Override
        public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
            args[0] = getProcessName();
            if (FeatureFlags.isAtLeastQ()) {
                args[1] = getProcessName();
            }
            Object res = super.invokeHook(who, method, args);
            List<NotificationChannel> slice = ParceledListSliceRef.getList.invoke(res);
            // Only channels whose id has the prefix are kept and unwrapped, and others are
            // dropped: with prefix "p_", a list of "p_chat" and "misc" comes back as just "chat".
            // An empty or null list returns the service result unchanged.
            if (slice != null && slice.size() > 0) {
                ArrayList<NotificationChannel> data = new ArrayList<NotificationChannel>();
                for (NotificationChannel channel : slice) {
                    if (hasPrefix(channel.getId())) {
                        unwrapChannel(channel);
                        data.add(channel);
                    }
                }
                return ParceledListSliceRef.ctor.newInstance(data);
            }
            return res;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ChannelGroupsListHook extends MethodHook {
        @Override
        public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
            args[0] = getProcessName();
            Object res = super.invokeHook(who, method, args);
            List<NotificationChannelGroup> slice = ParceledListSliceRef.getList.invoke(res);
            // Unlike ChannelsListHook, an empty list is also rebuilt into a new slice.
            if (slice != null) {
                ArrayList<NotificationChannelGroup> data = new ArrayList<NotificationChannelGroup>();
                for (NotificationChannelGroup group : slice) {
                    if (hasPrefix(group.getId())) {
                        unwrapGroup(group);
                        data.add(group);
                    }
                }
                return ParceledListSliceRef.ctor.newInstance(data);
            }
            return res;
        }
    }

    /**
     * Prefixes every group in the slice at argument 1, and the channels inside them, before
     * forwarding.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ChannelGroupCreateHook extends MethodHook {
        @Override
        public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
            args[0] = getProcessName();
            prefixGroupList(args, 1);
            return super.invokeHook(who, method, args);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ChannelCreateHook extends MethodHook {
        /**
         * Position of the channel ParceledListSlice in the arguments; the constructor sets it to 1
         * or 2.
         */
        private int argIndex = 1;

        ChannelCreateHook(int argIndex) {
            this.argIndex = argIndex;
        }

        @Override
        public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
            args[0] = getProcessName();
            List<NotificationChannel> slice = ParceledListSliceRef.getList.invoke(args[argIndex]);
            if (slice != null && slice.size() > 0) {
                // isGroup is false, so a channel keeps its group only if ChaosNotificationManager
                // already knows the prefixed group; otherwise the group is cleared.
                prefixChannels(false, slice);
            }
            // The slice is rebuilt even when prefixChannels was skipped, so argument argIndex
            // always becomes a new ParceledListSlice.
            args[argIndex] = ParceledListSliceRef.ctor.newInstance(slice);
            return super.invokeHook(who, method, args);
        }
    }

    /**
     * Rewrites getAppActiveNotifications so the plugin gets back only its own notifications, under
     * its own package, id and tag.
     */
    private static class ActiveNotificationsHook extends MethodHook {
        /**
         * Caller's package taken from argument 0 at the start of each call; synchronized keeps one
         * call's value from being overwritten during another's loop.
         */
        String packageName;

        @Override
        public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
            packageName = (String) args[0];
            args[0] = getProcessName();
            Object res = super.invokeHook(who, method, args);
            if (null != res) {
                ArrayList<StatusBarNotification> array = new ArrayList<StatusBarNotification>();
                List<StatusBarNotification> slice = ParceledListSliceRef.getList.invoke(res);
                for (int i = 0; i < slice.size(); i++) {
                    StatusBarNotification n = slice.get(i);
                    if (null != n) {
                        // Only notifications with a record in ChaosNotificationManager are kept. Their
                        // pkg, id and tag are set back to the plugin's values; all others are
                        // dropped from the result.
                        NotificationRecord ret = ChaosNotificationManager.getInstance()
                                .getOriginalNotification(n.getId(), n.getTag(), packageName);
                        if (null != ret) {
                            try {
                                // With a null package the fields are left as posted, but the
                                // notification is still kept.
                                if (null != packageName) {
                                    Field field_pkg = n.getClass().getDeclaredField("pkg");
                                    field_pkg.setAccessible(true);
                                    field_pkg.set(n, packageName);

                                    Field field_id = n.getClass().getDeclaredField("id");
                                    field_id.setAccessible(true);
                                    field_id.set(n, ret.id);

                                    Field field_tag = n.getClass().getDeclaredField("tag");
                                    field_tag.setAccessible(true);
                                    field_tag.set(n, ret.tag);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            array.add(n);
                        }
                    }
                }
                res = ParceledListSliceRef.ctor.newInstance(array);
            }
            return res;
        }
    }

    /**
     * Handled entirely by ChaosNotificationManager; the system service is never called and the result
     * is always null.
     */
    private static class CancelAllHook extends MethodHook {
        @Override
        public synchronized Object invokeHook(Object who, Method method, Object[] args) {
            String pkg = (String) args[0];
            ChaosNotificationManager.getInstance().cancelAllNotifications(pkg);
            return null;
        }
    }

    /**
     * Cancels a plugin notification by translating its id and tag to the values used when it was
     * posted.
     */
    private static class CancelNotificationHook extends MethodHook {
        @Override
        public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
            String pkg = (String) args[0];
            args[0] = getProcessName();
            int tag_index = 1;
            int id_index = 2;
            // From R on, argument 1 is also a package, so tag and id each move one position to the
            // right.
            if (FeatureFlags.isAtLeastR()) {
                args[1] = getProcessName();
                tag_index = 2;
                id_index = 3;
            }
            String tag = (String) args[tag_index];
            int id = (int) args[id_index];
            // The key is looked up from the plugin's package, id and tag; without a key the call
            // goes out with the plugin's own tag and id.
            NotificationKey c = ChaosNotificationManager.getInstance().getCancelKey(pkg, id, tag);
            if (null != c) {
                args[tag_index] = c.tag;
                args[id_index] = c.id;
                id = c.id;
                tag = c.tag;
                // When the flag is set, ChaosNotificationManager is also asked to cancel id 0 with
                // a null tag for the same package.
                if (FeatureFlags.needsZeroIdCancel()) {
                    ChaosNotificationManager.getInstance().cancelNotification(pkg, null, 0);
                }
            }
            return super.invokeHook(who, method, args);
        }
    }


    /**
     * Posts a plugin notification under the host package with a remapped id and tag; invokeHook
     * records both ids in the fields so transformResult can map an echoed id back.
     */
    private static class EnqueueNotificationHook extends MethodHook {
        /**
         * Id actually sent to the service after remapping.
         */
        private int id;
        /**
         * Id the plugin asked for.
         */
        private int oriId;

        /**
         * Runs after the call and returns the result unchanged; its only effect is on the int[]
         * output argument.
         */
        @Override
        public Object transformResult(Object who, Method method, Object[] args, Object result) {
            // Before O, the int[] output argument holds the posted id; if it equals the remapped
            // id it is set back to the plugin's id. With oriId 5 remapped to 1005, an output of
            // 1005 becomes 5.
            if ((args != null) && (!FeatureFlags.isAtLeastO())) {
                int index = ArgumentFinder.indexOfType(args, int[].class);
                // Position 0 is the package string, so only later positions are accepted.
                if (index > 0) {
                    int[] r = (int[]) args[index];
                    if ((r != null) && (r.length > 0)) {
                        if (r[0] == this.id) {
                            r[0] = this.oriId;
                        }
                    }
                }
            }
            super.transformResult(who, method, args, result);
            return result;
        }

        /**
         * With a non-null notification, the steps run in this order: prepare, possibly substitute,
         * ensure the channel on O+, check the package, adjust, then key. Each step works on the
         * notification left by the one before.
         */
        @Override
        public synchronized Object invokeHook(Object who, Method method, Object[] args) throws Throwable {
            String pkg = (String) args[0];
            String tag = (String) args[2];
            int id = (int) args[3];
            this.oriId = id;
            this.id = id;
            Notification nf = ((Notification) args[4]);
            if (null != nf) {
                ChaosNotificationManager.prepareNotification(pkg, id, tag, nf, false);

                args[4] = nf;
                // replaceNotification may return a substitute, which from here on is the
                // notification adjusted, keyed and sent.
                Notification _nf = ChaosNotificationManager.getInstance().replaceNotification(getPluginPackage(), nf);
                if (_nf != null) {
                    args[4] = _nf;
                    nf = _nf;
                }

                if (FeatureFlags.isAtLeastO()) {
                    // On O and later, the channel named by the notification is ensured through
                    // ChaosNotificationManager before posting.
                    ChaosNotificationManager.getInstance().ensureChannel(nf.getChannelId());
                }

                //过滤掉不存在的程序
                Object ps = ChaosPackageManager.getInstance().getPackageInfo(pkg);
                // An unknown package ends the call here with null; the service is never reached.
                if (null == ps) {
                    return null;
                }

                ChaosNotificationManager.getInstance();
                ChaosNotificationManager.adjustNotification(nf);

                args[4] = nf;
                // A returned key replaces tag and id in the arguments and in this.id, which
                // transformResult compares against.
                NotificationKey c = ChaosNotificationManager.getInstance().createNotificationKey(pkg, id, tag, nf, null, null);
                if (null != c) {
                    args[2] = c.tag;
                    args[3] = c.id;
                    id = c.id;
                    tag = c.tag;
                    this.id = c.id;
                }
            }
            // Package arguments are replaced even when the notification is null.
            args[0] = getProcessName();
            args[1] = getProcessName();
            try {
                return super.invokeHook(who, method, args);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Reverses prefixGroupList on a group returned by the service: id and name lose the prefix,
     * and each contained channel is unwrapped.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void unwrapGroup(NotificationChannelGroup group) {
        String origId = group.getId();
        if (hasPrefix(origId)) {
            NotificationChannelGroupRef.mId.set(group, stripPrefix(origId));
        }
        CharSequence name = group.getName();
        if (hasPrefix(name)) {
            NotificationChannelGroupRef.mName.set(group, stripPrefix(name));
        }
        // Channels are unwrapped in place, then the same list is written back through mChannels.
        if (group.getChannels() != null && group.getChannels().size() > 0) {
            for (NotificationChannel channel : group.getChannels()) {
                unwrapChannel(channel);
            }
            NotificationChannelGroupRef.mChannels.set(group, group.getChannels());
        }
    }

    /**
     * Strips the prefix from a channel's group, name and id, and from its parent id on R, leaving
     * values without the prefix as they are.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void unwrapChannel(NotificationChannel channel) {
        String origGroup = channel.getGroup();
        if (hasPrefix(origGroup)) {
            channel.setGroup(stripPrefix(origGroup));
        }
        CharSequence origName = channel.getName();
        if (hasPrefix(origName)) {
            channel.setName(stripPrefix(origName));
        }
        String origId = channel.getId();
        if (hasPrefix(origId)) {
            NotificationChannelRef.mId.set(channel, stripPrefix(origId));
        }
        // The parent id is handled only on R and later, and only when the mParentId reflection
        // resolved.
        if (FeatureFlags.isAtLeastR() && NotificationChannelRef.mParentId != null) {
            String origParent = NotificationChannelRef.mParentId.get(channel);
            if (hasPrefix(origParent)) {
                NotificationChannelRef.mParentId.set(channel, stripPrefix(origParent));
            }
        }
    }


    /**
     * Prefixes group ids, names and their channels inside the slice at args[index], then stores a
     * rebuilt slice there; if the slice cannot be read, args is left alone.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void prefixGroupList(Object[] args, int index) {
        List<NotificationChannelGroup> slice = ParceledListSliceRef.getList.invoke(args[index]);
        if (null != slice) {
            for (NotificationChannelGroup group : slice) {
                String groupId = group.getId();
                if (lacksPrefix(groupId)) {
                    NotificationChannelGroupRef.mId.set(group, addPrefix(groupId));
                }
                String name = String.valueOf(group.getName());
                if (lacksPrefix(name)) {
                    NotificationChannelGroupRef.mName.set(group, addPrefix(name));
                }
                if (group.getChannels() != null && group.getChannels().size() > 0) {
                    List<NotificationChannel> channels = group.getChannels();
                    // isGroup is true, so each channel keeps its prefixed group without a
                    // ChaosNotificationManager check, since that group is created in the same
                    // call.
                    prefixChannels(true, channels);
                    NotificationChannelGroupRef.mChannels.set(group, channels);
                }
            }
            args[index] = ParceledListSliceRef.ctor.newInstance(slice);
        }
    }

    /**
     * Adds the prefix to each channel's name, group, id and, on R, parent id, in place; values
     * already prefixed or empty are left as they are.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void prefixChannels(boolean isGroup, List<NotificationChannel> slice) {
        for (NotificationChannel channel : slice) {
            CharSequence name = channel.getName();
            // Names are prefixed only when non-empty; an empty name stays empty.
            if (!TextUtils.isEmpty(name) && !startsWithPrefix(name)) {
                channel.setName(addPrefix(name));
            }
            String groupId = channel.getGroup();
            if (lacksPrefix(groupId)) {
                String groupAddPrefix = addPrefix(groupId);
                String result = groupAddPrefix;
                // For channels created alone, the prefixed group must already be known to
                // ChaosNotificationManager; otherwise the channel ends up with no group.
                if (!isGroup) {
                    if (!ChaosNotificationManager.getInstance().hasChannelGroup(groupAddPrefix)) {
                        result = null;
                    }
                }
                channel.setGroup(result);
            }
            String id = channel.getId();
            if (lacksPrefix(id)) {
                NotificationChannelRef.mId.set(channel, addPrefix(id));
            }
            // Any sound is passed through IntentUtils.convertUri and set again with the channel's
            // existing audio attributes.
            if (channel.getSound() != null) {
                Uri ring_sound = IntentUtils.convertUri(channel.getSound());
                channel.setSound(ring_sound, channel.getAudioAttributes());
            }
            if (FeatureFlags.isAtLeastR() && NotificationChannelRef.mParentId != null) {
                String origParent = NotificationChannelRef.mParentId.get(channel);
                if (lacksPrefix(origParent)) {
                    NotificationChannelRef.mParentId.set(channel, addPrefix(origParent));
                }
            }
        }
    }

    // channel ids, names and groups created by plugin apps carry this prefix
    public static String getPrefix() {
        // Recomputed on every call from CRuntime.pluginVersionName, so every check below uses its
        // current value.
        return StringUtils.append(CRuntime.pluginVersionName, "_");
    }

    /**
     * Empty or null gives false in both hasPrefix and lacksPrefix, so empty ids, names and groups
     * are never prefixed or stripped.
     */
    public static boolean hasPrefix(CharSequence str) {
        return !TextUtils.isEmpty(str) && startsWithPrefix(str);
    }

    public static boolean lacksPrefix(CharSequence str) {
        return !TextUtils.isEmpty(str) && !startsWithPrefix(str);
    }

    private static boolean startsWithPrefix(CharSequence str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        return str.toString().startsWith(getPrefix());
    }

    /**
     * Callers reach this only after hasPrefix, so the cut removes exactly the prefix: with prefix
     * "p_", "p_chat" becomes "chat".
     */
    private static String stripPrefix(CharSequence str) {
        if (TextUtils.isEmpty(str)) {
            return String.valueOf(str);
        }
        return str.toString().substring(getPrefix().length());
    }

    /**
     * Callers check lacksPrefix first, so the prefix is never doubled.
     */
    private static String addPrefix(CharSequence str) {
        return StringUtils.concat(getPrefix(), str);
    }

}
