package com.zalnolin.acog;

import com.zalnolin.acog.net.request.ACOGCreateAccountRequest;

/**
 * Receives the outcome of an ACOG create account request.
 */
public interface ACOGCreateAccountResponseListener {
    void createAccountWasSuccessful(ACOGCreateAccountRequest request);

    /**
     * Receives the request that failed along with its error message.
     */
    void createAccountDidFail(ACOGCreateAccountRequest request, String errorMessage);
}
