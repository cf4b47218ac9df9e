/*
 * Retry action for the send-failure alert: it calls sendFeedback again on the target activity with
 * the same feedback object and like index, so a new indicator and request follow. The tapped
 * action is ignored.
 */
package com.zalnolin.fmslib.ui;

import com.zalnolin.fmslib.net.feedback.FMSFeedback;

public final class FMSPromptForFeedbackActivityRetry implements FMSAlertAction.FMSAlertActionHandler {
    public final Object target;
    public final Object argument;
    public final int count;

    public FMSPromptForFeedbackActivityRetry(int i, Object target, Object argument) {
        this.target = target;
        this.argument = argument;
        this.count = i;
    }

    @Override // com.zalnolin.fmslib.ui.FMSAlertAction.FMSAlertActionHandler
    public final void handler(FMSAlertAction action) {
        ((FMSPromptForFeedbackActivity) this.target).sendFeedback((FMSFeedback) this.argument, this.count);
    }
}
