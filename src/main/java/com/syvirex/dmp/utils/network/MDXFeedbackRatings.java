/*
 * A single integer satisfaction rating for feedback.
 */
package com.syvirex.dmp.utils.network;

import com.zalnolin.fmslib.net.feedback.FMSFeedbackRatings;

public class MDXFeedbackRatings extends FMSFeedbackRatings
{
    public int satisfaction;
}
