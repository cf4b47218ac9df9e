/*
 * Common payload envelope whose response field holds the decoded changes reply.
 */
package com.syvirex.dmp.net.response;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

public class DMPChangesResponsePayload extends FMSWebserviceCommonResponsePayload {
    public DMPChangesResponse response;
}
