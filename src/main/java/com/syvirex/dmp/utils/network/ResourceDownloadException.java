package com.syvirex.dmp.utils.network;

import java.io.IOException;

/**
 * Thrown when the server answers a resource download with a status other than success.
 */
public class ResourceDownloadException extends IOException {
    /**
     * The server's status code, kept so callers can branch on it without parsing the message.
     */
    public final int responseCode;

    public ResourceDownloadException(int responseCode) {
        super("Resource download failed with response code " + responseCode);
        this.responseCode = responseCode;
    }
}
