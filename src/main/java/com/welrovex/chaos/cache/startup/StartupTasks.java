package com.welrovex.chaos.cache.startup;

/**
 * Per-process start-up hook, run by CRuntime.init once the process type is known. No task is
 * registered in this build.
 */
public class StartupTasks {

    public static void run() {
    }
}
