package com.welrovex.chaos.core.compat;

/**
 * Runtime step of the activity-service client, run when AppManager is made. Nothing further is
 * set up in this build (CRuntime.init has done the process's runtime set-up).
 */
public class RuntimeInit {

    public static void init() {
    }
}
