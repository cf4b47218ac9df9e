/*
 * Callback pair for an updates request: the parsed response on success, an error string on
 * failure.
 */
package com.zalnolin.moblcontent;

import com.zalnolin.moblcontent.net.response.MCUpdatesResponse;

public interface MCUpdatesResponseListener {
  void updatesWasSuccessful(MCUpdatesResponse response);

  void updatesDidFail(String error);
}
