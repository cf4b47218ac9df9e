/*
 * Extends the feedback ratings with one integer satisfaction score, kept under @Keep.
 */
package com.zalnolin.mdx;

import androidx.annotation.Keep;

import com.zalnolin.fmslib.net.feedback.FMSFeedbackRatings;

@Keep
public class MDXFeedbackRatings extends FMSFeedbackRatings {

    public int satisfaction;

}
