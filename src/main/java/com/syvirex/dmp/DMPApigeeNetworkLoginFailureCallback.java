package com.syvirex.dmp;

/**
 * A simple callback for when an Apigee network login fails.
 */
public interface DMPApigeeNetworkLoginFailureCallback {

  /**
   * The flag reports whether the proxy exceeded its limit, as decided by the caller.
   */
  void run(boolean proxyExceededLimit);
}
