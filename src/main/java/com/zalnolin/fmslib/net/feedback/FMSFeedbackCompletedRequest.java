package com.zalnolin.fmslib.net.feedback;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;

/**
 * Closes a feedback session once its attachments are uploaded.
 */
public class FMSFeedbackCompletedRequest extends FMSWebserviceRequest {
    /**
     * The identifier of the session opened by the FMSFeedbackRequest.
     */
    public String sessionIdentifier;
}
