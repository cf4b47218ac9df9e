/*
 * Feedback details for reporting an app issue, adding the issue type as a public string field;
 * @Keep stops shrinking from removing or renaming its members.
 */
package com.zalnolin.mdx;

import android.os.Bundle;

import androidx.annotation.Keep;

import com.zalnolin.fmslib.net.feedback.FMSFeedbackDetails;

@Keep
public class MDXReportIssueDetails extends FMSFeedbackDetails {

    public String appissue_type;

    private static final String kAppIssueType = "MDXReportIssueDetails.appissue_type";

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

}
