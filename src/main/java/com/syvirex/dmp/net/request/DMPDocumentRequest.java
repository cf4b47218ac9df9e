/*
 * Request carrying one document id as a string; the int constructor converts through
 * String.valueOf, so both forms fill the same field.
 */
package com.syvirex.dmp.net.request;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;

public class DMPDocumentRequest extends FMSWebserviceRequest {
    public String documentid;

    public DMPDocumentRequest(int documentId) {
        this(String.valueOf(documentId));
    }

    public DMPDocumentRequest(String documentId) {
        this.documentid = documentId;
    }
}
