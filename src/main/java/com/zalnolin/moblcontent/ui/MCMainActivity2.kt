/*
 * Receives the outcome of validating an enterprise login token. Success logs a succeeded event
 * with the new access token, posts the success notification, updates the account's authentication
 * from the response and records fmstoken as the activity's oldEnterpriseToken. Failure logs the
 * error description, records a failed event and posts the failure notification.
 */
package com.zalnolin.moblcontent.ui

import androidx.core.view.MenuHostHelper
import com.zalnolin.fmslib.FMSLog
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload
import com.zalnolin.moblcontent.MCValidateLoginTokenResponseListener
import com.zalnolin.moblcontent.net.response.MCValidateLoginTokenResponse

class MCMainActivity2(private val activity: MCMainActivity, private val fmstoken: String) :
    MCValidateLoginTokenResponseListener {
    override fun validateLoginTokenWasSuccessful(response: MCValidateLoginTokenResponse) {
        FMSLog.i("Successfully re-authenticated with an EMM token")
        // The value from get_2 on accountHelper.domainUrl fills the old-token slot, and null is
        // passed because no ID token comes with this response.
        MCMainActivity.logMobileAuthenticationSucceededEvent(
            (this.activity.accountHelper.domainUrl as MenuHostHelper).get_2(),
            response.access_token,
            null,
            "enterprise"
        )
        activity.notificationCenter
            .postNotification(MenuHostHelper("auth0DidSucceedNotification", null, null, 21))
        activity.accountHelper.updateAuthentication(response)
        // Set only on success, so a failed validation leaves oldEnterpriseToken at its previous
        // value.
        activity.oldEnterpriseToken = fmstoken
    }

    override fun validateLoginTokenDidFail(payload: FMSWebserviceCommonResponsePayload) {
        FMSLog.e("Failed to re-authenticate with an EMM token: "+payload.error.description)
        MCMainActivity.logMobileAuthenticationFailedEvent(
            (this.activity.accountHelper.domainUrl as MenuHostHelper).get_2(),
            payload.error.description,
            "enterprise"
        )
        this.activity.notificationCenter
            .postNotification(MenuHostHelper("auth0DidFailNotification", null, null, 21))
    }

}
