/*
 * Wraps a JWT string and turns its claims into plain values. Each accessor returns null or an
 * empty collection when the token is missing, could not be decoded or lacks the claim. The
 * constructor decides validity once: jwt stays null for an empty string or for any exception
 * thrown while parsing, and every accessor checks that field first. Scopes, profiles and auth
 * methods are rebuilt from their claims on every call. getSelectedProfile combines getProfiles
 * with getCurrentProfId.
 */
package com.syvirex.dmp;

import android.text.TextUtils;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the DynaMed access and id tokens (JWT).
 *
 * Claims read: "sub" (user id), "exp" (expiry), "scope" (space separated scopes, e.g. search:&lt;contentId&gt;),
 * "amr" (authentication methods, primary first), "profiles" (objects with custId, groupId, profileId and
 * profNumber), "currentProfId" (the profNumber of the selected profile) and, in id tokens, "given_name",
 * "family_name" and "email".
 */
public class DMPJWT {
    /**
     * Null when the token was empty or failed to decode; subclasses read this field directly and
     * have to check it for null themselves.
     */
    protected JWT jwt;

    public DMPJWT(String token) {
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

    public Date getExpiresAt() {
        return jwt != null ? jwt.getExpiresAt() : null;
    }

    public String getUserId() {
        return jwt != null ? jwt.getSubject() : null;
    }

    public Set<String> getScopes() {
        Set<String> scopes = new LinkedHashSet<>();
        String scope = claimString("scope");
        if (!TextUtils.isEmpty(scope)) {
            // Trims the claim, then splits it on runs of whitespace, so " a  b a" gives [a, b];
            // the set drops repeated scopes and keeps the order in which they first appear.
            scopes.addAll(Arrays.asList(scope.trim().split("\\s+")));
        }
        return scopes;
    }

    public Set<JsonObject> getProfiles() {
        Set<JsonObject> profiles = new LinkedHashSet<>();
        if (jwt != null) {
            try {
                // Any exception from converting the claim is swallowed and leaves the set empty;
                // equal profile objects collapse into one entry.
                profiles.addAll(jwt.getClaim("profiles").asList(JsonObject.class));
            } catch (Exception ignored) {
            }
        }
        return profiles;
    }

    public String getCurrentProfId() {
        return claimString("currentProfId");
    }

    /**
     * The profile named by currentProfId, else the first profile; null when the token holds no profile.
     */
    public JsonObject getSelectedProfile() {
        Set<JsonObject> profiles = getProfiles();
        String currentProfId = getCurrentProfId();
        if (currentProfId != null) {
            for (JsonObject profile : profiles) {
                // profNumber is read as a string, so a JSON number 7 matches a currentProfId of
                // "7".
                if (profile.has("profNumber") && currentProfId.equals(profile.get("profNumber").getAsString())) {
                    return profile;
                }
            }
        }
        // Used when currentProfId is absent or matches no profile; the first profile is taken in
        // claim order.
        return profiles.isEmpty() ? null : profiles.iterator().next();
    }

    public String getAuthMethodPrimary() {
        List<String> methods = getAuthMethods();
        return methods.size() > 0 ? methods.get(0) : null;
    }

    public String getAuthMethodSecondary() {
        List<String> methods = getAuthMethods();
        return methods.size() > 1 ? methods.get(1) : null;
    }

    public String getGivenName() {
        return claimString("given_name");
    }

    public String getFamilyName() {
        return claimString("family_name");
    }

    public String getEmail() {
        return claimString("email");
    }

    private List<String> getAuthMethods() {
        if (jwt != null) {
            try {
                return jwt.getClaim("amr").asList(String.class);
            } catch (Exception ignored) {
            }
        }
        return Collections.emptyList();
    }

    private String claimString(String name) {
        if (jwt == null) {
            return null;
        }
        Claim claim = jwt.getClaim(name);
        return claim.asString();
    }
}
