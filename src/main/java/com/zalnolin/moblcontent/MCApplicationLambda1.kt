/*
 * OkHttp interceptor that adds a User-Agent header, such as "com.app/2.1-37 (Android 13)", built
 * from the app's package name, version name, version code and Android release, then forwards the
 * request.
 */
package com.zalnolin.moblcontent

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response

class MCApplicationLambda1 : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBuilder = request.newBuilder()

        // Add the custom user-agent header to all requests
        val app = MCApplication.getInstance()
        val userAgent = "${app.packageName}/${app.versionName}-${app.versionCode} (Android ${Build.VERSION.RELEASE})"
        requestBuilder.addHeader("User-Agent", userAgent)
        return chain.proceed(requestBuilder.build())
    }
}
