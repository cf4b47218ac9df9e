/*
 * Common payload envelope whose response field holds the decoded updates reply.
 */
package com.syvirex.dmp.net.response;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

public class DMPUpdatesResponsePayload extends FMSWebserviceCommonResponsePayload {
    public DMPUpdatesResponse response;
}
