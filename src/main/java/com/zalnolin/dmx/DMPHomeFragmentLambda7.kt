/*
 * Runs in two phases through one Runnable type: the classId 0 instance makes a blocking POST, then
 * posts a new classId 1 instance to the UI thread carrying the token (or null), which passes it to
 * reallyStartCME.
 */
package com.zalnolin.dmx

import com.zalnolin.fmslib.FMSApplication
import com.zalnolin.fmslib.FMSLog
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

// classId 0 fetches a transfer token from the given URL, any other value starts CME with the token
class DMPHomeFragmentLambda7(private val fragment: DMPHomeFragment, private val s: String?, private val classId: Int) : Runnable {
    override fun run() {
        when (this.classId) {
            0 -> {
                // Stays null when the call throws, the response is unsuccessful, or the JSON lacks
                // the key, and reallyStartCME is still called with null.
                var s: String? = null
                val request: Request = Request.Builder().method(
                    "POST",
                    "".toRequestBody("application/json".toMediaType())
                ).url(this.s!!).build()
                val okHttpClient: OkHttpClient = FMSApplication.getInstance().sharedHttpClient()
                try {
                    // execute() blocks, so a classId 0 instance must not run on the main thread.
                    val response: Response = okHttpClient.newCall(request).execute()
                    if (response.isSuccessful) {
                        response.body!!.use { s = JSONObject(it.string()).getString("transferToken") }
                    }
                } catch (exc: Exception) {
                    FMSLog.log(1, "startCME", exc)
                }
                this.fragment.runOnUiThread(
                    DMPHomeFragmentLambda7(this.fragment, s, 1)
                )
            }
            else -> this.fragment.reallyStartCME(s)
        }
    }
}
