package com.syvirex.dmp.utils.network;

import java.io.IOException;

/**
 * Thrown when a request is made while the device has no active network connection.
 */
public class NoConnectionException extends IOException {
    /**
     * Extends IOException so code that already handles I/O errors also catches this.
     */
    public NoConnectionException(String message) {
        super(message);
    }
}
