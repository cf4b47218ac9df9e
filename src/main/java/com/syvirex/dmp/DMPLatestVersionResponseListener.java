package com.syvirex.dmp;

import com.syvirex.dmp.net.response.DMPAppVersionResponse;

/**
 * The failure callback carries no tag or error details.
 */
public interface DMPLatestVersionResponseListener {

  /** Handle the latest version success response. */
  void latestVersionWasSuccessful(DMPAppVersionResponse response);

  /** Handle the latest version failure response. */
  void latestVersionDidFail();
}
