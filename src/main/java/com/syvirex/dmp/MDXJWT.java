package com.syvirex.dmp;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * An access token of the MDX (device code) login, as a JWT: the customer's name and, per
 * subscription, the date (ISO 8601) its access runs out.
 * Claims: "customer_name" and "subscriptions", a list of {"name": ..., "expiry": ...}.
 */
public class MDXJWT {
    private JWT jwt;

    public MDXJWT(String token) {
        try {
            jwt = new JWT(token);
        } catch (Exception e) {
            jwt = null;
        }
    }

    public boolean isValidToken() {
        return jwt != null;
    }

    public String getCustomerName() {
        if (jwt == null) {
            return null;
        }
        return jwt.getClaim("customer_name").asString();
    }

    /**
     * @return the expiry of the named subscription, or null if the token holds no such subscription.
     */
    public String getExpiryForSubscription(String subscription) {
        if (jwt == null) {
            return null;
        }
        Claim claim = jwt.getClaim("subscriptions");
        JsonObject[] subscriptions;
        try {
            subscriptions = claim.asArray(JsonObject.class);
        } catch (Exception e) {
            return null;
        }
        for (JsonObject item : subscriptions) {
            JsonElement name = item.get("name");
            JsonElement expiry = item.get("expiry");
            if (name != null && expiry != null && subscription.equals(name.getAsString())) {
                return expiry.getAsString();
            }
        }
        return null;
    }
}
