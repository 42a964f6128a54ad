package com.welrovex.chaos.plugin.stub;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

/**
 * The service the system scheduler sees for the cloned app's jobs (JobSchedulerHook rewrites
 * them to it). The jobs themselves run in the plugin processes through JobManager, so a job that
 * reaches this stub has nothing left to do here.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobStub extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
