/*
 * Holds the fields of a Cloudinary cookie webservice reply: domain, token and expiration.
 */
package com.syvirex.dmp.updates.model.response;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceResponse;

public class DMPCloudinaryCookieResponse extends FMSWebserviceResponse {

    public String domain;
    public String cldtoken;
    public String expiration;

}
