package com.zalnolin.fmslib.net.webservice;

import com.zalnolin.fmslib.FMSApplication;

/**
 * Where the app's web services live: the protocol and host name the application names.
 */
public final class FMSWebservice {
    private FMSWebservice() {}

    /**
     * Both values are read from the application on every call and are not cached.
     */
    public static String FMSWebserviceProtocol() {
        return FMSApplication.getInstance().fmsWebServiceProtocol();
    }

    public static String FMSWebserviceHostname() {
        return FMSApplication.getInstance().fmsWebServiceHostname();
    }
}
