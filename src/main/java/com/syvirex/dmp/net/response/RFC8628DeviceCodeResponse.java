/*
 * Gson fills these fields from the device authorization answer; interval is a boxed Integer so an
 * absent value stays null, while a missing expires_in leaves 0.
 */
package com.syvirex.dmp.net.response;

import com.google.gson.annotations.SerializedName;

/**
 * Device authorization response (RFC 8628, section 3.2).
 */
public class RFC8628DeviceCodeResponse {
    @SerializedName("device_code")
    public String deviceCode;
    @SerializedName("user_code")
    public String userCode;
    @SerializedName("verification_uri")
    public String verificationUri;
    @SerializedName("verification_uri_complete")
    public String verificationUriComplete;
    @SerializedName("expires_in")
    public int expiresIn;
    public Integer interval;
}
