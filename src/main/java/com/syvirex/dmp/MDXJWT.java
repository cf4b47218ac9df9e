package com.syvirex.dmp;

import android.text.TextUtils;

import com.auth0.android.jwt.JWT;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads the MDX (device code login) access token (JWT).
 *
 * Claims read: "customerName" and "subscriptions", an object naming each subscription with its
 * expiry as an ISO 8601 string, e.g. {"drugref_m": "2027-01-31T00:00:00Z"}.
 */
public class MDXJWT {
    private JWT jwt;

    public MDXJWT(String token) {
        if (!TextUtils.isEmpty(token)) {
            try {
                jwt = new JWT(token);
            } catch (Exception e) {
                jwt = null;
            }
        }
    }

    public boolean isValidToken() {
        return jwt != null;
    }

    public String getCustomerName() {
        return jwt != null ? jwt.getClaim("customerName").asString() : null;
    }

    public String getExpiryForSubscription(String subscription) {
        if (jwt == null) {
            return null;
        }
        try {
            JsonObject subscriptions = jwt.getClaim("subscriptions").asObject(JsonObject.class);
            JsonElement expiry = subscriptions != null ? subscriptions.get(subscription) : null;
            return expiry != null && !expiry.isJsonNull() ? expiry.getAsString() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
