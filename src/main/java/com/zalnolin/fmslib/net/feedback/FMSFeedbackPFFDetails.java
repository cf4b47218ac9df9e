package com.zalnolin.fmslib.net.feedback;

/**
 * Details of a feedback given from the feedback prompt: how much the user likes the app.
 */
public class FMSFeedbackPFFDetails extends FMSFeedbackDetails {
    /**
     * Sent as a string.
     */
    public String likeTheApp;
}
