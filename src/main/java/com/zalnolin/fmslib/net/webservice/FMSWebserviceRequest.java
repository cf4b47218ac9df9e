package com.zalnolin.fmslib.net.webservice;

/**
 * Base of the "request" part of a web service call; subclasses add the call's fields, which are sent as JSON.
 */
public class FMSWebserviceRequest {
}
