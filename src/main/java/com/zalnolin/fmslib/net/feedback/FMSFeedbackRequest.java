package com.zalnolin.fmslib.net.feedback;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;

import java.util.Collection;

/**
 * Opens a feedback session: the feedback and the attachments that will be uploaded under the session.
 */
public class FMSFeedbackRequest extends FMSWebserviceRequest {
    /**
     * The same identifier goes into the FMSFeedbackCompletedRequest that closes the session.
     */
    public String sessionIdentifier;
    public Collection<FMSFeedbackAttachment> attachments;
    public FMSFeedback feedback;
}
