/*
 * Sends a feedback report and its file attachments to a web service on a background thread in
 * three steps: a JSON POST to a submit endpoint, a PUT for each attachment, then a JSON POST
 * marking the session completed. The public sendFeedback overloads gather the attachments,
 * optionally adding local log files, and start the thread. submitFeedback makes the requests and
 * then calls the completion with a payload that is prefilled as a generic error, so failures are
 * reported too. The session identifier is fixed for each controller instance, so every request
 * from one instance shares it.
 */
package com.zalnolin.fmslib.net.feedback

import android.content.Context
import android.net.Uri
import androidx.annotation.Keep
import com.syvirex.dmp.R
import com.zalnolin.fmslib.FMSLog
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload
import com.zalnolin.fmslib.net.webservice.FMSWebserviceEnvironment
import com.zalnolin.fmslib.FMSApplication
import com.google.gson.Gson
import java.io.File
import java.util.ArrayList
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

@Keep
open class FMSFeedbackSessionController(private val environment: FMSWebserviceEnvironment?) {

    /**
     * The completion gets the server's parsed payload, or the prefilled error payload, and it runs
     * on the background thread rather than on the caller's.
     */
    fun interface FMSFeedbackSessionControllerCompletion {
        fun completion(payload: FMSWebserviceCommonResponsePayload?)
    }

    /**
     * Identifies this session while it's in progress (while we upload attachments)
     */
    private val sessionIdentifier = UUID.randomUUID().toString()

    private fun baseURL(): Uri {
        val build = FMSApplication.getInstance().packageName
        val b2 = Uri.Builder()
        b2.scheme(FMSApplication.getInstance().fmsWebServiceProtocol())
        b2.encodedAuthority(FMSApplication.getInstance().fmsWebServiceHostname())
        b2.appendPath("miscellaneous")
        b2.appendPath("feedback")
        b2.appendPath(build)
        b2.appendPath("4")
        return b2.build()
    }

    fun sendFeedback(
        feedback: FMSFeedback,
        includeLogs: Boolean,
        completion: FMSFeedbackSessionControllerCompletion
    ) {
        // Uses the attachments registered on the application, so any log attachments are added to
        // that same collection.
        sendFeedback(
            feedback,
            FMSApplication.getInstance().feedbackAttachments,
            includeLogs,
            completion
        )
    }

    fun sendFeedback(
        feedback: FMSFeedback,
        attachments: MutableCollection<FMSFeedbackAttachment>?,
        includeLogs: Boolean,
        completion: FMSFeedbackSessionControllerCompletion
    ) {
        // Add each of the logs to attachments if that flag is set
        val allAttachments = attachments ?: ArrayList()

        // When attachments is non-null, the log files are added to the passed collection itself,
        // not to a copy.
        if (includeLogs) {
            val sdf = FMSLog.dateFormat
            val logFiles = ArrayList<File>()

            // Files 1 up to getNumberOfFiles() - 1 are collected first and file 0 is appended
            // last. With three files, for example, the order is 1, 2, 0, and files that don't
            // exist are skipped.
            var i = 1
            while (i < FMSLog.getNumberOfFiles()) {
                val logFile = File(
                    FMSApplication.getInstance().filesDir,
                    String.format("FMSLog/fmsLog.%d.txt", i)
                )
                if (logFile.exists()) {
                    logFiles.add(logFile)
                }
                i++
            }

            // This code makes sure we dump in the same order they were created.
            val logFile = File(
                FMSApplication.getInstance().filesDir,
                String.format("FMSLog/fmsLog.%d.txt", 0)
            )
            if (logFile.exists()) {
                logFiles.add(logFile)
            }

            for (file in logFiles) {
                val a = FMSFeedbackAttachment(
                    "log",
                    file
                )
                allAttachments.add(a)
            }
        }

        // Create a background process
        val thread = Thread {
            // sendFeedback returns right away, and every blocking network call runs on this new
            // thread.
            submitFeedback(allAttachments, feedback, completion)
        }
        thread.start()
    }

