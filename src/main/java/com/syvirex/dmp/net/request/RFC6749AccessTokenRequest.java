/*
 * Builds the form-encoded body of an OAuth token request. Each factory sets grant_type in the
 * private constructor, then adds its one grant-specific parameter, and formEncodeBody joins the
 * pairs as key=value separated by &.
 */
package com.syvirex.dmp.net.request;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access token request (RFC 6749, section 4.5 / 6, with the RFC 8628 device code grant), sent form encoded.
 */
public class RFC6749AccessTokenRequest {
    /**
     * A LinkedHashMap keeps insertion order, so grant_type always comes first in the body.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    private RFC6749AccessTokenRequest(String grantType) {
        parameters.put("grant_type", grantType);
    }

    public static RFC6749AccessTokenRequest getTokenWithDeviceCode(String deviceCode) {
        RFC6749AccessTokenRequest request = new RFC6749AccessTokenRequest("urn:ietf:params:oauth:grant-type:device_code");
        request.parameters.put("device_code", deviceCode);
        return request;
    }

    public static RFC6749AccessTokenRequest refreshWithToken(String refreshToken) {
        RFC6749AccessTokenRequest request = new RFC6749AccessTokenRequest("refresh_token");
        request.parameters.put("refresh_token", refreshToken);
        return request;
    }

    public String formEncodeBody() {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // Uri.encode percent-escapes both key and value, so refreshWithToken("a b") yields
            // grant_type=refresh_token&refresh_token=a%20b, and the colons of the device code
            // grant type become %3A.
            body.append(Uri.encode(parameter.getKey())).append('=').append(Uri.encode(parameter.getValue()));
        }
        return body.toString();
    }
}
