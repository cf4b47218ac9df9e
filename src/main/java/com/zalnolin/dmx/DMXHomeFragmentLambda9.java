package com.zalnolin.dmx;

import androidx.tracing.Trace;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.moblcontent.MCApplication;

import kotlin.UnsignedKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.RealResponseBody;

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
                fragment.reallyStartCME(url);
                return;
            }
            
            case 0:
            {
                Request.Builder builder = new Request.Builder();
                builder.method("POST", Trace.create("{}", UnsignedKt.parse("application/json")));
                builder.url(url);
                Request request = builder.build();

                Response response;
                String transferToken;
                RealResponseBody body;
                OkHttpClient sharedHttpClient;

                String str;

                sharedHttpClient = MCApplication.getInstance().sharedHttpClient();
                transferToken = null;

                try
                {
                    response = sharedHttpClient.newCall(request).execute();

                    if (response.isSuccessful())
                    {
                        body = response.body;
                        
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

                fragment.runOnUiThread(new DMXHomeFragmentLambda9(fragment, transferToken, 1));
            }
        }
    }
}
