package com.zalnolin.dmx;

import com.zalnolin.fmslib.net.feedback.FMSFeedbackRatings;

/**
 * The rating of the app that DMX's feedback screen sends (1 to 5, 0 when not rated).
 */
public class DMPFeedbackRatings extends FMSFeedbackRatings
{
    public int app;
}
