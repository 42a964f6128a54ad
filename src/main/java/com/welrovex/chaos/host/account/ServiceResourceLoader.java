package com.welrovex.chaos.host.account;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

/** Reads a service's XML meta-data and its app's resources, for parsing authenticators. */
interface ServiceResourceLoader {
    XmlResourceParser getXmlMetaData(Context context, ServiceInfo serviceInfo, String name);

    Resources getResources(Context context, ApplicationInfo applicationInfo) throws Exception;
}
