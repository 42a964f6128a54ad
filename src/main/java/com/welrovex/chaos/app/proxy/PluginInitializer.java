package com.welrovex.chaos.app.proxy;

/**
 * First step of a plugin process: the client of the host's activity service is made before the
 * host talks to this process, so its handler hook and provider wrapping are in place.
 */
public class PluginInitializer {

    public static void initialize() {
        AppManager.getInstance();
    }
}
