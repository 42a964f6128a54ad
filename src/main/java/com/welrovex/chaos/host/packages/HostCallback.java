/*
 * Marker type for listeners kept by the package manager service; declares no methods.
 */
package com.welrovex.chaos.host.packages;

public interface HostCallback {
}