    private fun submitFeedback(
        attachments: Collection<FMSFeedbackAttachment>,
        feedback: FMSFeedback,
        completion: FMSFeedbackSessionControllerCompletion
    ) {
        // Build the request
        val mainRequest = FMSFeedbackRequest()
        // The same identifier goes in the submit body, in each attachment path and in the
        // completed request.
        mainRequest.sessionIdentifier = sessionIdentifier
        mainRequest.attachments = attachments

        // Ensure we always specify the kind attribute
        if (feedback.kind == null) {
            feedback.kind = "default"
        }

        mainRequest.feedback = feedback

        val payload = FMSWebserviceCommonRequestPayload<Any>(environment)
        payload.request = mainRequest

        val baseURL = baseURL()

        // Submit request
        val b = baseURL.buildUpon()
        b.appendPath("submit")
        val url = b.build().toString()

        val builder = Request.Builder()
        builder.url(url)
        builder.header("Accept", "application/json")
        builder.addHeader("Content-Type", "application/json; charset=UTF-8")
        builder.addHeader("CONNECTION", "keep-alive")
        builder.addHeader("X-Accept", "application/json")

        val gson = Gson()

        val requestJSON = gson.toJson(payload)
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody: RequestBody = requestJSON.toRequestBody(mediaType)
        builder.method("POST", requestBody)

        val request = builder.build()
        val httpClient = okhttp3.OkHttpClient()

        // Starts as a failure with localized generic error texts. The completion receives it as is
        // if the submit response is unsuccessful or an exception occurs before the response is
        // parsed.
        var responsePayload = FMSWebserviceCommonResponsePayload()
        responsePayload.success = false
        responsePayload.error = FMSWebserviceCommonResponsePayload.Error()
        val context: Context = FMSApplication.getInstance()
        responsePayload.error.type = context.getString(R.string.fms_feedback_unknown_error_type)
        responsePayload.error.details = context.getString(R.string.fms_feedback_unknown_error_details)
        responsePayload.error.description = context.getString(R.string.fms_feedback_unknown_error_description)

        try {
            val response = httpClient.newCall(request).execute()

            // Only a successful submit leads to the attachment uploads and the completed message.
            if (response.isSuccessful) {
                // Parse the response
                val jsonResponse = response.body.use { body ->
                    body!!.string()
                }
                // The parsed payload replaces the prefilled error, so an exception during the
                // later uploads still completes with this payload.
                responsePayload = gson.fromJson(
                    jsonResponse,
                    FMSWebserviceCommonResponsePayload::class.java
                )

                // Upload the attachments
                for (attachment in attachments) {
                    val inputMediaType = "application/octet-stream".toMediaType()
                    val inputFile = attachment.file
                    val requestFile =
                        inputFile.asRequestBody(inputMediaType)

                    val attachmentURLBuilder = baseURL.buildUpon()
                    attachmentURLBuilder.appendPath("attachment")
                    attachmentURLBuilder.appendPath(sessionIdentifier)
                    // The path is attachment/<session>/<type>/<id>, and log attachments use the
                    // type "log".
                    attachmentURLBuilder.appendPath(attachment.type)
                    attachmentURLBuilder.appendPath(attachment.id)
                    val attachmentURL = attachmentURLBuilder.build().toString()

                    val attachmentRequestBuilder = Request.Builder()
                    attachmentRequestBuilder.method("PUT", requestFile)
                    attachmentRequestBuilder.url(attachmentURL)

                    val attachmentRequest = attachmentRequestBuilder.build()
                    val attachmentResponse = httpClient.newCall(
                        attachmentRequest
                    ).execute()
                    // A failed upload is only logged, and the loop goes on, so the completed
                    // message is still sent.
                    if (!attachmentResponse.isSuccessful) {
                        FMSLog.i("Error while uploading attachment " + inputFile.name + ": " + attachmentResponse.code)
                    }
                }

                // Submit completed message and close the session
                val request2 = FMSFeedbackCompletedRequest()
                request2.sessionIdentifier = sessionIdentifier

                val payload2 = FMSWebserviceCommonRequestPayload<Any>(environment)
                payload2.request = request2

                val request2JSON = gson.toJson(payload2)

                val request2URLBuilder = baseURL.buildUpon()
                request2URLBuilder.appendPath("completed")
                val request2URL = request2URLBuilder.build().toString()

                val request2RequestBuilder = Request.Builder()
                request2RequestBuilder.url(request2URL)
                val request2MediaType = "application/json; charset=utf-8".toMediaType()
                val request2RequestBody = request2JSON.toRequestBody(request2MediaType)
                request2RequestBuilder.method("POST", request2RequestBody)

                val request2Request = request2RequestBuilder.build()
                // The completed response is not checked and does not change the payload passed to
                // the completion.
                httpClient.newCall(request2Request).execute()
            }
        } catch (e: Exception) {
            // Any caught exception, from network I/O or from JSON parsing, is only printed, and
            // the completion below still runs.
            e.printStackTrace()
        }

        // Reached both after a normal run and after a caught exception.
        completion.completion(responsePayload)
    }
}
