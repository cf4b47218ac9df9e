package com.zalnolin.fmslib;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Receives push tokens and messages. A new token is registered with the app's notification
 * service; messages go to the application, which handles the ones it knows.
 */
public class FMSFirebaseMessagingService extends FirebaseMessagingService {
    /** The last push token we got, or null. */
    public static volatile String token;

    @Override
    public void onNewToken(String newToken) {
        FMSLog.i("FMSFirebaseMessagingService: got a new token");
        registerWithToken(newToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        FMSLog.i("FMSFirebaseMessagingService: message received");
        if (!FMSApplication.getInstance().applicationDidHandleNotification(message)) {
            FMSLog.i("FMSFirebaseMessagingService: the application did not handle the message");
        }
    }

    /** Keeps the token and registers it, with the device identifier and the app's data, at the notifications URL. */
    public static void registerWithToken(String newToken) {
        token = newToken;
        if (newToken == null) return;
        FMSApplication application = FMSApplication.getInstance();
        try {
            JSONObject json = new JSONObject();
            json.put("token", newToken);
            json.put("platform", "android");
            json.put("deviceIdentifier", FMSDevice.getSubscriptionId());
            json.put("appVersion", application.getFullVersionInfo());
            json.put("appData", application.getPushNotificationAppData());
            Request request = new Request.Builder()
                    .url(application.getNotificationsListURL())
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()))
                    .build();
            application.sharedHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request failedRequest, IOException e) {
                    FMSLog.e("FMSFirebaseMessagingService: registration failed", e);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    FMSLog.i("FMSFirebaseMessagingService: registration answered " + response.code());
                    response.body().close();
                }
            });
        } catch (Exception e) {
            FMSLog.e("FMSFirebaseMessagingService: could not register the token", e);
        }
    }
}
