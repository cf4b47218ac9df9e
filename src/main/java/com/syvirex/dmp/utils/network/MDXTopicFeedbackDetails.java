/*
 * Adds a topic title, section, id and drug_feedback to the name-only details. Save and restore are
 * extended so that all five strings survive a Bundle round trip.
 */
package com.syvirex.dmp.utils.network;

import android.os.Bundle;

public class MDXTopicFeedbackDetails extends MDXFeedbackDetails
{
    public String title;
    public String section;
    public String id;
    public String drug_feedback;

    private static final String kTitle = "MDXTopicFeedbackDetails.title";
    private static final String kSection = "MDXTopicFeedbackDetails.section";
    private static final String kId = "MDXTopicFeedbackDetails.id";
    private static final String kDrugFeedback = "MDXTopicFeedbackDetails.drugFeedback";

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        bundle.putString(kTitle, title);
        bundle.putString(kSection, section);
        bundle.putString(kId, id);
        bundle.putString(kDrugFeedback, drug_feedback);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle)
    {
        // Restore mirrors save: the parent reads name first, then these keys are read. A key
        // absent from the Bundle leaves its field null.
        super.onRestoreInstanceState(bundle);

        title = bundle.getString(kTitle);
        section = bundle.getString(kSection);
        id = bundle.getString(kId);
        drug_feedback = bundle.getString(kDrugFeedback);
    }
}
