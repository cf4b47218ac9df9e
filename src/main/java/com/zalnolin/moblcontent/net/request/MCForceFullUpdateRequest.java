/*
 * Update request that also sends forceFullUpdate as true alongside the customer ids.
 */
package com.zalnolin.moblcontent.net.request;

import androidx.annotation.Keep;

@Keep
public class MCForceFullUpdateRequest extends MCUpdateRequest {
    public boolean forceFullUpdate = true;

    public MCForceFullUpdateRequest(String[] customerIds) {
        super(customerIds);
    }
}
