/*
 * Update request for the given customer ids that also carries a forceFullUpdate flag set to true.
 */
package com.syvirex.dmp.net.request;

public class DMPForceFullUpdateRequest extends DMPUpdateRequest {
    public boolean forceFullUpdate = true;

    public DMPForceFullUpdateRequest(String[] custIds) {
        super(custIds);
    }
}
