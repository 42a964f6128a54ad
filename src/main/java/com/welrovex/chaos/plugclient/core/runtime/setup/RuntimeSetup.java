package com.welrovex.chaos.plugclient.core.runtime.setup;

/**
 * Runtime set-up step, run by CRuntime.init once the bit mode is known. Nothing further is set up
 * in this build.
 */
public class RuntimeSetup {

    public static void init() {
    }
}
