/*
 * Retrofit interface for the content web service; each call returns an Observable that performs
 * the request. The four POST calls put the app id in the path and send a common request payload as
 * a JSON body. The GET call asks for the latest app version for android.
 */
package com.syvirex.dmp.updates.model;

import com.syvirex.dmp.net.response.DMPAppVersionResponse;
import com.syvirex.dmp.net.response.DMPChangesResponsePayload;
import com.syvirex.dmp.net.response.DMPContentSizesResponsePayload;
import com.syvirex.dmp.net.response.DMPUpdatesResponsePayload;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;

import rx.Observable;

public interface DMPService {
    @POST("/mobl-content/{appid}/4/updates")
    @Headers("Content-type: application/json")
    Observable<DMPUpdatesResponsePayload> updates(@Path("appid") String appId, @Body FMSWebserviceCommonRequestPayload body);

    @POST("/mobl-content/{appid}/4/changes")
    @Headers("Content-type: application/json")
    Observable<DMPChangesResponsePayload> changes(@Path("appid") String appId, @Body FMSWebserviceCommonRequestPayload payload);

    /**
     * Returns the raw Response, so callers read the document body themselves.
     */
    @POST("/mobl-content/{appid}/4/document")
    @Headers("Content-type: application/json")
    Observable<Response> document(@Path("appid") String appId, @Body FMSWebserviceCommonRequestPayload payload);

    @POST("/mobl-content/{appid}/4/content-sizes")
    @Headers("Content-type: application/json")
    Observable<DMPContentSizesResponsePayload> contentSizes(@Path("appid") String appId, @Body FMSWebserviceCommonRequestPayload payload);

    /**
     * Plain GET with no body, so no content-type header is set.
     */
    @GET("/miscellaneous/{appid}/1/latest-version/android")
    Observable<DMPAppVersionResponse> latestVersion(@Path("appid") String appId);
}
