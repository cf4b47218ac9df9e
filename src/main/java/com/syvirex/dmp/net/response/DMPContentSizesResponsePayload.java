/*
 * Common payload envelope whose response field holds the decoded content sizes reply.
 */
package com.syvirex.dmp.net.response;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

public class DMPContentSizesResponsePayload extends FMSWebserviceCommonResponsePayload {
    public DMPContentSizesResponse response;
}
