package com.zalnolin.fmslib.net.feedback;

/**
 * Base of the app-specific details sent with a feedback; subclasses add the fields.
 */
public class FMSFeedbackDetails {
}
