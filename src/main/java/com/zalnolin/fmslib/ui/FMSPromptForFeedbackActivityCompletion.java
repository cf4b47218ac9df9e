/*
 * Receives the result of sending prompt feedback. It hides the loading indicator, then finishes
 * the activity on success, or on failure runs FMSPromptForFeedbackActivityTask to show an error
 * alert with retry.
 */
package com.zalnolin.fmslib.ui;

import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackSessionController;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

public final class FMSPromptForFeedbackActivityCompletion implements FMSFeedbackSessionController.FMSFeedbackSessionControllerCompletion {
    public final FMSPromptForFeedbackActivity activity;
    public final FMSActivityIndicator info;
    public final FMSFeedback feedback;
    public final int likeIndex;

    public FMSPromptForFeedbackActivityCompletion(FMSPromptForFeedbackActivity activity, FMSActivityIndicator info, FMSFeedback feedback, int likeIndex) {
        this.activity = activity;
        this.info = info;
        this.feedback = feedback;
        this.likeIndex = likeIndex;
    }

    @Override // com.zalnolin.fmslib.net.feedback.FMSFeedbackSessionController.FMSFeedbackSessionControllerCompletion
    public final void completion(FMSWebserviceCommonResponsePayload result) {
        this.activity.getClass();
        this.info.hide();
        // Both outcomes go through runOnUiThread, which runs at once on the UI thread and
        // otherwise posts to it. Finishing and showing the alert therefore happen on the UI thread
        // whatever thread calls completion.
        if (result.success) {
            this.activity.runOnUiThread(this.activity::finish);
        } else {
            this.activity.runOnUiThread(new FMSPromptForFeedbackActivityTask(this.activity, result, this.feedback, this.likeIndex));
        }
    }
}
