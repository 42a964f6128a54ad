package com.welrovex.chaos.plugclient.setup;

import com.welrovex.chaos.os.VirtualDirs;

/**
 * Set-up of a plugin process once it knows its uid, package and process name.
 */
public class ProcessSetup {
    private static final ProcessSetup sInstance = new ProcessSetup();

    public static ProcessSetup getInstance() {
        return sInstance;
    }

    public void setup() {
        VirtualDirs.makeDirsAccessible();
    }
}
