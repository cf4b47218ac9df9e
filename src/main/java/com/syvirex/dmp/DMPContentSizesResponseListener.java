package com.syvirex.dmp;

import com.syvirex.dmp.net.response.DMPContentSizesResponse;

/**
 * Declares only a success callback.
 */
public interface DMPContentSizesResponseListener {

  /** Handle the content sizes success response. */
  void contentSizesWasSuccessful(DMPContentSizesResponse response);
}
