/*
 * Starts each request on a new sender thread and keeps only the latest one, so stopRequest
 * interrupts that one alone, while earlier senders keep running.
 */
package com.zalnolin.fmslib.net;

import com.squareup.okhttp.Request;

public class OkhttpClientServerFactory {
    OkhttpAsynchronousSender sender;

    public void sendRequest(final Request request, final ResponseListener responseListener) {
        sender = new OkhttpAsynchronousSender(request, responseListener);
        sender.start();
    }

    public void stopRequest(){
        if (sender!=null && sender.isAlive()){
            sender.interrupt();
        }
        sender=null;
    }

}
