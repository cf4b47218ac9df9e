/*
 * Handles the option buttons of the two prompt dialogs, chosen by classId. Values 0 and 1 open the
 * feedback form, 2 records "remind later" and closes, 4 opens the app's store page, and 3, 5 and
 * any other value just close. Each branch dismisses the dialog the listener was built with. Every
 * branch except 0 and 1 also finishes the activity, ending the prompt.
 */
package com.zalnolin.fmslib.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.syvirex.dmp.R;

import androidx.browser.customtabs.CustomTabsIntent;

public final class FMSPromptForFeedbackActivityOptionListener extends FMSDebouncingOnClickListener {
    // Selects which prompt option doClick() handles
    public final int classId;
    public final FMSPromptForFeedbackActivity activity;
    public final Dialog dialog;

    public FMSPromptForFeedbackActivityOptionListener(FMSPromptForFeedbackActivity activity, Dialog dialog, int i) {
        this.classId = i;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override // com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener
    public final void doClick(View view) {
        FMSPromptForFeedbackActivity activity = this.activity;
        Dialog dialog = this.dialog;
        switch (this.classId) {
            // "No" answer: form position 1, tracker option 3; the "sort of" case below swaps these
            // to position 0 and option 2. The activity stays alive so the form can submit.
            case 0:
                FMSPromptForFeedbackActivity.showFeedbackForm(activity, 1);
                activity.promptTracker.didSelectFeedbackOption(3);
                dialog.dismiss();
                return;
            case 1:
                FMSPromptForFeedbackActivity.showFeedbackForm(activity, 0);
                activity.promptTracker.didSelectFeedbackOption(2);
                dialog.dismiss();
                return;
            case 2:
                activity.promptTracker.didSelectFeedbackOption(4);
                dialog.dismiss();
                activity.finish();
                return;
            case 3:
                dialog.dismiss();
                activity.finish();
                return;
            case 4:
                String packageName = activity.getPackageName();
                // The store app's market URI is tried first. If no activity can handle it, the
                // store web page opens in a Custom Tab tinted with fmsBarColor, with the package
                // name as its id query parameter.
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    Uri storeUri = Uri.parse("https://play.google.com/store/apps/details").buildUpon().appendQueryParameter("id", packageName).build();
                    CustomTabsIntent.Builder wheelScroller = new CustomTabsIntent.Builder();
                    wheelScroller.setToolbarColor(activity.getResources().getColor(R.color.fmsBarColor));
                    wheelScroller.build().launchUrl(activity, storeUri);
                }
                dialog.dismiss();
                activity.finish();
                return;
            default:
                dialog.dismiss();
                activity.finish();
                return;
        }
    }
}
