/*
 * Builds JSON POST requests for the content service and sends each one on a new background thread.
 * Each sender gets JSON headers from commonBuilderForURL, turns its payload into a Gson body, and
 * passes the built request and its listener to a ProcessorLambda1 runnable. The method returns
 * before any reply, so callers get results only through the listener. The login-token sender
 * builds its own base path and wraps its request in the common payload itself.
 */
package com.zalnolin.moblcontent.net;

import android.net.Uri;

import androidx.work.impl.ProcessorLambda1;

import com.zalnolin.dmx.DMPChangesResponseListener;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.MCContentSizesResponseListener;
import com.zalnolin.moblcontent.MCUpdatesResponseListener;
import com.zalnolin.moblcontent.MCValidateLoginTokenResponseListener;
import com.zalnolin.moblcontent.net.request.MCValidateLoginTokenRequest;
import com.zalnolin.moblcontent.updates.model.MCEnvironment;
import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public abstract class MCProtocol {
    /**
     * Returns a builder rather than a request so callers can still set the method and body;
     * without a method call OkHttp builds a GET.
     */
    public static Request.Builder commonBuilderForURL(Uri url) {
        Request.Builder builder = new Request.Builder();
        builder.url(url.toString());
        builder.header("Accept", "application/json");
        builder.addHeader("Content-Type", "application/json; charset=UTF-8");
        builder.addHeader("CONNECTION", "keep-alive");
        builder.addHeader("X-Accept", "application/json");
        return builder;
    }

    public static Uri getMoblContentUrl() {
        MCApplication app = MCApplication.getInstance();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority("content-api.example");
        builder.appendPath("mobl-content");
        builder.appendPath(app.getPackageName());
        builder.appendPath("4");
        return builder.build();
    }

    public static void sendContentSizesRequest(FMSWebserviceCommonRequestPayload payload, final MCContentSizesResponseListener responseListener) {
        // withAppendedPath adds one segment, giving .../mobl-content/<package>/4/content-sizes.
        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(MCProtocol.getMoblContentUrl(), "content-sizes"));
        // A new Gson is made per call, and the payload's fields become the JSON body.
        String json = (new Gson()).toJson(payload);
        RequestBody body = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));
        builder.method("POST", body);
        Request request = builder.build();
        // A fresh thread is started and no handle is kept, so nothing here can cancel or join the
        // request.
        final Thread thread = new Thread(new ProcessorLambda1(27, request, responseListener));
        thread.start();
    }

    /**
     * Same flow as sendContentSizesRequest; only the path segment, listener type and leading
     * runnable argument differ.
     */
    public static void sendUpdatesRequest(FMSWebserviceCommonRequestPayload payload, final MCUpdatesResponseListener responseListener) {
        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(MCProtocol.getMoblContentUrl(), "updates"));
        String json = (new Gson()).toJson(payload);
        RequestBody body = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));
        builder.method("POST", body);
        Request request = builder.build();
        final Thread thread = new Thread(new ProcessorLambda1(26, request, responseListener));
        thread.start();
    }

    /**
     * Same flow, against the topic-changes segment.
     */
    public static void sendChangesRequest(FMSWebserviceCommonRequestPayload payload, final DMPChangesResponseListener responseListener) {
        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(MCProtocol.getMoblContentUrl(), "topic-changes"));
        String json = (new Gson()).toJson(payload);
        RequestBody body = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));
        builder.method("POST", body);
        Request request = builder.build();
        final Thread thread = new Thread(new ProcessorLambda1(29, request, responseListener));
        thread.start();
    }

    /**
     * Takes a bare request and builds the common wrapper here, keyed to the app's default content
     * id.
     */
    public static void sendValidateLoginTokenRequest(MCValidateLoginTokenRequest payload, final MCValidateLoginTokenResponseListener responseListener) {
        MCApplication app = MCApplication.getInstance();
        Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.scheme("https");
        urlBuilder.authority("content-api.example");
        // Only this segment differs from getMoblContentUrl, so the base is built inline.
        urlBuilder.appendPath("syvirex");
        urlBuilder.appendPath(app.getPackageName());
        urlBuilder.appendPath("4");

        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(urlBuilder.build(), "validate-login-token"));

        MCEnvironment environment = new MCEnvironment(MCApplication.getInstance().getDefaultContentId());
        FMSWebserviceCommonRequestPayload requestPayload = new FMSWebserviceCommonRequestPayload(environment);
        // The token, source and subscription id nest under the wrapper's request field in the
        // JSON.
        requestPayload.request = payload;
        String json = (new Gson()).toJson(requestPayload);
        RequestBody body = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));
        builder.method("POST", body);

        Request request = builder.build();
        // Unlike the other senders, this runnable also gets the original request and no leading
        // number.
        final Thread thread = new Thread(new ProcessorLambda1(request, responseListener, payload));
        thread.start();
    }
}
