package com.welrovex.chaos.plugin.stub;

import android.net.VpnService;

/**
 * The host's VPN service; VPN configurations of the cloned app are made in its name.
 */
public class VpnServiceStub extends VpnService {
}
