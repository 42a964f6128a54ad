package com.welrovex.chaos.app.bridge;

/**
 * An app on the phone that clones a given package (one of this engine's APKs), as the bridge's
 * chooser lists it.
 */
public class BridgeAppEntry {
    private final String packageName;
    private final String label;
    private final int version;
    private final int status;

    /**
     * @param version the app's engine version (CORE_VERSION)
     * @param status  1 when it is not the first clone of its package, so it needs a membership
     */
    public BridgeAppEntry(String packageName, String label, int version, int status) {
        this.packageName = packageName;
        this.label = label;
        this.version = version;
        this.status = status;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public int getVersion() {
        return version;
    }

    public int getStatus() {
        return status;
    }
}
