package com.zalnolin.fmslib.ui;

import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.google.android.datatransport.runtime.AutoValue_TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class FMSPromptForFeedbackActivityRetry implements FMSAlertAction.FMSAlertActionHandler, SynchronizationGuard.CriticalSection {
    public final Object target;
    public final Object argument;
    public final int count;

    public FMSPromptForFeedbackActivityRetry(int i, Object target, Object argument) {
        this.target = target;
        this.argument = argument;
        this.count = i;
    }

    @Override
    public final Object execute() {
        int i = this.count;
        Object uploader = this.target;
        AutoValue_TransportContext transportContext = (AutoValue_TransportContext) this.argument;
        ((Uploader) uploader).workScheduler.schedule(transportContext, i + 1, false);
        return null;
    }
    @Override // com.zalnolin.fmslib.ui.FMSAlertAction.FMSAlertActionHandler
    public final void handler() {
        ((FMSPromptForFeedbackActivity) this.target).sendFeedback((FMSFeedback) this.argument, this.count);
    }
}
