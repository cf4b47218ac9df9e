/*
 * Gson model for the token-validation reply, with three string fields named as their JSON keys.
 */
package com.zalnolin.moblcontent.net.response;

import androidx.annotation.Keep;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceResponse;

@Keep
public class MCValidateLoginTokenResponse extends FMSWebserviceResponse {
    public String access_token;

    public String authen_expires_on;

    public String account_id;
}
