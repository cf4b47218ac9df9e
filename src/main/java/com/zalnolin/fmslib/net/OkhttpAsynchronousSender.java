/*
 * Runs one HTTP request on its own thread, using the application's shared client, and reports the
 * result to the listener. A successful response with a body stream goes to the success callback,
 * along with headers when the listener is a ResponseListenerV2. Any other outcome goes to the
 * error callback. If the thread is interrupted before or after the call, it returns without any
 * callback.
 */
package com.zalnolin.fmslib.net;

import com.zalnolin.fmslib.FMSApplication;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;

public class OkhttpAsynchronousSender extends Thread {
    private final Request request;
    private final ResponseListener responseListener;

    protected OkhttpAsynchronousSender(final Request request, final ResponseListener responseListener) {
        this.request = request;
        this.responseListener = responseListener;
    }

    @Override
    public void run() {
        // This check and the one after the call let an interrupt from stopRequest end the thread
        // silently, with no callback.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        try {
            Response response = null;
            final OkHttpClient sharedHttpClient = FMSApplication.getInstance().sharedHttpClient();
            try {
                response = sharedHttpClient.newCall(request).execute();
            }
            catch (IOException e) {
                //不抛异常下面response.isSuccessful()返回false也会走到responseListener.onResponseReceivedError(“Bad request”);
                e.printStackTrace();
                responseListener.onResponseReceivedError(e.getMessage());
                return;
            }

            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            // A non-2xx status counts as "Bad request" here, even though the call itself
            // completed.
            if ((response != null) && (response.isSuccessful())) {
                final ResponseBody body = response.body();
                if (body != null) {
                    final InputStream is = body.byteStream();
                    if (is != null) {
                        // V2 listeners get the headers too; plain listeners only get the stream.
                        if (responseListener instanceof ResponseListenerV2) {
                            ((ResponseListenerV2) responseListener).onResponseReceivedSuccess(is, response.headers());
                        } else {
                            responseListener.onResponseReceivedSuccess(is);
                        }
                    }
                    else {
                        responseListener.onResponseReceivedError("Bad response");
                    }
                }
                else {
                    responseListener.onResponseReceivedError("Bad response");
                }
            }
            else {
                responseListener.onResponseReceivedError("Bad request");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            responseListener.onResponseReceivedError(e.getMessage());
        }
    }
}
