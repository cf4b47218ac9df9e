/*
 * Wraps a DMPCloudinaryCookieResponse as the response field of the common webservice payload.
 */
package com.syvirex.dmp.updates.model.response;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

public class DMPCloudinaryCookieResponsePayload extends FMSWebserviceCommonResponsePayload {

    public DMPCloudinaryCookieResponse response;
}
