/*
 * Request for MCProtocol.sendValidateLoginTokenRequest, with token and source sent as they are and
 * subscriptionId sent under subscription_id.
 */
package com.zalnolin.moblcontent.net.request;

import androidx.annotation.Keep;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;
import com.google.gson.annotations.SerializedName;

@Keep
public class MCValidateLoginTokenRequest extends FMSWebserviceRequest {
    /**
     * Gson skips static fields by default, so these constants never reach the JSON.
     */
    public static final String kSourceLink = "access-link";
    public static final String kSourceEMM = "enterprise";

    public String token;

    public String source;

    @SerializedName("subscription_id")
    public String subscriptionId;

    public MCValidateLoginTokenRequest(String token, String source, String subscriptionId) {
        this.token = token;
        this.source = source;
        this.subscriptionId = subscriptionId;
    }
}
