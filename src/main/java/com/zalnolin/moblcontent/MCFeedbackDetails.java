/*
 * Feedback details that fill the customer and user ids at construction from the Auth0 singleton
 * and carry name and both ids across a Bundle. Both values come from get_2 on Auth0 fields cast to
 * MenuHostHelper, so those fields must hold such objects or construction throws
 * ClassCastException.
 */
package com.zalnolin.moblcontent;

import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.core.view.MenuHostHelper;

import com.auth0.android.Auth0;
import com.zalnolin.dmx.DMPJWT;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackDetails;

@Keep
public class MCFeedbackDetails extends FMSFeedbackDetails {
  public String name;
  public String user_id;
  public String cust_id;

  public MCFeedbackDetails() {
    Auth0 authentication = Auth0.getInstance();
    MenuHostHelper custIdPreference = (MenuHostHelper) authentication.networkingClient;
    String auth0Cust = custIdPreference.get_2();
    // "guest_access" in any letter case, such as "GUEST_ACCESS", becomes "guest"; any other value
    // is stored unchanged.
    this.cust_id = auth0Cust.equalsIgnoreCase("guest_access") ? "guest" : auth0Cust;

    DMPJWT jwt = new DMPJWT(((MenuHostHelper) authentication.auth0UserAgent).get_2());
    if (jwt.isValidToken) {
      this.user_id = jwt.getUserId();
    } else {
      // This fallback reads get_2 again rather than reusing the mapped value, so a guest without a
      // valid token can end up with user_id "guest_access" and cust_id "guest".
      this.user_id = custIdPreference.get_2();
    }
  }

  /**
   * A key missing from the Bundle sets its field to null, replacing the values the constructor
   * filled.
   */
  public void onRestoreInstanceState(Bundle outState) {
    this.name = outState.getString(kName);
    this.user_id = outState.getString(kUserId);
    this.cust_id = outState.getString(kCustId);
  }

  public void onSaveInstanceState(Bundle outState) {
    outState.putString(kName, this.name);
    outState.putString(kUserId, this.user_id);
    outState.putString(kCustId, this.cust_id);
  }

  private static final String kName = "MCFeedbackDetails.name";
  private static final String kUserId = "MCFeedbackDetails.userId";
  private static final String kCustId = "MCFeedbackDetails.custId";
}
