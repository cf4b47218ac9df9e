/*
 * Runs as a two-step chain that reuses one class. The fragment starts step 0 on a new thread with
 * the transfer URL in value. Step 1 is built with the fetched token, possibly null, in value.
 * Every outcome of step 0 reaches step 1, so a failed fetch still opens a page, the one
 * reallyStartCME picks for a null token.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.DMPApplication;
import com.zalnolin.fmslib.FMSLog;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.json.JSONObject;

// Step 0 fetches a transfer token in the background and then posts step 1,
// which opens the CME page on the UI thread.
public final class DMXSettingsCmeRunnable implements Runnable {
   public final int step;
   public final DMXSettingsFragment fragment;
   /**
    * Holds a URL for step 0 and a transfer token or null for step 1; only the step tells which.
    */
   public final String value;

   public DMXSettingsCmeRunnable(final DMXSettingsFragment fragment, final String value, final int step) {
      this.step = step;
      this.fragment = fragment;
      this.value = value;
   }

   @Override
   public final void run() {
      switch (this.step) {
         case 0:
            String transferToken = null;
            Request.Builder builder = new Request.Builder();
            // The POST carries an empty body labelled application/json. Only the reply carries
            // data: the token is read from it.
            MediaType MEDIA_TYPE = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(MEDIA_TYPE, "");
            builder = builder.post(body);
            builder.url(value);
            Request request = builder.build();
            OkHttpClient client = DMPApplication.getInstance().sharedHttpClient();

            try {
               Call call = client.newCall(request);
               // execute blocks until the reply arrives, which is why step 0 must run on a worker
               // thread and not on the UI thread.
               Response response = call.execute();
               if (response.isSuccessful()) {
                  ResponseBody body1 = response.body();
                  try {
                     String str = body1.string();
                     JSONObject json = new JSONObject(str);
                     // getString throws when the key is absent or the body is not JSON. That lands
                     // in the catches below and leaves the token null.
                     transferToken = json.getString("transferToken");
                  } catch (Throwable e) {
                     if (body1 != null) {
                        try {
                           body1.close();
                        } catch (Throwable e1) {
                           // A failing close is attached to the original error instead of
                           // replacing it. The rethrow then reaches the outer catch, which logs
                           // it.
                           e.addSuppressed(e1);
                        }
                     }
                     throw e;
                  }
                  body1.close();
               }
            } catch(Exception e) {
               FMSLog.log("startCME", 1, e);
            }

            // Posted even when transferToken is still null, for example after a non-2xx reply, so
            // the page always opens on the UI thread.
            fragment.runOnUiThread(new DMXSettingsCmeRunnable(fragment, transferToken, 1));
            break;
         default:
            fragment.reallyStartCME(value);
            break;
      }
   }
}
