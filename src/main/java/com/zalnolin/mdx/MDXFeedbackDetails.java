/*
 * Extends the shared feedback details with a name field that @Keep protects from code shrinking.
 */
package com.zalnolin.mdx;

import androidx.annotation.Keep;

import com.zalnolin.fmslib.net.feedback.FMSFeedbackDetails;

public class MDXFeedbackDetails extends FMSFeedbackDetails {

    @Keep
    public String name;

    private static final String kName = "MDXFeedbackDetails.name";
}
