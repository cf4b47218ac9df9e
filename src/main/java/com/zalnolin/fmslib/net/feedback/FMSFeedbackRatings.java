package com.zalnolin.fmslib.net.feedback;

/**
 * Base of the ratings sent with a feedback; subclasses add the rated items.
 */
public class FMSFeedbackRatings {
}
