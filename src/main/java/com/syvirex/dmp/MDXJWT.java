package com.syvirex.dmp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads the MDX (device code login) access token (JWT).
 *
 * Claims read: "customerName" and "subscriptions", an object naming each subscription with its
 * expiry as an ISO 8601 string, e.g. {"drugref_m": "2027-01-31T00:00:00Z"}.
 */
public class MDXJWT extends DMPJWT {

    public MDXJWT(String token) {
        super(token);
    }

    public String getCustomerName() {
        return jwt != null ? jwt.getClaim("customerName").asString() : null;
    }

    /**
     * Returns the expiry text as written, without parsing it. Gives null without a token or
     * subscriptions object, for an unknown name or a JSON null, and when the claim cannot be read.
     */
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
