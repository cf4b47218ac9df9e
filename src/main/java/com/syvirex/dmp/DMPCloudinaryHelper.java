/*
 * Fetches a token, its expiry and a domain from the webservice's cldtoken endpoint and keeps them
 * in static fields shared by all callers. getCookie checks the cached token, starts a background
 * refresh through update when the token is missing or close to expiry, and then returns the
 * current values as a one-entry domain-to-token map without waiting. Until a first refresh
 * completes, that map holds null as both key and value.
 */
package com.syvirex.dmp;

import android.text.format.DateUtils;

import com.syvirex.dmp.updates.model.response.DMPCloudinaryCookieResponsePayload;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DMPCloudinaryHelper {

    private static String cookie = null;
    private static Date expiration = null;
    private static String domain = null;

    public static void update()
    {
        if (!FMSUtils.isOnline()) {
            return;
        }

        // The request runs on a new thread so callers never block. The fields change only on an
        // HTTP success whose payload has success set; otherwise the previous token stays.
        Thread t = new Thread(() -> {
            String url = String.format("%s://%s/syvirex/%s/3/cldtoken",
                    FMSWebservice.FMSWebserviceProtocol(),
                    FMSWebservice.FMSWebserviceHostname(),
                    FMSApplication.getInstance().getAppId());

            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.get();
            Request request = builder.build();

            OkHttpClient client = FMSApplication.getInstance().sharedHttpClient();
            try {
                Response response = client.newCall(request).execute();

                if (response.isSuccessful()) {
                    String json = response.body().string();

                    Gson gson = new Gson();
                    DMPCloudinaryCookieResponsePayload payload = gson.fromJson(json, DMPCloudinaryCookieResponsePayload.class);
                    if (payload.success) {

                        String dateStr = payload.response.expiration;
                        cookie = payload.response.cldtoken;
                        // An unparseable expiration falls back to the distant past, which makes
                        // every later getCookie call start another refresh.
                        expiration = FMSDate.dateFromISO8601String(dateStr, FMSDate.distantPast());
                        domain = payload.response.domain;

                        FMSLog.i("cookie updated");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        });

        t.start();
    }

    public static Map<String,String> getCookie()
    {
        // The cut-off is 30 minutes (1,800,000 ms) ahead: a token expiring in 20 minutes counts as
        // stale, and one expiring in 2 hours does not.
        Date future = new Date(System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS * 30);

        if (cookie == null) {
            update();
        } else if (expiration == null || expiration.before(future)) {
            // Refresh the cookie if its expiration is unknown or less than 30 minutes away
            update();
        }

        Map<String,String> result = new HashMap<>();
        result.put(domain, cookie);
        return result;
    }

}
