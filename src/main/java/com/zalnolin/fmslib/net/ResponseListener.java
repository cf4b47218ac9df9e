package com.zalnolin.fmslib.net;

import java.io.InputStream;

/**
 * Gets the body of a successful answer, or an error message, from an OkhttpAsynchronousSender.
 */
public interface ResponseListener {
    void onResponseReceivedSuccess(final InputStream responseStream);

    void onResponseReceivedError(final String error);
}
