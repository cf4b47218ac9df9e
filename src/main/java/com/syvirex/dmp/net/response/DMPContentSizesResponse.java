/*
 * Reply listing sizes as longs, grouped into two database variants and five asset kinds, and any
 * missing key leaves its size at zero.
 */
package com.syvirex.dmp.net.response;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceResponse;

public class DMPContentSizesResponse extends FMSWebserviceResponse {
    public static class Databases {
        public long lite;
        public long full;
    }

    public static class Assets {
        public long thumbnail;
        public long image;
        public long css;
        public long calculator;
        public long script;
    }

    public Databases databases;
    public Assets assets;
}
