/*
 * Runs one of three UI actions against an MCUpdateStatusFragment, picked by the integer id given
 * at construction. Id 0 shows an alert whose text and buttons depend on the fragment's
 * anUpdateWasAvailable flag. Id 1 posts a timeout message to the main activity, at most once until
 * the fragment's onResume clears isDialogShowing. Any other id puts back the idle layout that
 * forceUpdateNow replaced. Both alert variants offer a full-update button that goes through
 * MCUpdateStatusFragment$$ExternalSyntheticLambda6 to forceUpdateNow.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.view.View;

import androidx.activity.EdgeToEdge$$ExternalSyntheticLambda0;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSFirebaseMessagingService$$ExternalSyntheticLambda0;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertAction$FMSAlertActionStyle;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSAlertController$FMSAlertControllerStyle;
import com.zalnolin.moblcontent.ui.MCMainActivity;

public final class MCUpdateStatusFragment$$ExternalSyntheticLambda3 implements Runnable {
    /**
     * Picks the branch in run: 0 and 1 have their own cases, and every other value takes the
     * default.
     */
    public final int actionId;
    public final MCUpdateStatusFragment fragment;

    public MCUpdateStatusFragment$$ExternalSyntheticLambda3(MCUpdateStatusFragment fragment, int actionId) {
        this.actionId = actionId;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (this.actionId) {
            case 0: {
                if (fragment.anUpdateWasAvailable) {
                    FMSActivity activity = fragment.getActivity();
                    // A fragment with no attached activity has nowhere to show the alert, so the
                    // run ends with no dialog.
                    if (activity == null) {
                        return;
                    }
                    FMSAlertController alertController = new FMSAlertController(activity,
                            R.string.update_available_title, R.string.update_available_description,
                            FMSAlertController$FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                    // Actions are added in this order: update now, then full update, then cancel,
                    // and the cancel action has a null handler.
                    alertController.actions.add(new FMSAlertAction(R.string.btn_update_dialog_update_now,
                            FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleDefault,
                            new FMSFirebaseMessagingService$$ExternalSyntheticLambda0(10)));
                    alertController.actions.add(new FMSAlertAction(R.string.btn_update_dialog_full_update,
                            FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleDestructive,
                            new MCUpdateStatusFragment$$ExternalSyntheticLambda6(fragment, 1)));
                    alertController.actions.add(new FMSAlertAction(R.string.fms_cancel,
                            FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
                    alertController.show();
                } else {
                    FMSActivity activity = fragment.getActivity();
                    if (activity != null) {
                        FMSAlertController alertController = new FMSAlertController(activity,
                                R.string.update_not_required_title, R.string.update_not_required_description,
                                FMSAlertController$FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                        // When anUpdateWasAvailable is false, cancel is added first and only a
                        // full update is offered; both full-update buttons end in forceUpdateNow,
                        // whatever id they carry.
                        alertController.actions.add(new FMSAlertAction(R.string.fms_cancel,
                                FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
                        alertController.actions.add(new FMSAlertAction(R.string.btn_update_dialog_full_update,
                                FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleDestructive,
                                new MCUpdateStatusFragment$$ExternalSyntheticLambda6(fragment, 0)));
                        alertController.show();
                    }
                }
                return;
            }
            case 1: {
                // The flag makes repeated runs post the message only once; onResume sets it back
                // to false, so a later resume can post it again.
                if (!fragment.isDialogShowing) {
                    MCMainActivity activity = (MCMainActivity) fragment.getActivity();
                    String title = activity.getString(R.string.error_time_out);
                    String message = activity.getString(R.string.error_time_out_connection_cant_fatchUpdates);
                    String buttonTitle = activity.alertDialogHelper.application.getString(R.string.app_button_title_close);
                    // The title, message and close-button strings are read first and handed, with
                    // the activity, to a Runnable posted on the UI thread.
                    activity.runOnUiThread(new EdgeToEdge$$ExternalSyntheticLambda0(activity, title, message,
                            buttonTitle, null, 3));
                    fragment.isDialogShowing = true;
                }
                return;
            }
            default: {
                // Matches the layout that onViewCreated sets up: progress hidden, the
                // check-for-updates view shown and the force button hidden.
                fragment.update_progress_container_layout.setVisibility(View.GONE);
                fragment.dmxCheckForUpdates.setVisibility(View.VISIBLE);
                fragment.buttonForceUpdateNow.setVisibility(View.GONE);
                return;
            }
        }
    }
}
