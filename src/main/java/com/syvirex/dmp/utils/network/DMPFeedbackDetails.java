/*
 * Carries the identity part of a feedback submission: on construction it reads the customer id
 * from the account helper and picks the user id, leaving name unset. Save and restore then copy
 * name, user_id and cust_id to and from a Bundle, so the values survive an instance-state round
 * trip.
 */
package com.syvirex.dmp.utils.network;

import android.os.Bundle;

import com.syvirex.dmp.DMPJWT;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackDetails;

public class DMPFeedbackDetails extends FMSFeedbackDetails
{
    public String name;
    public String cust_id;
    public String user_id;

    /**
     * Keys are prefixed with the class name so that subclasses can store their own fields in the
     * same Bundle without clashing.
     */
    private static final String kName = "DMPFeedbackDetails.name";
    private static final String kUserId = "DMPFeedbackDetails.userId";
    private static final String kCustId = "DMPFeedbackDetails.custId";

    public DMPFeedbackDetails()
    {
        DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();

        cust_id = accountHelper.getCustId();

        // If the token is valid, use the user_id as the user parameter.  If not, use the accountName
        // as the user parameter.
        DMPJWT token = new DMPJWT(accountHelper.getAuth0IdToken());
        if (token.isValidToken()) {
            user_id = token.getUserId();
        }
        else {
            user_id = accountHelper.getAccountName();
        }
    }

    public void onSaveInstanceState(Bundle bundle)
    {
        bundle.putString(kName, name);
        bundle.putString(kUserId, user_id);
        bundle.putString(kCustId, cust_id);
    }

    public void onRestoreInstanceState(Bundle bundle)
    {
        name = bundle.getString(kName);
        user_id = bundle.getString(kUserId);
        cust_id = bundle.getString(kCustId);
    }
}
