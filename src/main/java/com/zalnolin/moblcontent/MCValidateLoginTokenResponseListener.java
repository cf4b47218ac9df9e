/*
 * Callback pair for login-token validation: success passes the typed response, failure passes the
 * shared common webservice payload instead.
 */
package com.zalnolin.moblcontent;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.moblcontent.net.response.MCValidateLoginTokenResponse;

public interface MCValidateLoginTokenResponseListener {
  void validateLoginTokenWasSuccessful(MCValidateLoginTokenResponse response);

  void validateLoginTokenDidFail(FMSWebserviceCommonResponsePayload response);
}
