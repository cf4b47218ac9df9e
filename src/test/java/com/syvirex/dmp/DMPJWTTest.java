/*
 * Checks that DMPJWT and MDXJWT read claims from hand-built tokens, and that a null or malformed
 * string is reported as invalid while its getters return null or an empty set. Each token has a
 * fixed header, a base64url payload and a fixed third segment.
 */
package com.syvirex.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DMPJWTTest {

    private static String part(String json) {
        // Encodes a JSON part as a token segment: URL-safe alphabet, no padding, no line breaks.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static String token(String payload) {
        // The third segment is the same fixed string in every token, and the tests still expect
        // isValidToken to be true.
        return part("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + part(payload) + ".c2lnbmF0dXJl";
    }

    @Test
    public void readsProfilesScopesAndExpiry() {
        // currentProfId 22 matches the second profile's profNumber, and the test expects that
        // profile to be selected.
        DMPJWT jwt = new DMPJWT(token("{\"sub\":\"user-7\",\"exp\":1893456000,"
                + "\"scope\":\"openid search:dmp search:dha\",\"amr\":[\"ip\",\"pwd\"],\"currentProfId\":\"22\","
                + "\"profiles\":[{\"custId\":\"c1\",\"groupId\":\"g1\",\"profileId\":\"p1\",\"profNumber\":\"11\"},"
                + "{\"custId\":\"c2\",\"groupId\":\"g2\",\"profileId\":\"p2\",\"profNumber\":\"22\"}]}"));

        assertTrue(jwt.isValidToken());
        assertEquals("user-7", jwt.getUserId());
        // exp is given in seconds, and getExpiresAt is expected to return it in milliseconds, 1000
        // times larger.
        assertEquals(1893456000000L, jwt.getExpiresAt().getTime());
        Set<String> scopes = jwt.getScopes();
        assertTrue(scopes.contains("search:dmp"));
        assertTrue(scopes.contains("search:dha"));
        // Three space-separated scopes, openid included.
        assertEquals(3, scopes.size());
        assertEquals(2, jwt.getProfiles().size());
        JsonObject selected = jwt.getSelectedProfile();
        assertEquals("c2", selected.get("custId").getAsString());
        assertEquals("p2", selected.get("profileId").getAsString());
        // The first and second entries of amr.
        assertEquals("ip", jwt.getAuthMethodPrimary());
        assertEquals("pwd", jwt.getAuthMethodSecondary());
    }

    @Test
    public void aMissingOrBrokenTokenIsNotValid() {
        // A null string and a string without the dotted parts are both invalid.
        assertFalse(new DMPJWT(null).isValidToken());
        DMPJWT broken = new DMPJWT("not-a-token");
        assertFalse(broken.isValidToken());
        assertNull(broken.getSelectedProfile());
        // Even on a broken token, getScopes returns an empty set, not null.
        assertTrue(broken.getScopes().isEmpty());
    }

    @Test
    public void mdxTokenReadsCustomerAndSubscriptionExpiry() {
        // Subscriptions map a name to an expiry string; a name that is absent gives null.
        MDXJWT jwt = new MDXJWT(token("{\"customerName\":\"General Hospital\","
                + "\"subscriptions\":{\"drugref_m\":\"2027-01-31T00:00:00Z\"}}"));

        assertTrue(jwt.isValidToken());
        assertEquals("General Hospital", jwt.getCustomerName());
        assertEquals("2027-01-31T00:00:00Z", jwt.getExpiryForSubscription("drugref_m"));
        assertNull(jwt.getExpiryForSubscription("other"));
    }
}
