/*
 * Update request carrying the customer id array under custIds; the array reference is stored, not
 * copied.
 */
package com.zalnolin.moblcontent.net.request;

import androidx.annotation.Keep;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;

@Keep
public class MCUpdateRequest extends FMSWebserviceRequest {
    public String[] custIds;

    public MCUpdateRequest(String[] customerIds) {
        this.custIds = customerIds;
    }
}
