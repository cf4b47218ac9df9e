/*
 * Lazily created Retrofit OkClient that rejects requests when no network is active. In that case
 * it throws NoConnectionException with the localized connection error string; otherwise it hands
 * the request to the OkHttp client it was built with.
 */
package com.syvirex.dmp.utils.network;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPModule;
import com.syvirex.dmp.R;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;

import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;

public class DMPNetWorkClient extends OkClient {

    private static DMPNetWorkClient instance;

    DMPApplication application;
    DMPNetworkHelper networkHelper;

    private DMPNetWorkClient(DMPApplication application, DMPNetworkHelper networkHelper, OkHttpClient okHttpClient) {
        super(okHttpClient);
        this.application = application;
        this.networkHelper = networkHelper;
    }

    public static DMPNetWorkClient getInstance() {
        if (instance == null) {
            instance = new DMPNetWorkClient(DMPApplication.getInstance(), DMPNetworkHelper.getInstance(), DMPModule.getInstance().provideOkHttpClient());
        }
        return instance;
    }

    @Override public Response execute(Request request) throws IOException {

        // Checked on every request; a network that is still connecting also passes, because
        // isHaveActiveNetworkConnection accepts isConnectedOrConnecting.
        if(!networkHelper.isHaveActiveNetworkConnection()) {
            throw new NoConnectionException(application.getString(R.string.error_connection));
        }
        return super.execute(request);
    }
}
