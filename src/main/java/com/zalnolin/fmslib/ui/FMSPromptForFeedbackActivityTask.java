/*
 * Runs on the UI thread after a failed send. It shows an alert built from the response's error
 * type and description, with a retry action that resends the same feedback and a cancel action
 * that finishes the activity.
 */
package com.zalnolin.fmslib.ui;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

import java.util.ArrayList;

public final class FMSPromptForFeedbackActivityTask implements Runnable {
    // Selects which of the two tasks sharing this class run() performs
    public final int classId;
    public final Object target;
    public final Object argument;
    public final Object extra;
    public final int count;

    /**
     * The only constructor sets classId to 0, the one case run() handles. count carries the like
     * index through to the retry.
     */
    public FMSPromptForFeedbackActivityTask(FMSPromptForFeedbackActivity activity, FMSWebserviceCommonResponsePayload payload, FMSFeedback feedback, int likeIndex) {
        this.classId = 0;
        this.target = activity;
        this.argument = payload;
        this.extra = feedback;
        this.count = likeIndex;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.count;
        Object extraValue = this.extra;
        Object argumentValue = this.argument;
        Object targetValue = this.target;
        switch (this.classId) {
            case 0:
                FMSWebserviceCommonResponsePayload payload = (FMSWebserviceCommonResponsePayload) argumentValue;
                FMSFeedback feedback = (FMSFeedback) extraValue;

                FMSPromptForFeedbackActivity activity = (FMSPromptForFeedbackActivity) targetValue;
                activity.getClass();
                // payload.error must be set on a failed response, since its type and description
                // are read without a null check.
                FMSAlertController alertController = new FMSAlertController(activity, payload.error.type, payload.error.description, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                ArrayList actions = alertController.actions;
                // Both actions are added to the controller's list before show, so both buttons
                // exist when the alert appears; the retry handler gets i, which is this.count.
                actions.add(new FMSAlertAction(R.string.fms_retry, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, new FMSPromptForFeedbackActivityRetry(i, activity, feedback)));
                actions.add(new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive, action -> activity.finish()));
                alertController.show();
                return;
        }
    }
}
