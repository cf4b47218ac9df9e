/*
 * Callback for a content-sizes request; the interface declares only a success method.
 */
package com.zalnolin.moblcontent;

import com.zalnolin.moblcontent.net.response.MCContentSizesResponse;

public interface MCContentSizesResponseListener {
    void contentSizesWasSuccessful(MCContentSizesResponse mcContentSizesResponse);
}
