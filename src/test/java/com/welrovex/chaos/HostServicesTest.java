package com.welrovex.chaos;

import android.app.ContentProviderHolder;
import android.app.DownloadManager;
import android.app.IActivityManager;
import android.app.IApplicationThread;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.IJobScheduler;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.service.persistentdata.IPersistentDataBlockService;

import com.welrovex.chaos.app.proxy.DownloadInfoManager;
import com.welrovex.chaos.client.job.JobManager;
import com.welrovex.chaos.hook.persistentdata.PersistentDataBlockHook;
import com.welrovex.chaos.host.NotificationService;
import com.welrovex.chaos.host.packages.PackageCacheService;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.android.app.ActivityManagerHook;
import com.welrovex.chaos.parcel.DownloadInfo;
import com.welrovex.chaos.parcel.NotificationInfo;
import com.welrovex.chaos.plugin.hook.android.app.NotificationHook;
import com.welrovex.chaos.plugin.hook.android.app.jobscheduler.JobSchedulerHook;
import com.welrovex.chaos.plugin.stub.JobStub;

import com.sample.clonedapp.Sync;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ClonedProcessTest.PackageServiceShadow.class)
public class HostServicesTest {

    /** The device's notification service as the hook sees it: it accepts every call and keeps the channels it gets. */
    static INotificationManager deviceNotifications(final List<NotificationChannel> channels) {
        return (INotificationManager) Proxy.newProxyInstance(INotificationManager.class.getClassLoader(),
                new Class[]{INotificationManager.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("createNotificationChannels")) {
                            channels.addAll(((ParceledListSlice<NotificationChannel>) args[1]).getList());
                        }
                        return method.getReturnType() == boolean.class ? Boolean.FALSE
                                : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                    }
                });
    }

    /** The device's job scheduler: keeps the jobs handed to it. */
    public static class DeviceJobs {
        final List<JobInfo> jobs = new ArrayList<>();

        public int schedule(String namespace, JobInfo job) {
            jobs.add(job);
            return android.app.job.JobScheduler.RESULT_SUCCESS;
        }

        public ParceledListSlice<JobInfo> getAllPendingJobsInNamespace(String namespace) {
            return new ParceledListSlice<>(new ArrayList<>(jobs));
        }
    }

    @After
    public void tearDown() {
        ClonedApp.endProcess();
    }

    @Test
    public void notificationIsKeptUnderTheClonedAppsKeyUntilCancelled() throws Exception {
        ClonedApp.install();
        PackageCacheService.getInstance().installPackage(ClonedApp.PACKAGE);
        INotificationManager hooked = (INotificationManager) new NotificationHook(deviceNotifications(new ArrayList<>())).getProxy();
        Notification n = new Notification.Builder(org.robolectric.RuntimeEnvironment.getApplication(), "news").build();
        hooked.enqueueNotificationWithTag(ClonedApp.PACKAGE, ClonedApp.PACKAGE, "t", 7, n, 0);

        NotificationInfo info = NotificationService.getInstance().getNotificationInfo(ClonedApp.PACKAGE, 7, "t");
        assertNotNull(info);
        assertEquals(7, NotificationService.getInstance().getActiveNotification(info.postId, ClonedApp.PACKAGE, info.postTag).id);

        hooked.cancelNotificationWithTag(ClonedApp.PACKAGE, ClonedApp.PACKAGE, "t", 7, 0);
        assertNull(NotificationService.getInstance().getNotificationInfo(ClonedApp.PACKAGE, 7, "t"));
        assertNull(NotificationService.getInstance().getActiveNotification(info.postId, ClonedApp.PACKAGE, info.postTag));
    }

    @Test
    public void channelOfTheClonedAppReachesTheDeviceUnderItsVersionPrefix() throws Exception {
        ClonedApp.install();
        // its process starts with the cloned app installed on the device
        CRuntime.init(RuntimeEnvironment.getApplication());
        List<NotificationChannel> device = new ArrayList<>();
        INotificationManager hooked = (INotificationManager) new NotificationHook(deviceNotifications(device)).getProxy();
        hooked.createNotificationChannels(ClonedApp.PACKAGE, new ParceledListSlice<>(Collections.singletonList(
                new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT))));
        assertEquals("1.2_news", device.get(0).getId());
    }

    @Test
    public void downloadOfTheClonedAppReachesTheDeviceAsTheHostAndItsQuerySeesItsOwn() throws Exception {
        // the device's downloads provider, acquired by the cloned app after its start; it holds
        // downloads 57 to 59
        final List<ContentValues> inserted = new ArrayList<>();
        final IBinder binder = new Binder();
        IContentProvider downloads = (IContentProvider) Proxy.newProxyInstance(IContentProvider.class.getClassLoader(),
                new Class[]{IContentProvider.class}, (proxy, method, args) -> {
                    if (method.getName().equals("insert")) {
                        inserted.add((ContentValues) args[2]);
                        return Uri.parse("content://downloads/my_downloads/57");
                    }
                    if (method.getName().equals("query")) {
                        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "title"});
                        rows.addRow(new Object[]{57L, "a.apk"});
                        rows.addRow(new Object[]{58L, "b.apk"});
                        rows.addRow(new Object[]{59L, "c.apk"});
                        return rows;
                    }
                    return method.getName().equals("asBinder") ? binder : null;
                });
        ProviderInfo info = new ProviderInfo();
        info.authority = "downloads";
        info.packageName = "com.android.providers.downloads";
        final ContentProviderHolder holder = new ContentProviderHolder(info);
        holder.provider = downloads;
        IActivityManager device = ReflectionHelpers.createDelegatingProxy(IActivityManager.class, new Object() {
            public ContentProviderHolder getContentProvider(IApplicationThread caller, String callingPackage, String name, int userId, boolean stable) {
                return holder;
            }
        });
        IActivityManager hooked = (IActivityManager) new ActivityManagerHook(device).getProxy();
        IContentProvider acquired = hooked.getContentProvider(null, ClonedApp.PACKAGE, "downloads", 0, true).provider;
        // what DownloadManager.enqueue inserts for the cloned app
        ContentValues values = ReflectionHelpers.callInstanceMethod(new DownloadManager.Request(Uri.parse("http://localhost/a.apk")),
                "toContentValues", ReflectionHelpers.ClassParameter.from(String.class, ClonedApp.PACKAGE));
        AttributionSource source = new AttributionSource.Builder(0).setPackageName(ClonedApp.PACKAGE).build();
        acquired.insert(source, Uri.parse("content://downloads/my_downloads"), values, null);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), inserted.get(0).getAsString("notificationpackage"));
        // the insert is recorded for the cloned app; 58 is another app's download
        List<DownloadInfo> records = new ArrayList<>();
        DownloadInfoManager.get().queryDownloadInfos(0, records);
        assertEquals(57, records.get(records.size() - 1).id);
        assertEquals(ClonedApp.PACKAGE, records.get(records.size() - 1).packageName);
        DownloadInfo other = new DownloadInfo();
        other.id = 58;
        other.packageName = "com.other.app";
        DownloadInfoManager.get().addDownloadInfo(other);

        Cursor rows = acquired.query(source, Uri.parse("content://downloads/my_downloads"), null, null, null);
        List<Long> ids = new ArrayList<>();
        while (rows.moveToNext()) {
            ids.add(rows.getLong(0));
        }
        assertEquals(Arrays.asList(57L, 59L), ids);
    }

    @Test
    public void persistentDataReadsBackWithItsSize() throws Exception {
        // Robolectric serves no "persistent_data_block"; the device's one answers nothing itself.
        ShadowServiceManager.addBinderService("persistent_data_block", IPersistentDataBlockService.class,
                ReflectionHelpers.createDelegatingProxy(IPersistentDataBlockService.class, new Object()));
        IPersistentDataBlockService block = (IPersistentDataBlockService) new PersistentDataBlockHook().getProxy();
        byte[] data = {1, 2, 3, 4, 5};
        assertEquals(5, block.write(data));
        assertArrayEquals(data, block.read());
        assertEquals(5, block.getDataBlockSize());
        block.wipe();
        assertEquals(0, block.getDataBlockSize());
    }

    @Test
    public void scheduledJobIsRecordedForTheStub() throws Exception {
        ClonedApp.install();
        PackageCacheService.getInstance().installPackage(ClonedApp.PACKAGE);
        DeviceJobs device = new DeviceJobs();
        ShadowServiceManager.addBinderService(android.content.Context.JOB_SCHEDULER_SERVICE, IJobScheduler.class,
                ReflectionHelpers.createDelegatingProxy(IJobScheduler.class, device));
        IInterface proxy = new JobSchedulerHook().getProxy();
        JobInfo job = new JobInfo.Builder(3, new ComponentName(ClonedApp.PACKAGE, "com.sample.clonedapp.Sync"))
                .setMinimumLatency(1000).build();
        assertEquals(android.app.job.JobScheduler.RESULT_SUCCESS, ((IJobScheduler) proxy).schedule(null, job));
        // the device runs it on JobStub; the app sees its own id again
        assertEquals(JobStub.class.getName(), device.jobs.get(0).getService().getClassName());
        List<JobInfo> pending = JobManager.get().getAllPendingJobs();
        assertEquals(1, pending.size());
        assertEquals(3, pending.get(0).getId());

        // the device starts JobStub for the stub job: the app's own service runs it under its id, as the app
        IJobService stub = IJobService.Stub.asInterface(Robolectric.buildService(JobStub.class).create().get().onBind(new Intent()));
        stub.startJob(new JobParameters(null, null, JobManager.get().mapJobId(3), null, null, null, 0, false, false, false, null, null, null));
        ShadowLooper.idleMainLooper();
        assertEquals(3, Sync.ranWithJobId);
        assertEquals(ClonedApp.PACKAGE, Sync.ranAsPackage);
    }

    @Test
    public void downloadQueryAnswersFromTheService() {
        DownloadInfo info = new DownloadInfo();
        info.id = 42;
        info.packageName = ClonedApp.PACKAGE;
        info.notificationClass = "com.sample.clonedapp.Done";
        DownloadInfoManager.get().addDownloadInfo(info);
        List<DownloadInfo> list = new ArrayList<>();
        int version = DownloadInfoManager.get().queryDownloadInfos(0, list);
        assertTrue(version > 0);
        assertEquals("com.sample.clonedapp.Done", list.get(list.size() - 1).notificationClass);
        List<DownloadInfo> none = new ArrayList<>();
        assertEquals(version, DownloadInfoManager.get().queryDownloadInfos(version, none));
        assertTrue(none.isEmpty());
    }
}
