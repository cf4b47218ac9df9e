/*
 * Runs the prompt-for-feedback flow. onCreate builds the first question dialog and wires its four
 * buttons to listener objects. Those listeners record the choice on promptTracker, then open a
 * follow-up dialog or the feedback form, or finish the activity. Submitting the form calls
 * sendFeedback, which tags the feedback as kind "pff", stores the chosen option's lowercase name
 * and hands it to an FMSFeedbackSessionController. FMSPromptForFeedbackActivityCompletion then
 * finishes the activity on success, or shows a retry alert that calls sendFeedback again with the
 * same feedback object.
 */
package com.zalnolin.fmslib.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSFeedbackPromptTracker;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackDetails;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackPFFDetails;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackSessionController;

public class FMSPromptForFeedbackActivity extends FMSActivity implements FMSEnterFeedbackDialogFragment.FeedBackFormDialogFragmentListener {

    /**
     * Created in onCreate from the launching intent's "uri" extra, before any button can be
     * tapped. The listeners report each choice to it, and its lastOption later picks the like
     * value sent with the feedback.
     */
    public FMSFeedbackPromptTracker promptTracker;
    /**
     * Configured at the end of onCreate as an indeterminate, non-cancelable progress dialog with a
     * loading message.
     */
    public ProgressDialog pd;



    /**
     * Adds a new FMSEnterFeedbackDialogFragment over the activity's content view and forwards
     * position to setFeedbackType; the option listener passes 1 for the "no" answer and 0 for
     * "sort of". The back stack entry lets Back remove the form. commitAllowingStateLoss avoids
     * the exception a normal commit throws after the activity state is saved.
     */
    public static void showFeedbackForm(FMSPromptForFeedbackActivity act, int position) {
        FMSEnterFeedbackDialogFragment feedbackForm = new FMSEnterFeedbackDialogFragment();
        feedbackForm.setFeedbackType(feedbackForm.getView(), position);
        FragmentManager fm = act.getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        tx.add(android.R.id.content, feedbackForm);
        tx.addToBackStack(null);
        tx.commitAllowingStateLoss();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prompt_activity_layout);

        // The launching intent must carry the prompt URI as a string extra under "uri".
        Uri uri = Uri.parse(getIntent().getStringExtra("uri"));
        this.promptTracker = FMSFeedbackPromptTracker.feedbackPromptTrackerWithURL(uri);
        // The transparent window background leaves only the layout's own drawing visible. Touching
        // outside is disabled below, so Back is the only way to cancel.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.prompt_initial_feedback_alert);
        dialog.setCanceledOnTouchOutside(false);
        // All listeners share this dialog so each can dismiss it. "yes" opens the rate-the-app
        // dialog (click listener classId 0), "no" (option 0) and "sort of" (option 1) open the
        // feedback form, and "remind later" (option 2) records the choice and finishes.
        FMSPromptForFeedbackActivityClickListener pFFOnClickListener = new FMSPromptForFeedbackActivityClickListener(this,this, dialog);
        FMSPromptForFeedbackActivityOptionListener notLovingListener = new FMSPromptForFeedbackActivityOptionListener(this, dialog, 0);
        FMSPromptForFeedbackActivityOptionListener notReallyListener = new FMSPromptForFeedbackActivityOptionListener(this, dialog, 1);
        FMSPromptForFeedbackActivityOptionListener closeListener = new FMSPromptForFeedbackActivityOptionListener(this, dialog, 2);

        String feedbackTitle = getString(R.string.prompt_df_feedback_title_format);
        String appName = DMPApplication.getInstance().appName;
        // The title resource is a format string filled with the application name as its only
        // argument.
        String feedbackText = String.format(feedbackTitle, appName);
        ((TextView) dialog.findViewById(R.id.titleTextView)).setText(feedbackText);

        dialog.findViewById(R.id.btn_feedback_init_alert_yes).setOnClickListener(pFFOnClickListener);
        dialog.findViewById(R.id.btn_feedback_init_alert_sort_of).setOnClickListener(notReallyListener);
        dialog.findViewById(R.id.btn_feedback_init_alert_no).setOnClickListener(notLovingListener);
        dialog.findViewById(R.id.btn_feedback_init_alert_remind_later).setOnClickListener(closeListener);

        // Cancelling with Back counts as closing the prompt, so the tracker is told before the
        // activity finishes.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                FMSPromptForFeedbackActivity.this.promptTracker.didCloseFeedbackPrompt();
                FMSPromptForFeedbackActivity.this.finish();
            }
        });
        dialog.show();
        this.pd = new ProgressDialog(this);
        this.pd.setMessage(getString(R.string.prompt_loading));
        this.pd.setTitle(null);
        this.pd.setIndeterminate(true);
        this.pd.setCancelable(false);

    }

    /**
     * likeIndex must be a valid ordinal of FMSFeedbackPromptOption, or values()[likeIndex] throws
     * ArrayIndexOutOfBoundsException. The chosen constant's name, lowercased, becomes likeTheApp.
     * Existing PFF details are reused, so a retry of the same feedback object keeps them; details
     * of any other type are replaced.
     */
    public final void sendFeedback(FMSFeedback feedback, int likeIndex) {
        final FMSActivityIndicator loadingIndicator = new FMSActivityIndicator(this);
        loadingIndicator.show();
        FMSFeedbackDetails feedbackDetails = feedback.details;
        FMSFeedbackPFFDetails pffDetails;
        if (feedbackDetails instanceof FMSFeedbackPFFDetails)
            pffDetails = (FMSFeedbackPFFDetails) feedbackDetails;
        else
            pffDetails = new FMSFeedbackPFFDetails();

        pffDetails.likeTheApp = FMSFeedbackPromptOption.values()[likeIndex].name().toLowerCase();
        feedback.details = pffDetails;
        feedback.kind = "pff";

        // The indicator shown above stays up until the completion hides it. The completion keeps
        // the same feedback and likeIndex, so a failed send can be retried unchanged.
        FMSFeedbackSessionController sessionController = new FMSFeedbackSessionController(null);
        FMSPromptForFeedbackActivityCompletion completion = new FMSPromptForFeedbackActivityCompletion(this, loadingIndicator, feedback, likeIndex);
        sessionController.sendFeedback(feedback, true, completion);
    }
}
