package com.syvirex.dmp;

import com.syvirex.dmp.net.response.DMPUpdatesResponse;

/**
 * Failure passes only a tag string, as in the changes listener.
 */
public interface DMPUpdatesResponseListener {

  /** Handle the updates success response. */
  void updatesWasSuccessful(DMPUpdatesResponse response);

  /** Handle the updates failure response. */
  void updatesDidFail(String tag);
}
