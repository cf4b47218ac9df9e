/*
 * Feedback details holding only a name, kept across a Bundle round trip. Unlike
 * DMPFeedbackDetails, it reads no account data.
 */
package com.syvirex.dmp.utils.network;

import android.os.Bundle;

import com.zalnolin.fmslib.net.feedback.FMSFeedbackDetails;

public class MDXFeedbackDetails extends FMSFeedbackDetails
{
    public String name;

    private static final String kName = "MDXFeedbackDetails.name";

    public void onSaveInstanceState(Bundle bundle)
    {
        bundle.putString(kName, name);
    }

    public void onRestoreInstanceState(Bundle bundle)
    {
        name = bundle.getString(kName);
    }
}
