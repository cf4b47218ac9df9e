/*
 * Common payload envelope whose response field holds the decoded token-validation reply.
 */
package com.syvirex.dmp.net.response;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

public class DMPValidateLoginTokenResponsePayload extends FMSWebserviceCommonResponsePayload {
    public DMPValidateLoginTokenResponse response;
}
