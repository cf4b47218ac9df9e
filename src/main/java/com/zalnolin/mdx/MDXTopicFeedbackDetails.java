/*
 * Adds title, section, id and drug feedback text to the name of MDXFeedbackDetails, for feedback
 * tied to one topic; the class stays under @Keep.
 */
package com.zalnolin.mdx;

import android.os.Bundle;

import androidx.annotation.Keep;

@Keep
public class MDXTopicFeedbackDetails extends MDXFeedbackDetails {

    public String title;

    public String section;

    public String id;

    public String drug_feedback;

    /**
     * Keys carry the class name as prefix, which keeps them apart from the parent's
     * MDXFeedbackDetails.name key in a shared Bundle.
     */
    private static final String kTitle = "MDXTopicFeedbackDetails.title";
    private static final String kSection = "MDXTopicFeedbackDetails.section";
    private static final String kId = "MDXTopicFeedbackDetails.id";
    private static final String kDrugFeedback = "MDXTopicFeedbackDetails.drugFeedback";

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
