package com.zalnolin.fmslib.net.webservice;

/**
 * The JSON envelope of a web service request: {"environment": {...}, "request": {...}}.
 */
public class FMSWebserviceCommonRequestPayload {
    public FMSWebserviceEnvironment environment;
    public Object request;

    public FMSWebserviceCommonRequestPayload(FMSWebserviceEnvironment environment) {
        this.environment = environment;
    }
}
