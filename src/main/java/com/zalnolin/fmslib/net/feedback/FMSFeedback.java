package com.zalnolin.fmslib.net.feedback;

/**
 * A feedback sent to the feedback service: its kind ("front", "topic", "pff", ...), the text,
 * the sender's e-mail, ratings and the app's details.
 */
public class FMSFeedback {
    public String kind;
    public String text;
    public String email;
    /**
     * Subclasses of FMSFeedbackRatings and FMSFeedbackDetails carry the fields that are actually
     * sent.
     */
    public FMSFeedbackRatings ratings;
    public FMSFeedbackDetails details;
}
