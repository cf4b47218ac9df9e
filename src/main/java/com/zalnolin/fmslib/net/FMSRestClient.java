package com.zalnolin.fmslib.net;

import com.squareup.okhttp.Response;
import com.squareup.okhttp.Request;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;

import java.io.IOException;

/**
 * Sends a request with the application's shared HTTP client on a background thread and hands
 * the answer to the handler there (null if the request could not be sent or answered).
 */
public class FMSRestClient {
    public void sendRequest(final Request request, final FMSDataResponseHandler handler) {
        // One new thread per request; execute() blocks that thread until the answer arrives.
        new Thread(() -> {
            Response response = null;
            try {
                response = FMSApplication.getInstance().sharedHttpClient().newCall(request).execute();
            } catch (IOException e) {
                FMSLog.e("FMSRestClient: request to " + request.urlString() + " failed", e);
            }
            // The handler is called exactly once, with null when the call threw IOException.
            handler.handleResponse(response);
        }).start();
    }
}
