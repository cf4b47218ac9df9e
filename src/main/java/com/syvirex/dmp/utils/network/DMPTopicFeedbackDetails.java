/*
 * Extends the account-based feedback details with a topic title, section and id. Its implicit
 * constructor still runs the parent's account lookup.
 */
package com.syvirex.dmp.utils.network;

import android.os.Bundle;

public class DMPTopicFeedbackDetails extends DMPFeedbackDetails
{
    public String title;
    public String section;
    public String id;

    private static final String kTitle = "DMPTopicFeedbackDetails.title";
    private static final String kSection = "DMPTopicFeedbackDetails.section";
    private static final String kId = "DMPTopicFeedbackDetails.id";

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Parent fields go into the same Bundle first. Their keys carry a different prefix, so
        // nothing is overwritten.
        super.onSaveInstanceState(bundle);

        bundle.putString(kTitle, title);
        bundle.putString(kSection, section);
        bundle.putString(kId, id);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);

        title = bundle.getString(kTitle);
        section = bundle.getString(kSection);
        id = bundle.getString(kId);
    }
}
