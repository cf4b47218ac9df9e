package com.zalnolin.fmslib.net.webservice;

/**
 * Base of the "response" part of a web service answer; subclasses declare the answer's fields.
 */
public class FMSWebserviceResponse {
}
