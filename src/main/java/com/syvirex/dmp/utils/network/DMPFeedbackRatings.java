/*
 * Three integer rating scores for feedback: content, presentation and timeliness.
 */
package com.syvirex.dmp.utils.network;

import com.zalnolin.fmslib.net.feedback.FMSFeedbackRatings;

public class DMPFeedbackRatings extends FMSFeedbackRatings
{
    public int content;
    public int presentation;
    public int timeliness;
}
