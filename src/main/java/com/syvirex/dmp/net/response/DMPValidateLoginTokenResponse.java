/*
 * Token-validation reply with an access token, an account id, an int expiry timeout and string
 * fields for expiry date, action and alert days.
 */
package com.syvirex.dmp.net.response;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceResponse;

public class DMPValidateLoginTokenResponse extends FMSWebserviceResponse {

    public String access_token;
    public String account_id;
    public int expire_timeout;
    public String authen_expires_on;
    public String action;
    public String alert_days;
}
