/*
 * From M on, wraps the "graphicsstats" binder service and registers a FirstArgHook for
 * requestBufferForProcess. install creates the hook without keeping a reference to it.
 */
package com.welrovex.chaos.hook.window;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.FirstArgHook;

import ref.android.view.GraphicsStatsStub;

@RequiresApi(Build.VERSION_CODES.M)
public class GraphicsStatsHook extends BinderHook {

    public static String serviceName = "graphicsstats";

    public GraphicsStatsHook() {
        super(GraphicsStatsStub.asInterface, serviceName);
    }

    public static void install() {
        new GraphicsStatsHook();
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void registerHooks() {
        // requestBufferForProcess is the only method given a handler here.
        putHook("requestBufferForProcess", new FirstArgHook());
    }
}
