/*
 * A one-method callback whose run receives a single boolean, networkNotFound.
 */
package com.zalnolin.dmx;

public interface DMPApigeeNetworkLoginFailureCallback {
    void run(boolean networkNotFound);
}
