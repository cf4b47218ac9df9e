package com.syvirex.dmp;

import com.syvirex.dmp.net.request.DMPValidateLoginTokenRequest;
import com.syvirex.dmp.net.response.DMPValidateLoginTokenResponse;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

/**
 * Both callbacks receive the originating request, so the listener can match each outcome to its
 * validation. Failure also receives the common response payload.
 */
public interface DMPValidateLoginTokenResponseListener {

  /** Handle the validate login token success response. */
  void validateLoginTokenWasSuccessful(DMPValidateLoginTokenRequest request, DMPValidateLoginTokenResponse response);

  /** Handle the validate login token failure response. */
  void validateLoginTokenDidFail(DMPValidateLoginTokenRequest request, FMSWebserviceCommonResponsePayload responsePayload);
}
