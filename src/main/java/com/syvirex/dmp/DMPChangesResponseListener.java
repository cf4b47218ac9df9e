package com.syvirex.dmp;

import com.syvirex.dmp.net.response.DMPChangesResponse;

/**
 * Failure passes only a tag string, with no response object.
 */
public interface DMPChangesResponseListener {

  /** Handle the changes success response. */
  void changesWasSuccessful(DMPChangesResponse response);

  /** Handle the changes failure response. */
  void changesDidFail(String tag);
}
