/*
 * Handles the result of an Auth0 credential request for the main activity. On success it saves a
 * non-empty refresh token and reads the expiry, customer id, scopes and selected profile from the
 * access token. It then checks the scopes against the required list in MiddlewareRunner's
 * auth0.executor. If they match, it logs success, updates the account, sets a session deadline,
 * stores the profile and posts a success notification; if not, it logs and posts a failure
 * notification. Either way it invokes pending reels on the UI thread and stores the credentials on
 * a background thread.
 */
package com.zalnolin.moblcontent.ui

import android.text.TextUtils
import androidx.core.view.MenuHostHelper
import com.amplitude.api.MiddlewareRunner
import com.auth0.android.Auth0
import com.auth0.android.Auth0Exception
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.Callback
import com.auth0.android.result.Credentials
import com.zalnolin.dmx.DMPJWT
import com.zalnolin.fmslib.FMSDate
import com.zalnolin.fmslib.FMSLog
import com.zalnolin.moblcontent.MCApplication
import java.util.Calendar

class MCMainActivity16(
    private val activity: MCMainActivity,
    private val oldAccessToken: String,
    private val type: String,
    private val application: MCApplication,
    private val credentialsManager: Auth0
) :
    Callback<Any?, Auth0Exception> {
    override fun onSuccess(credentials: Any?) {
        credentials as Credentials
        val refreshToken: String? = credentials.refreshToken
        // A null or empty refresh token is only logged, so the previously saved "refreshToken"
        // preference is left as it was.
        if (TextUtils.isEmpty(refreshToken)) {
            FMSLog.e("empty refresh token")
        } else {
            FMSLog.i("new refresh token received")
            FMSDate.setPreferenceString("refreshToken", refreshToken)
        }
        val accessToken = credentials.accessToken
        val jwt = DMPJWT(accessToken)
        // When the token has no expiry, expiration falls back to the current time plus 7776000000
        // ms.
        val expiration: Long = jwt.getExpiresAt()?.time ?: (Calendar.getInstance().timeInMillis + 7776000000L)
        val auth0 = MiddlewareRunner.getInstance().getAuth0()
        val selectedProfile = jwt.getSelectedProfile()
        // If the profile has no readable "custId", the error is logged and customerId stays empty
        // while processing continues.
        var customerId = ""
        try {
            customerId = selectedProfile.get("custId").asString
        } catch (t: Throwable) {
            FMSLog.log("Error while getting the custId.", 1, t)
        }
        val permissions = jwt.getScopes()
        // Starts true and is cleared at the first required entry the scopes fail, so an empty
        // required list passes.
        var requiredPermissionFulfilled = true

        // An entry containing '|' lists alternatives, one of which must be granted.
        for (permission in auth0.executor as Array<String>) {
            if (permission.contains("|")) {
                // Splits on a literal pipe: "read|admin" passes when the scopes contain either
                // "read" or "admin".
                val options = permission.split("\\|".toRegex())
                val optionFulfilled = options.any { permissions.contains(it) }
                if (!optionFulfilled) {
                    requiredPermissionFulfilled = false
                    break
                }
            } else if (!permissions.contains(permission)) {
                requiredPermissionFulfilled = false
                break
            }
        }
        // On this path the account, session deadline and selected profile are left untouched.
        if (!requiredPermissionFulfilled) {
            MCMainActivity.logMobileAuthenticationFailedEvent(
                oldAccessToken,
                "required scopes weren't fulfilled",
                type
            )
            activity.notificationCenter.postNotification(MenuHostHelper("auth0DidFailNotification", null, null, 21))
        } else {
            FMSLog.i("Auth0: requiredScopesFulfilled!")
            val newIDToken: String = activity.idToken(credentials)
            MCMainActivity.logMobileAuthenticationSucceededEvent(
                oldAccessToken,
                accessToken,
                newIDToken,
                type
            )
            activity.accountHelper
                .updateAuthentication(customerId, expiration, accessToken, newIDToken, "pua")

            // Zero disables the session limit; otherwise 30 minutes gives a deadline of now +
            // 1,800,000 ms.
            if (activity.maxSessionDurationMinutes != 0) {
                val loginTimeInMillis = System.currentTimeMillis()
                val maxSessionTime =
                    loginTimeInMillis + activity.maxSessionDurationMinutes * 60000L
                FMSDate.setPreferenceLong("maxSessionTime", maxSessionTime)
            }
            application.setSelectedProfile(selectedProfile)
            activity.notificationCenter.postNotification(MenuHostHelper("auth0DidSucceedNotification", null, null, 21))
        }

        // Runs after both outcomes, so pending reels are invoked even when the scopes were not
        // fulfilled.
        activity.runOnUiThread { activity.invokePendingReels() }
        // Credentials are stored even after a scope failure, on a minimum-priority thread, so
        // onSuccess returns without waiting for the store.
        val credentialRefreshThread = Thread {
            credentialsManager.store(
                credentials
            )
        }
        credentialRefreshThread.priority = Thread.MIN_PRIORITY
        credentialRefreshThread.start()
    }

    override fun onFailure(error: Auth0Exception?) {
        // The error's message becomes the logged failure reason before the activity handles the
        // error on the UI thread.
        val message: String? = (error as AuthenticationException).message
        MCMainActivity.logMobileAuthenticationFailedEvent(oldAccessToken, message, type)
        activity.runOnUiThread {
            activity.handleAuth0Error(
                error
            )
        }
    }
}
