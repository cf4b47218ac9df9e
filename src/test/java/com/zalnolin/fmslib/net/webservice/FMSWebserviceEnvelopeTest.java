package com.zalnolin.fmslib.net.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FMSWebserviceEnvelopeTest {

    static class EchoRequest extends FMSWebserviceRequest {
        String documentid = "42";
    }

    @Test
    public void aFailedAnswerArrivesAsAnError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/document", exchange -> {
            JsonObject envelope = new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            // The request travels with its environment block.
            String answer = envelope.has("environment") && envelope.getAsJsonObject("request").has("documentid")
                    ? "{\"success\":false,\"error\":{\"type\":\"not-found\",\"description\":\"No such document\",\"details\":\"42\"}}"
                    : "{\"success\":true}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(new FMSWebserviceEnvironment());
            payload.request = new EchoRequest();
            Request request = new Request.Builder()
                    .url("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/document")
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(payload)))
                    .build();
            Response response = new OkHttpClient().newCall(request).execute();

            FMSWebserviceCommonResponsePayload answer = new Gson().fromJson(response.body().string(), FMSWebserviceCommonResponsePayload.class);

            assertTrue(response.isSuccessful());
            assertFalse(answer.success);
            assertEquals("not-found", answer.error.type);
            assertEquals("No such document", answer.error.description);
        } finally {
            server.stop(0);
        }
    }
}
