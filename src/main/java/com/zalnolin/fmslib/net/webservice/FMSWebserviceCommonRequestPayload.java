package com.zalnolin.fmslib.net.webservice;

/**
 * The JSON envelope of a web service request: {"environment": {...}, "request": {...}}.
 */
public class FMSWebserviceCommonRequestPayload<T> {
    public FMSWebserviceEnvironment environment;
    /**
     * The constructor leaves this null; the caller sets the call's request.
     */
    public T request;

    public FMSWebserviceCommonRequestPayload(FMSWebserviceEnvironment environment) {
        this.environment = environment;
    }
}
