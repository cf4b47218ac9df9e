/*
 * Reads the app's authentication settings from Android resources and serves them through one
 * lazily created shared instance. The set of authentication styles and the Auth0 settings are each
 * loaded on first request and then cached, so later calls return the same objects. Style names map
 * to the three int constants and back, and unrecognised names fall back to apigeeNetwork.
 */
package com.syvirex.dmp;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.IntDef;

import com.zalnolin.fmslib.FMSApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * DMPConfig loads up the Android config that is used to configure the application.
 */
public class DMPConfig {

  public static final int accessLink = 0;
  public static final int auth0SignIn = 1;
  public static final int apigeeNetwork = 2;

  @IntDef({accessLink, auth0SignIn, apigeeNetwork})
  public @interface AuthenticationStyle {
  }

  private static DMPConfig instance;
  /**
   * Lazily created without synchronization.
   */
  public static DMPConfig getInstance() {
    if (instance == null) {
      instance = new DMPConfig();
    }
    return instance;
  }

  private Set<Integer> authenticationStyles;
  public Set<Integer> getAuthenticationStyles() {
    // Example: a resource array {"accessLink", "other"} gives the set {0, 2}, because unknown
    // names become apigeeNetwork; repeated names collapse into one entry.
    if (authenticationStyles == null) {
      Resources res = FMSApplication.getInstance().getResources();
      String[] styles = res.getStringArray(R.array.authentication_styles);
      authenticationStyles = new HashSet<>();
      for (String authenticationStyle : styles) {
        int style = authenticationStyleForString(authenticationStyle);
        authenticationStyles.add(style);
      }
    }
    return authenticationStyles;
  }

  public static class Auth0 {
    public String domain;
    public String scope;
    public String[] requiredScopes;
    public String clientId;
    public String connection;
    public String audience;
  }

  private Auth0 auth0;
  public Auth0 getAuth0() {
    if (auth0 == null) {
      auth0 = new Auth0();
      Context context = FMSApplication.getInstance();
      auth0.audience = context.getString(R.string.auth0_audience);
      auth0.scope = context.getString(R.string.auth0_scope);
      auth0.requiredScopes = context.getResources().getStringArray(R.array.auth0_required_scopes);
      auth0.clientId = context.getString(R.string.auth0_client_id);
      // The domain is the only value here taken from a build constant rather than a resource.
      auth0.domain = BuildConfig.AUTH0_DOMAIN;
      auth0.connection = context.getString(R.string.auth0_connection);
      // An empty connection means no specific connection is requested.
      if (auth0.connection.isEmpty()) {
        auth0.connection = null;
      }
    }
    return auth0;
  }

  @AuthenticationStyle
  public static int authenticationStyleForString(String s) {
    if (s.equals("accessLink")) return accessLink;
    if (s.equals("auth0SignIn")) return auth0SignIn;
    // Any other string, including a different letter case, maps to apigeeNetwork; a null string
    // throws NullPointerException on equals.
    return apigeeNetwork;
  }

  public static String authenticationStyleToString(@AuthenticationStyle int style) {
    if (style == accessLink) return "accessLink";
    if (style == auth0SignIn) return "auth0SignIn";
    // Every int other than 0 and 1 gives "apigeeNetwork", so the conversion only round-trips for
    // the three constants.
    return "apigeeNetwork";
  }
}
