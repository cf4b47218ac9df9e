/*
 * Gson fills these fields from a token response; any field missing from the JSON stays null.
 */
package com.syvirex.dmp.net.response;

import com.google.gson.annotations.SerializedName;

/**
 * Access token response (RFC 6749, section 5.1).
 */
public class RFC6749AccessTokenResponse {
    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("refresh_token")
    public String refreshToken;
}
