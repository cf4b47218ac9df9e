/*
 * Sends each web-service call to the server as an OkHttp request that carries a shared set of JSON
 * headers and a base URL built from the application's protocol, hostname and app id. Each public
 * send method builds its Request on the calling thread. It then starts a new thread that runs the
 * request on the application's shared client, reads the body, decodes it with Gson or org.json,
 * and calls the listener from that background thread. Validate-login-token and create-account
 * report a failure on every path, exceptions included. Latest-version reports a non-2xx response
 * as a failure, while the other calls give no callback for non-2xx responses and drop exceptions
 * silently.
 */
package com.syvirex.dmp.net;

import android.net.Uri;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPChangesResponseListener;
import com.syvirex.dmp.DMPContentSizesResponseListener;
import com.syvirex.dmp.DMPDocumentResponseListener;
import com.syvirex.dmp.DMPLatestVersionResponseListener;
import com.syvirex.dmp.DMPUpdatesResponseListener;
import com.syvirex.dmp.DMPValidateLoginTokenResponseListener;
import com.syvirex.dmp.net.request.DMPValidateLoginTokenRequest;
import com.syvirex.dmp.net.response.DMPAppVersionResponse;
import com.syvirex.dmp.net.response.DMPChangesResponsePayload;
import com.syvirex.dmp.net.response.DMPContentSizesResponsePayload;
import com.syvirex.dmp.net.response.DMPUpdatesResponsePayload;
import com.syvirex.dmp.net.response.DMPValidateLoginTokenResponsePayload;
import com.syvirex.dmp.updates.model.DMPEnvironment;
import com.zalnolin.acog.ACOGCreateAccountResponseListener;
import com.zalnolin.acog.net.request.ACOGCreateAccountRequest;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.json.JSONObject;

/**
 * Protocol for formatting HTTP requests
 *
 */

public class DMPProtocol {

    /**
     * Private constants
     */

    private static final String JSON_MEDIA_TYPE = "application/json; charset=utf-8";


    /**
     * Factory method for common Request.Builder configurations
     * @param url URL for builder
     */
    private static Request.Builder commonBuilderForURL(Uri url) {

        // "Accept" is set with header(), which replaces any earlier value, while the rest are
        // added. The same headers, Content-Type included, go on the bodiless latest-version GET.
        Request.Builder builder = new Request.Builder()
                .url(url.toString())
                .header("Accept", "application/json")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json");
        return builder;

    }


    /***
     * validate-login-token
     ***/


    private static Request getValidateLoginTokenRequest(Uri serverUrl,
                                                        DMPValidateLoginTokenRequest request) {
        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(
                serverUrl, "validate-login-token"));

