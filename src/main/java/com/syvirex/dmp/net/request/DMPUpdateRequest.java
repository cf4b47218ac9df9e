/*
 * Webservice request holding the customer id array it is built with, kept by reference, so later
 * changes made by the caller show up in it.
 */
package com.syvirex.dmp.net.request;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;

public class DMPUpdateRequest extends FMSWebserviceRequest {
    public String[] custIds;

    public DMPUpdateRequest(String[] custIds) {
        this.custIds = custIds;
    }
}
