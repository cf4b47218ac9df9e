/*
 * Handles the result of a credentials request. On success it stores any new refresh token, decodes
 * the access token as a DMPJWT to get its expiry and custId, logs a success event and passes the
 * tokens to the activity's account helper. On failure it builds an error property map, records it
 * and logs a failure event. The activity, the previous access token and classId are fixed at
 * construction, and classId picks between two near-identical flows. With classId 0 an empty access
 * token ends onSuccess early and nothing is posted to the UI thread, while any other classId posts
 * a runnable to the UI thread after the success path whether or not the token was usable.
 */
package com.zalnolin.moblcontent.ui

import android.text.TextUtils

import androidx.core.view.MenuHostHelper
import androidx.fragment.app.FragmentExternalSyntheticLambda0

import com.auth0.android.Auth0Exception
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.callback.Callback
import com.auth0.android.result.Credentials
import com.zalnolin.dmx.DMPJWT
import com.zalnolin.fmslib.FMSDate
import com.zalnolin.fmslib.FMSLog
import com.zalnolin.moblcontent.MCApplication

import io.sentry.hints.SessionStartHint

import java.util.Calendar
import java.util.HashMap

import net.lingala.zip4j.core.HeaderReader

/**
 * oldAuth0AccessToken is the token held before this request; it is reported next to the new token
 * in the event logs and is not updated by this class.
 */
