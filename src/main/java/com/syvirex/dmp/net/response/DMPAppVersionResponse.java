/*
 * Gson target for a reply whose hyphenated latest-version key maps onto an int field.
 */
package com.syvirex.dmp.net.response;

import com.google.gson.annotations.SerializedName;

public class DMPAppVersionResponse {
    @SerializedName("latest-version")
    public int latest_version;
}
