/*
 * Gson model for the content-sizes reply, giving long byte counts for the full and lite databases
 * and for each asset kind.
 */
package com.zalnolin.moblcontent.net.response;

import androidx.annotation.Keep;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceResponse;

@Keep
public class MCContentSizesResponse extends FMSWebserviceResponse {

    public Databases databases;

    public Assets assets;

    /**
     * A key absent from the reply leaves its size at 0.
     */
    @Keep
    public static class Databases {
        public long full;

        public long lite;
    }

    @Keep
    public static class Assets {
        public long thumbnail;

        public long image;

        public long css;

        public long calculator;

        public long script;
    }
}
