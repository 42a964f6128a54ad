package com.welrovex.chaos.host.account;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

/** Loads through the device's package manager, where the cloned app is installed. */
class DefaultServiceResourceLoader implements ServiceResourceLoader {
    @Override
    public XmlResourceParser getXmlMetaData(Context context, ServiceInfo serviceInfo, String name) {
        return serviceInfo.loadXmlMetaData(context.getPackageManager(), name);
    }

    @Override
    public Resources getResources(Context context, ApplicationInfo applicationInfo) throws Exception {
        return context.getPackageManager().getResourcesForApplication(applicationInfo);
    }
}
