package com.welrovex.chaos.cache.compat;

import android.content.pm.ComponentInfo;

import com.welrovex.chaos.parcel.ChaosPackageInfo;

/**
 * Brings a component resolved by the system in line with the cloned app's own records.
 */
public class PluginInfoFixer {

    // the enabled state the cloned app set for the component wins over the manifest's
    public static void fixPlugin(ChaosPackageInfo info, ComponentInfo component) {
        if (info == null || component == null || info.componentStates == null) {
            return;
        }
        Boolean enabled = info.componentStates.get(component.name);
        if (enabled != null) {
            component.enabled = enabled;
        }
    }
}
