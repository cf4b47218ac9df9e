/*
 * OkHttp interceptor that attaches authentication headers only when the token read from the
 * account helper parses as a valid, unexpired DMPJWT; otherwise the request goes out unchanged.
 * When the token passes, it adds a bearer Authorization header, an x-eis-id-token header and the
 * selected profile's profNumber as x-eis-selected-location, skipping each one that is empty.
 */
package com.zalnolin.moblcontent

import android.text.TextUtils
import androidx.core.view.MenuHostHelper
import com.auth0.android.Auth0
import com.zalnolin.dmx.DMPJWT
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Date

class MCApplicationLambda2(private val application: MCApplication) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        // The account helper is refreshed from Auth0.getInstance() on every request before any of
        // its values are read.
        application.accountHelper = Auth0.getInstance()
        val jwt = DMPJWT((application.accountHelper.domainUrl as MenuHostHelper).get_2())
        // A token whose expiry time is already past is treated the same as an invalid one.
        if (!jwt.isValidToken || Date().after(jwt.expiresAt)) {
            // Token is invalid or has expired: send the request without auth headers.
            return chain.proceed(builder.build())
        } else {
            val token = (application.accountHelper.domainUrl as MenuHostHelper).get_2()
            if (!TextUtils.isEmpty(token)) {
                builder.addHeader("Authorization", "Bearer $token")
            }
            val idToken = (application.accountHelper.auth0UserAgent as MenuHostHelper).get_2()
            if (!TextUtils.isEmpty(idToken)) {
                builder.addHeader("x-eis-id-token", idToken)
            }
            val selectedLocation = application.selectedProfile?.let { it.get("profNumber").asString }
            if (!TextUtils.isEmpty(selectedLocation)) {
                builder.addHeader("x-eis-selected-location", selectedLocation!!)
            }
            return chain.proceed(builder.build())
        }
    }
}