        // The environment comes from the application's default content id, so this request always
        // targets that content. The caller's request object is placed inside the common wrapper
        // rather than sent on its own.
        DMPEnvironment env = new DMPEnvironment(DMPApplication.getInstance()
                .getDefaultContentId());
        FMSWebserviceCommonRequestPayload validateRequest = new FMSWebserviceCommonRequestPayload(
                env);
        validateRequest.request = request;
        // Gson serializes the whole wrapper, environment and nested request together, into the
        // JSON body.
        String body = new Gson().toJson(validateRequest);
        builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), body));
        return builder.build();

    }

    /**
     * Asynchronously send a validate-login-token request to the server
     *
     * @param request  The request
     * @param listener Listener called once request has been completed
     */
    public static void sendValidateLoginTokenRequest(
            final DMPValidateLoginTokenRequest request,
            final DMPValidateLoginTokenResponseListener listener) {
        // The request, and so the base URL, is fixed on the caller's thread before the worker
        // thread starts.
        final Request validateLoginTokenRequest = getValidateLoginTokenRequest(
                getServerUrl(), request);

        // A fresh thread is started for each call, so both listener callbacks run off the caller's
        // thread.
        new Thread(() -> {
            try {
                Response response = DMPApplication.getInstance()
                        .sharedHttpClient().newCall(validateLoginTokenRequest)
                        .execute();

                String bodyString;

                // try-with-resources closes the body once it has been read into a string, on
                // success and on error status alike.
                try (ResponseBody body = response.body()) {
                    bodyString = body.string();
                }

                Gson gson = new Gson();
                // A 2xx status alone is not success: the payload's own success flag picks between
                // the two callbacks, and a false flag passes the decoded payload to the failure
                // callback.
                if (response.isSuccessful()) {
                    DMPValidateLoginTokenResponsePayload responsePayload = gson
                            .fromJson(bodyString,
                                    DMPValidateLoginTokenResponsePayload.class);
                    if (responsePayload.success) {
                        listener.validateLoginTokenWasSuccessful(request,
                                responsePayload.response);
                    } else {
                        listener.validateLoginTokenDidFail(request, responsePayload);
                    }
                } else {
                    // For a non-2xx status the body is decoded as the common payload so that the
                    // server's error reaches the listener. A body that is not JSON throws, and the
                    // catch below handles it.
                    FMSWebserviceCommonResponsePayload responsePayload = gson
                            .fromJson(bodyString, FMSWebserviceCommonResponsePayload.class);
                    listener.validateLoginTokenDidFail(request, responsePayload);
                }

            } catch (Exception e) {
                // Any exception (network, parsing, or a null payload) becomes a synthetic
                // "internal-error" payload, so the listener still gets a failure callback. Its
                // details repeat the description.
                FMSWebserviceCommonResponsePayload responsePayload = new FMSWebserviceCommonResponsePayload();
                responsePayload.success = false;

                responsePayload.error = new FMSWebserviceCommonResponsePayload.Error();
                responsePayload.error.type = "internal-error";
                responsePayload.error.description = "An error occurred during communication";
                responsePayload.error.details = responsePayload.error.description;
                listener.validateLoginTokenDidFail(request, responsePayload);
            }
        }).start();

    }

    /***
     * Latest Version
     ***/


    private static Request getLatestVersionRequest() {
        // Unlike the other calls, this uses the miscellaneous base URL and a GET with no body.
        Request.Builder builder = commonBuilderForURL(getLatestVersionURL());
        builder.get();
        return builder.build();

    }

    /**
     * Asynchronously send a latest version request to the server
     */
    public static void sendLatestVersionRequest(final DMPLatestVersionResponseListener listener) {
        final Request latestVersionRequest = getLatestVersionRequest();

        new Thread(() -> {
            try {
                Response response = DMPApplication.getInstance()
                        .sharedHttpClient().newCall(latestVersionRequest)
                        .execute();

                String bodyString;

                try (ResponseBody body = response.body()) {
                    bodyString = body.string();
                }

                Gson gson = new Gson();
                if (response.isSuccessful()) {
                    // A 2xx body is decoded straight into DMPAppVersionResponse with no success
                    // flag check. A non-2xx status calls the failure callback without details.
                    listener.latestVersionWasSuccessful(gson
                            .fromJson(bodyString, DMPAppVersionResponse.class));
                } else {
                    listener.latestVersionDidFail();
                }
            } catch (Exception e) {
                // ignore exceptions and don't call either listeners
            }
        }).start();

    }

    /***
     * Document
     ***/


    private static Request getDocumentRequest(Uri serverUrl, FMSWebserviceCommonRequestPayload request) {
        // Unlike validate-login-token, the caller-built payload is serialized as is, so the caller
        // must fill in its environment.
        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(serverUrl, "document"));

        String body = new Gson().toJson(request);
        builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), body));
        return builder.build();

    }

    public static void sendDocumentRequest(FMSWebserviceCommonRequestPayload payload,
                                           final DMPDocumentResponseListener listener) {
        // Sent to the mobl-content base rather than the base used by validate-login-token.
        final Request documentRequest = getDocumentRequest(getMoblContentUrl(), payload);

        new Thread(() -> {
            try {
                Response response = DMPApplication.getInstance()
                        .sharedHttpClient().newCall(documentRequest)
                        .execute();

                byte[] bodyBytes;
                // Only a 2xx response reaches the listener, as raw bytes. Other statuses and all
                // exceptions end with no callback, since this listener has no failure method.
                if (response.isSuccessful()) {
                    try (ResponseBody body = response.body()) {
                        bodyBytes = body.bytes();
                    }
                    listener.documentWasSuccessful(bodyBytes);
                }
            } catch (Exception e) {
                // ignore exceptions and don't call either listeners
            }
        }).start();

    }

    /***
     * Content sizes
     ***/


    private static Request getContentSizesRequest(Uri serverUrl,
                                                  FMSWebserviceCommonRequestPayload request) {
        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(
                serverUrl, "content-sizes"));
        String body = new Gson().toJson(request);
        builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), body));
        return builder.build();

    }

    /**
     * Asynchronously send a content sizes request
     */
    public static void sendContentSizesRequest(FMSWebserviceCommonRequestPayload payload,
                                               final DMPContentSizesResponseListener listener) {
        final Request contentSizesRequest = getContentSizesRequest(
                getMoblContentUrl(), payload);

        new Thread(() -> {
            try {
                Response response = DMPApplication.getInstance()
                        .sharedHttpClient().newCall(contentSizesRequest)
                        .execute();

                String bodyString;

                // On 2xx only the inner response field is passed on. The payload's success flag is
                // not checked here, and a non-2xx status gives no callback.
                if (response.isSuccessful()) {
                    try (ResponseBody body = response.body()) {
                        bodyString = body.string();
                    }

                    Gson gson = new Gson();
                    DMPContentSizesResponsePayload responsePayload = gson.fromJson(bodyString,
                            DMPContentSizesResponsePayload.class);
                    listener.contentSizesWasSuccessful(responsePayload.response);
                }
            } catch (Exception e) {
                // ignore exceptions and don't call either listeners
            }
        }).start();

    }


    /***
     * Updates
     ***/


    private static Request getUpdatesRequest(Uri serverUrl,
                                             FMSWebserviceCommonRequestPayload request) {
        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(
                serverUrl, "updates"));
        String body = new Gson().toJson(request);
        builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), body));
        return builder.build();

    }

    /**
     * Asynchronously send an updates request
     */
    public static void sendUpdatesRequest(FMSWebserviceCommonRequestPayload payload,
                                          final DMPUpdatesResponseListener listener) {
        final Request updatesRequest = getUpdatesRequest(getMoblContentUrl(), payload);

        new Thread(() -> {
            try {
                Response response = DMPApplication.getInstance()
                        .sharedHttpClient().newCall(updatesRequest).execute();

                String bodyString;

                if (response.isSuccessful()) {
                    try (ResponseBody body = response.body()) {
                        bodyString = body.string();
                    }

                    Gson gson = new Gson();
                    DMPUpdatesResponsePayload responsePayload = gson.fromJson(bodyString,
                            DMPUpdatesResponsePayload.class);
                    // Here the payload's success flag decides the outcome, and a false flag sends
                    // only the error description to the listener.
                    if (responsePayload.success)
                        listener.updatesWasSuccessful(responsePayload.response);
                    else listener.updatesDidFail(responsePayload.error.description);
                } else {
                    // This path does not read the body, so it is closed directly.
                    response.body().close();
                }
            } catch (Exception e) {
                // ignore exceptions and don't call either listeners
            }
        }).start();

    }

    /**
     * Create account
     */

    private static Request getCreateAccountRequest(Uri serverUrl, ACOGCreateAccountRequest request) {
        // The create-account request is serialized directly, with no common wrapper or
        // environment, and posted to the "createaccount" segment of the mobl-content base.
        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(
                serverUrl, "createaccount"));
        String body = new Gson().toJson(request);
        builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), body));
        return builder.build();

    }

    /**
     * Asynchronously send a create account request
     *
     * @param request  the request
     * @param listener Listener called once request has been completed
     */
    public static void sendCreateAccountRequest(final ACOGCreateAccountRequest request,
                                                final ACOGCreateAccountResponseListener listener) {
        final Request createAccountRequest = getCreateAccountRequest(
                getMoblContentUrl(), request);


        new Thread(() -> {
            try {
                Response response = DMPApplication.getInstance()
                        .sharedHttpClient().newCall(createAccountRequest)
                        .execute();

                // Parsed with org.json instead of Gson, for both 2xx and error statuses. A body
                // that is not a JSON object throws, and the catch reports the generic message.
                String bodyString = response.body().string();

                JSONObject json = new JSONObject(bodyString);
                if (response.isSuccessful()) {
                    // optInt yields 0 when "success" is missing or not numeric, so any non-zero
                    // value counts as success. For example, {"success":1} succeeds, while
                    // {"success":0,"reason":"taken"} fails with "taken". A missing "reason"
                    // becomes an empty string.
                    if (json.optInt("success") != 0) {
                        listener.createAccountWasSuccessful(request);
                    } else {
                        listener.createAccountDidFail(request, json.optString("reason"));
                    }
                } else {
                    listener.createAccountDidFail(request, json.optString("reason"));
                }

            } catch (Exception e) {
                // Any exception, including one thrown inside the success callback, ends in this
                // fixed failure message.
                listener.createAccountDidFail(request, "An error occurred during communication");
            }
        }).start();

    }


    /***
     * Changes
     ***/


    private static Request getChangesRequest(Uri serverUrl,
                                             FMSWebserviceCommonRequestPayload request) {
        // Posts the caller's payload, unwrapped, to the "topic-changes" segment of the
        // mobl-content base.
        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(
                serverUrl, "topic-changes"));
        String body = new Gson().toJson(request);
        builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), body));
        return builder.build();

    }

    /**
     * Asynchronously send a topic changes request
     */
    public static void sendChangesRequest(FMSWebserviceCommonRequestPayload payload,
                                          final DMPChangesResponseListener listener) {
        final Request changesRequest = getChangesRequest(getMoblContentUrl(), payload);

        new Thread(() -> {
            try {
                Response response = DMPApplication.getInstance()
                        .sharedHttpClient().newCall(changesRequest).execute();

                String bodyString;

                // As with updates, only a 2xx response is decoded, and the payload's success flag
                // then picks the callback. Non-2xx statuses and exceptions give no callback.
                if (response.isSuccessful()) {
                    try (ResponseBody body = response.body()) {
                        bodyString = body.string();
                    }

                    Gson gson = new Gson();
                    DMPChangesResponsePayload responsePayload = gson.fromJson(bodyString,
                            DMPChangesResponsePayload.class);
                    if (responsePayload.success)
                        listener.changesWasSuccessful(responsePayload.response);
                    else listener.changesDidFail(responsePayload.error.description);
                }
            } catch (Exception e) {
                // ignore exceptions and don't call either listeners
            }
        }).start();

    }


    /***
     * Server URLs
     ***/


    private static Uri getServerUrl() {
        DMPApplication appl = DMPApplication.getInstance();

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(appl.fmsWebServiceProtocol());
        builder.encodedAuthority(appl.fmsWebServiceHostname());
        builder.appendPath("syvirex");
        builder.appendPath(appl.getAppId());
        builder.appendPath("4");
        return builder.build();
    }

    /**
     * Same shape as the server URL but under "mobl-content". It is the base for document,
     * content-sizes, updates, create-account and topic-changes.
     */
    private static Uri getMoblContentUrl() {
        DMPApplication appl = DMPApplication.getInstance();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(appl.fmsWebServiceProtocol());
        builder.encodedAuthority(appl.fmsWebServiceHostname());
        builder.appendPath("mobl-content");
        builder.appendPath(appl.getAppId());
        builder.appendPath("4");
        return builder.build();
    }

    private static Uri getLatestVersionURL() {
        DMPApplication appl = DMPApplication.getInstance();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(appl.fmsWebServiceProtocol());
        builder.encodedAuthority(appl.fmsWebServiceHostname());
        builder.appendPath("miscellaneous");
        builder.appendPath(appl.getAppId());
        builder.appendPath("1");
        builder.appendPath("latest-version");
        builder.appendPath("android");

        return builder.build();
    }

}
