/*
 * Adds no fields to the common payload, so only the shared envelope is decoded.
 */
package com.syvirex.dmp.net.response;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

public class DMPDocumentResponse extends FMSWebserviceCommonResponsePayload {
}