class MCMainActivityCallback(
    private val activity: MCMainActivity,
    private val oldAuth0AccessToken: String?,
    private val classId: Int
) : Callback<Credentials, Auth0Exception> {

    override fun onSuccess(credentials: Credentials) {
        when (classId) {
            0 -> {
                // The refresh token is stored before the access token is checked, so a response
                // with a refresh token but an empty access token still persists the refresh token.
                val refreshToken = credentials.refreshToken
                if (TextUtils.isEmpty(refreshToken)) {
                    FMSLog.e("empty refresh token: ")
                } else {
                    FMSLog.i("new refresh token received")
                    FMSDate.setPreferenceString("refreshToken", refreshToken)
                }
                val auth0AccessToken = credentials.accessToken
                if (auth0AccessToken.isEmpty()) {
                    FMSLog.e("SecureCredentialsManager.getCredentials() succeeded, but there was no access token.")
                    // Returning here skips the expiry, custId and account update, so the account
                    // helper is not updated by this call.
                    return
                }

                val dmpD: DMPJWT = DMPJWT(auth0AccessToken)
                // This is the default expiry when the token carries none: now plus 90 days,
                // 24*60*60*1000*90 = 7,776,000,000 ms. The L suffix makes the product a Long,
                // since the value exceeds Int.MAX_VALUE (2,147,483,647) and would overflow in Int
                // arithmetic.
                var afterMS = Calendar.getInstance().timeInMillis + 24L * 60 * 60 * 1000 * 90
                val date = dmpD.expiresAt
                // When the JWT has an expiry, its epoch milliseconds replace the default; an
                // expiry one hour ahead gives afterMS = now + 3,600,000.
                if (date != null) {
                    afterMS = date.time
                    FMSLog.i("Access token expires at " + FMSDate.iso8601StringFromDate(date))
                }

                val selectedProfile = dmpD.selectedProfile
                // Any exception while reading custId from the selected profile is caught as
                // Throwable and logged, and custId falls back to an empty string, so the account
                // update still runs.
                val custId = try {
                    selectedProfile["custId"].asString
                } catch (e: Throwable) {
                    FMSLog.log("Error while getting the custId.", 1, e)
                    ""
                }

                val idToken = activity.idToken(credentials)

                MCMainActivity.logMobileAuthenticationSucceededEvent(
                    oldAuth0AccessToken,
                    auth0AccessToken,
                    idToken,
                    "refresh",
                )

                val accountHelper = activity.accountHelper
                // The products string is read from the helper's executor, which must be a
                // MenuHostHelper or the cast throws ClassCastException.
                val apiProducts = (accountHelper.executor as MenuHostHelper).get_2()
                // An empty or null products string is sent as "unauthorized". afterMS is either
                // the JWT expiry or the 90-day default.
                accountHelper.updateAuthentication(
                    custId,
                    afterMS,
                    auth0AccessToken,
                    idToken,
                    if (TextUtils.isEmpty(apiProducts)) "unauthorized" else apiProducts
                )
            }

            else -> {
                val refreshToken = credentials.refreshToken
                if (TextUtils.isEmpty(refreshToken)) {
                    FMSLog.e("empty refresh token: ")
                } else {
                    FMSLog.i("new refresh token received")
                    FMSDate.setPreferenceString("refreshToken", refreshToken)
                }

                val auth0AccessToken = credentials.accessToken
                if (auth0AccessToken.isEmpty()) {
                    FMSLog.e("SecureCredentialsManager.getCredentials() succeeded, but there was no access token.")
                } else {
                    // This is the same token handling as classId 0, but it is nested in else
                    // instead of returning, so an empty access token still reaches the UI-thread
                    // post below.
                    val dmpD: DMPJWT = DMPJWT(auth0AccessToken)
                    DMPJWT(oldAuth0AccessToken).selectedProfile
                    var afterMS = Calendar.getInstance().timeInMillis + 24L * 60 * 60 * 1000 * 90
                    val date = dmpD.expiresAt
                    if (date != null) {
                        afterMS = date.time
                        FMSLog.i("Access token expires at " + FMSDate.iso8601StringFromDate(date))
                    }

                    val selectedProfile = dmpD.selectedProfile
                    val custId = try {
                        selectedProfile["custId"].asString
                    } catch (e: Throwable) {
                        FMSLog.log("Error while getting the custId.", 1, e)
                        ""
                    }
                    val idToken = activity.idToken(credentials)

                    MCMainActivity.logMobileAuthenticationSucceededEvent(
                        oldAuth0AccessToken,
                        auth0AccessToken,
                        idToken,
                        "refresh"
                    )

                    val accountHelper = activity.accountHelper
                    val apiProducts = (accountHelper.executor as MenuHostHelper).get_2()
                    accountHelper.updateAuthentication(
                        custId,
                        afterMS,
                        auth0AccessToken,
                        idToken,
                        if (TextUtils.isEmpty(apiProducts)) "unauthorized" else apiProducts
                    )
                }
                activity.runOnUiThread(FragmentExternalSyntheticLambda0(this, 26))
            }
        }
    }

    override fun onFailure(exception: Auth0Exception) {
        when (classId) {
            0 -> {
                // The cast requires the failure to be a CredentialsManagerException; any other
                // Auth0Exception type throws ClassCastException before anything is recorded.
                val exception = exception as CredentialsManagerException
                val properties = HashMap<String, String?>().apply {
                    // When the cause is an AuthenticationException, its description and code fill
                    // "error" and "error_code". Otherwise only "error" is set, from the
                    // exception's own message, and "error_code" is absent. Values may be null,
                    // hence String? in the map.
                    when (val cause = exception.cause) {
                        is AuthenticationException -> {
                            val errorCode = cause.code
                            val errorDescription = cause.description
                            put("error", errorDescription)
                            put("error_code", errorCode)
                        }
                        else -> put("error", exception.message)
                    }
                    val application = MCApplication.getInstance()
                    // build_version joins name and code with a hyphen; versionName 3.2.1 and
                    // versionCode 45 give "3.2.1-45".
                    put("build_version", "${application.versionName}-${application.versionCode}")
                }
                SessionStartHint.getInstance()
                HeaderReader.addEntry("auth0-refresh-failed-a", properties)
                FMSLog.log(
                    "onResume: SecureCredentialsManager.getCredentials() failed",
                    1,
                    exception,
                )
                // This reads back the stored "error" value, which prints as "null" when neither a
                // description nor a message was available.
                FMSLog.e("Error message: ${properties["error"]}")
                MCMainActivity.logMobileAuthenticationFailedEvent(
                    oldAuth0AccessToken,
                    "onResume: SecureCredentialsManager.getCredentials() failed",
                    "refresh",
                )
            }

            else -> {
                val exception = exception as CredentialsManagerException
                val properties = HashMap<String, String?>().apply {
                    when (val cause = exception.cause) {
                        is AuthenticationException -> {
                            val errorCode = cause.code
                            val errorDescription = cause.description
                            put("error", errorDescription)
                            put("error_code", errorCode)
                        }
                        else -> put("error", exception.message)
                    }
                    val application = MCApplication.getInstance()
                    put("build_version", "${application.versionName}-${application.versionCode}")
                }
                SessionStartHint.getInstance()
                HeaderReader.addEntry("auth0-refresh-failed-a", properties)
                // Unlike the classId 0 branch, the properties are recorded under a second key as
                // well, and the failure event below carries the exception's own message rather
                // than a fixed text.
                HeaderReader.addEntry("failed-to-refresh-oauth-credentials", properties)
                MCMainActivity.logMobileAuthenticationFailedEvent(
                    oldAuth0AccessToken,
                    exception.message,
                    "refresh",
                )
                FMSLog.log(
                    "SecureCredentialsManager.getCredentials() failed",
                    1,
                    exception
                )
                FMSLog.e("Error message: ${properties["error"]}")
            }
        }
    }
}
