package com.zalnolin.acog;

import com.zalnolin.fmslib.FMSPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in ACOG member. ACOGAuthenticationFragment (authenticate) and
 * DMPMainActivity.forceLoginIfNecessary (keep-alive) hand the successful answer of the ACOG web service to
 * updateMembershipInformation; it is kept in the default preferences until logout.
 * Answer fields read: "token" (sent back with the keep-alive), "userid" (the ACOG id given to linked pages),
 * "member_expired", "non_member".
 */
public class ACOGMember {

    private static final String kUsername = "ACOGMemberUsername";
    private static final String kMembershipInformation = "ACOGMembershipInformation";

    private static ACOGMember instance;

    /**
     * Lazily created. The state lives in the preferences, not in this object, so every caller sees
     * the same member.
     */
    public static synchronized ACOGMember member() {
        if (instance == null) {
            instance = new ACOGMember();
        }
        return instance;
    }

    private ACOGMember() {
    }

    /**
     * Stores the username and the whole answer as JSON text. A later call replaces both.
     */
    public void updateMembershipInformation(String username, JSONObject json) {
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kUsername, username);
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kMembershipInformation, json.toString());
    }

    public void logout() {
        FMSPreferences.removePreference(FMSPreferences.DEFAULT_PREFERENCES_NAME, kUsername);
        FMSPreferences.removePreference(FMSPreferences.DEFAULT_PREFERENCES_NAME, kMembershipInformation);
    }

    private JSONObject membershipInformation() {
        String json = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kMembershipInformation);
        // Empty stored text counts as no member. So does text that does not parse as JSON.
        if (json.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public String username() {
        return FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kUsername);
    }

    public String authorizationToken() {
        JSONObject info = membershipInformation();
        // has() is checked first because optString gives "" for a missing key. This way a missing
        // token yields null.
        return (info != null && info.has("token")) ? info.optString("token") : null;
    }

    public String userid() {
        JSONObject info = membershipInformation();
        return (info != null && info.has("userid")) ? info.optString("userid") : null;
    }

    /** @return whether the last answer said the membership has expired, or null when no member is signed in. */
    public Boolean memberExpired() {
        JSONObject info = membershipInformation();
        // Also null when a member is stored but the answer has no member_expired.
        return (info != null && info.has("member_expired")) ? info.optBoolean("member_expired") : null;
    }

    public boolean isNonMember() {
        JSONObject info = membershipInformation();
        // Both a missing key and no stored member count as not a non-member.
        return info != null && info.optBoolean("non_member", false);
    }

    public boolean isValidUser() {
        // Needs a username and a token, and rejects only an explicit member_expired of true. A
        // missing member_expired passes.
        return username() != null && authorizationToken() != null && !Boolean.TRUE.equals(memberExpired());
    }
}
