package com.sample.clonedapp;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** The cloned app's job service: records the job id and the package it ran with, and finishes the job. */
public class Sync extends JobService {
    public static int ranWithJobId = -1;
    public static String ranAsPackage;

    @Override
    public boolean onStartJob(JobParameters params) {
        ranWithJobId = params.getJobId();
        ranAsPackage = getPackageName();
        jobFinished(params, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
