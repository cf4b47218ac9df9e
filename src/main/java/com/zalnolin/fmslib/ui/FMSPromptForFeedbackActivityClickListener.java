/*
 * Handles two different button clicks, chosen by classId: case 0 answers "yes" on the first prompt
 * by replacing that dialog with a rate-the-app dialog, and every other classId submits the
 * feedback form. The three generic fields hold the objects for whichever case built the listener.
 * They are typed by interfaces that Dialog, DialogFragment, View and activities implement, and
 * doClick casts them back. Submitting reads email and text from the form's two edit fields and
 * passes them, with the tracker's lastOption, to sendFeedback.
 */
package com.zalnolin.fmslib.ui;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;

public final class FMSPromptForFeedbackActivityClickListener extends FMSDebouncingOnClickListener {
    // Selects which of the click behaviours sharing this class doClick() performs
    public final int classId;
    public final View.OnCreateContextMenuListener listener;
    public final KeyEvent.Callback callback;
    public final Object owner;

    /**
     * Form-submit constructor: classId must be non-zero, fragment must be an
     * FMSEnterFeedbackDialogFragment, and view and owner must be the email and message FMSEditText
     * fields, matching the casts in doClick's default case.
     */
    public FMSPromptForFeedbackActivityClickListener(DialogFragment fragment, View view, Object owner, int classId) {
        this.classId = classId;
        this.listener = fragment;
        this.callback = view;
        this.owner = owner;
    }

    /**
     * Constructor for the "yes" button: onCreate passes the same activity twice, and dialog is the
     * first prompt, dismissed once the next dialog is up.
     */
    public FMSPromptForFeedbackActivityClickListener(FMSPromptForFeedbackActivity activity, FMSPromptForFeedbackActivity context, Dialog dialog) {
        this.classId = 0;
        this.owner = activity;
        this.callback = context;
        this.listener = dialog;
    }

    @Override // com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener
    public final void doClick(View view) {
        Object ownerValue = this.owner;
        View.OnCreateContextMenuListener listenerValue = this.listener;
        KeyEvent.Callback callbackValue = this.callback;
        switch (this.classId) {
            case 0:
                FMSPromptForFeedbackActivity promptActivity = (FMSPromptForFeedbackActivity) ownerValue;
                Dialog dialog = new Dialog((FMSPromptForFeedbackActivity) callbackValue, android.R.style.Theme_DeviceDefault_Dialog);
                dialog.requestWindowFeature(1);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                }
                dialog.setContentView(R.layout.prompt_feedback_positive_alert);
                String format = String.format(promptActivity.getString(R.string.prompt_rate_app_question), DMPApplication.getInstance().appName);
                TextView textView = (TextView) dialog.findViewById(R.id.prompt_rate_app_question);
                textView.setText(format);
                dialog.setCanceledOnTouchOutside(false);
                // "Rate" uses option 4, which opens the store; "not now" uses option 5, which
                // falls to the default branch and only closes.
                dialog.findViewById(R.id.prompt_feedback_positive_tv_rate_app).setOnClickListener(new FMSPromptForFeedbackActivityOptionListener(promptActivity, dialog, 4));
                dialog.findViewById(R.id.prompt_feedback_positive_tv_not_now).setOnClickListener(new FMSPromptForFeedbackActivityOptionListener(promptActivity, dialog, 5));
                dialog.setOnCancelListener(dialogInterface -> { promptActivity.promptTracker.didCloseFeedbackPrompt(); promptActivity.finish(); });
                dialog.show();
                // The positive choice is recorded as option 1, and the first dialog is dismissed
                // only after the new one is shown.
                promptActivity.promptTracker.didSelectFeedbackOption(1);
                ((Dialog) listenerValue).dismiss();
                return;
            default:
                FMSEnterFeedbackDialogFragment feedbackFragment = (FMSEnterFeedbackDialogFragment) listenerValue;
                FMSActivity fmsActivity = (FMSActivity) feedbackFragment.getActivity();
                // A fragment no longer attached returns null from getActivity, which fails
                // instanceof, so the click does nothing and the form stays.
                if (fmsActivity instanceof FMSEnterFeedbackDialogFragment.FeedBackFormDialogFragmentListener) {
                    // isCanceled is already false when the dismissal runs, so the fragment does
                    // not treat a submit as a cancel.
                    feedbackFragment.isCanceled = false;
                    feedbackFragment.dismissAllowingStateLoss();
                    FMSFeedback feedback = new FMSFeedback();
                    feedback.email = ((FMSEditText) callbackValue).getText().toString();
                    feedback.text = ((FMSEditText) ownerValue).getText().toString();
                    FMSPromptForFeedbackActivity feedbackActivity = (FMSPromptForFeedbackActivity) (FMSEnterFeedbackDialogFragment.FeedBackFormDialogFragmentListener) fmsActivity;
                    feedbackActivity.sendFeedback(feedback, feedbackActivity.promptTracker.lastOption);
                }
                return;
        }
    }
}
