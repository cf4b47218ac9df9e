package com.zalnolin.fmslib.net;

import com.squareup.okhttp.Response;

/**
 * Gets the answer of a request sent by the FMSRestClient, or null if no answer came.
 */
public interface FMSDataResponseHandler {
    /**
     * Called on the request's background thread, never on the main thread; response is null after
     * an IOException.
     */
    void handleResponse(Response response);
}
