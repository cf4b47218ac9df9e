/*
 * Gson target whose latest-version key maps to an int.
 */
package com.zalnolin.moblcontent.net.response;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class MCAppVersionResponse {
    @SerializedName("latest-version")
    public int latest_version;
}
