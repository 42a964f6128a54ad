package com.welrovex.chaos.plugin.stub;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.welrovex.chaos.client.job.JobManager;
import com.welrovex.chaos.host.packages.PackageManagerService;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugclient.Config;
import com.welrovex.chaos.plugin.stub.service.ServiceRecord;
import com.welrovex.chaos.plugin.stub.service.ServiceStubManager;

/**
 * The service the system scheduler sees for the cloned app's jobs (JobSchedulerHook rewrites
 * them to it). A job that reaches this stub is looked up in JobManager by its stub id and handed,
 * under the app's own id, to the app's job service, created as ServiceStub creates the app's
 * services. The parameters keep the system's callback, so the app's jobFinished reaches the system.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobStub extends JobService {
    @Override
    public void onCreate() {
        super.onCreate();
        ServiceStubManager.getInstance().attachStub(this);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        JobService service = getJobService(params);
        return service != null && service.onStartJob(params);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        JobService service = getJobService(params);
        return service != null && service.onStopJob(params);
    }

    /** The app's job service for the stub job; the parameters are given the app's job id. */
    private JobService getJobService(JobParameters params) {
        JobManager.JobRecord job = JobManager.get().findJob(params.getJobId());
        if (job == null) {
            return null;
        }
        ref.android.app.job.JobParameters.jobId.set(params, job.appId);
        ServiceRecord record = ServiceStubManager.getInstance().getRecord(job.service, true);
        if (!record.isCreated()) {
            try {
                Intent intent = new Intent().setComponent(job.service);
                ResolveInfo info = PackageManagerService.getInstance().resolveService(intent, 0);
                // the process runs the app's service, as a stub service's process does
                Config.initWithPackage(CRuntime.uid, info.serviceInfo.packageName, info.serviceInfo.processName);
                record.setService(ServiceStubManager.getInstance().createService(info.serviceInfo, job.service, record, 0));
                // binding gives the app's service its engine, through which its jobFinished goes
                record.bind(JobStub.class.getName(), intent);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return (JobService) record.getService();
    }
}
