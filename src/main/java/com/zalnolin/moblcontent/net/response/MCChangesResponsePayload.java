/*
 * Pairs the common response envelope with the changes reply under the key response.
 */
package com.zalnolin.moblcontent.net.response;

import androidx.annotation.Keep;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

@Keep
public class MCChangesResponsePayload extends FMSWebserviceCommonResponsePayload {
    public MCChangesResponse response;
}
