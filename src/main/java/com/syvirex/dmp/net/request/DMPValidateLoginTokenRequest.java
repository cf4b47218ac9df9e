/*
 * Request that sends a login token with its source and subscription id, and Gson writes the
 * subscription id under the key subscription_id.
 */
package com.syvirex.dmp.net.request;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;
import com.google.gson.annotations.SerializedName;

public class DMPValidateLoginTokenRequest extends FMSWebserviceRequest {

    /**
     * Values a caller can pass as source; the constructor does not check source against them.
     */
    public static final String kSourceEMM = "enterprise";
    public static final String kSourceLink = "access-link";

    public String token;
    public String source;
    @SerializedName("subscription_id")
    public String subscriptionId;

    public DMPValidateLoginTokenRequest(String token, String source, String subscriptionId) {
        this.token = token;
        this.source = source;
        this.subscriptionId = subscriptionId;
    }
}
