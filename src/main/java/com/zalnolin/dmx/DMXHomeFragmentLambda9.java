/*
 * Runs in two stages selected by classId. Stage 0 POSTs an empty JSON object to the given URL with
 * the application's shared HTTP client and reads the transferToken field from a successful reply.
 * It then posts a stage-1 instance carrying that token to the UI thread, where the fragment's
 * reallyStartCME receives it. The url field holds a URL in stage 0 and the token in stage 1.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.DMPApplication;
import com.zalnolin.fmslib.FMSLog;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.json.JSONObject;

// classId 0 fetches a transfer token in the background, 1 starts the CME with it on the UI thread.
public final class DMXHomeFragmentLambda9 implements Runnable
{
    private final DMXHomeFragment fragment;
    private final int classId;
    private final String url;

    public DMXHomeFragmentLambda9(final DMXHomeFragment fragment, final String url, final int classId) {
        this.classId = classId;
        this.fragment = fragment;
        this.url = url;
    }

    @Override public final void run()
    {
        final String url = this.url;
        final DMXHomeFragment fragment = this.fragment;

        switch (this.classId)
        {
            default:
            {
                // Any classId other than 0 lands here; url is the token, which is null when stage
                // 0 got none.
                fragment.reallyStartCME(url);
                return;
            }
            
            case 0:
            {
                Request.Builder builder = new Request.Builder();
                builder.method("POST", RequestBody.create(MediaType.parse("application/json"), "{}"));
                builder.url(url);
                Request request = builder.build();

                Response response;
                String transferToken;
                ResponseBody body;
                OkHttpClient sharedHttpClient;

                String str;

                sharedHttpClient = DMPApplication.getInstance().sharedHttpClient();
                transferToken = null;

                try
                {
                    // execute() blocks, so stage 0 has to run off the UI thread.
                    response = sharedHttpClient.newCall(request).execute();

                    // A reply that is not successful leaves transferToken null without logging
                    // anything.
                    if (response.isSuccessful())
                    {
                        body = response.body();
                        
                        // If reading or parsing fails, the body is closed before the error is
                        // rethrown, with any close failure attached as suppressed; Exceptions then
                        // reach the outer catch.
                        try
                        {
                            str = body.string();
                            transferToken = new JSONObject(str).getString("transferToken");
                        } catch (Throwable th3) {
                            if (body != null) {
                                try {
                                    body.close();
                                } catch(Throwable th4) {
                                    th3.addSuppressed(th4);
                                }
                            }
                            throw th3;
                        }

                        body.close();
                    }
                }
                catch (Exception exception)
                {
                    FMSLog.log("startCME", 1, exception);
                }

                // Reached after success and after any caught Exception, so on failure
                // reallyStartCME is called with null.
                fragment.runOnUiThread(new DMXHomeFragmentLambda9(fragment, transferToken, 1));
            }
        }
    }
}
