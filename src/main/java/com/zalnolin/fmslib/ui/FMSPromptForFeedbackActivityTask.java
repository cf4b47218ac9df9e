package com.zalnolin.fmslib.ui;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.activity.OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.google.android.datatransport.runtime.AutoValue_TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.ArrayList;
import java.util.Objects;

public final class FMSPromptForFeedbackActivityTask implements Runnable {
    // Selects which of the two tasks sharing this class run() performs
    public final int classId;
    public final Object target;
    public final Object argument;
    public final Object extra;
    public final int count;

    public FMSPromptForFeedbackActivityTask(FMSPromptForFeedbackActivity activity, FMSWebserviceCommonResponsePayload payload, FMSFeedback feedback, int likeIndex) {
        this.classId = 0;
        this.target = activity;
        this.argument = payload;
        this.extra = feedback;
        this.count = likeIndex;
    }

    public FMSPromptForFeedbackActivityTask(Uploader uploader, AutoValue_TransportContext transportContext, int i, Runnable runnable) {
        this.classId = 1;
        this.target = uploader;
        this.argument = transportContext;
        this.count = i;
        this.extra = runnable;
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
                FMSAlertController alertController = new FMSAlertController(activity, payload.error.type, payload.error.description, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                ArrayList actions = alertController.actions;
                actions.add(new FMSAlertAction(R.string.fms_retry, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, new FMSPromptForFeedbackActivityRetry(i, activity, feedback)));
                actions.add(new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive, new OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0(activity, 12)));
                alertController.show();
                return;
            default:
                Uploader uploader = (Uploader) targetValue;
                AutoValue_TransportContext transportContext = (AutoValue_TransportContext) argumentValue;
                Runnable runnable = (Runnable) extraValue;
                SynchronizationGuard synchronizationGuard = uploader.guard;
                try {
                    EventStore eventStore = uploader.eventStore;
                    Objects.requireNonNull(eventStore);
                    OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0 cleanUpSection = new OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0(eventStore, 22);
                    SQLiteEventStore sqliteEventStore = (SQLiteEventStore) synchronizationGuard;
                    sqliteEventStore.runCriticalSection(cleanUpSection);
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) uploader.context.getSystemService("connectivity")).getActiveNetworkInfo();
                    boolean connected = false;
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        connected = true;
                    }
                    if (!connected) {
                        FMSPromptForFeedbackActivityRetry rescheduleSection = new FMSPromptForFeedbackActivityRetry(i, uploader, transportContext);
                        sqliteEventStore.runCriticalSection(rescheduleSection);
                    } else {
                        uploader.logAndUpdateState(transportContext, i);
                    }
                    return;
                } catch (SynchronizationException e) {
                    uploader.workScheduler.schedule(transportContext, i + 1, false);
                    return;
                } finally {
                    runnable.run();
                }
        }
    }
}
