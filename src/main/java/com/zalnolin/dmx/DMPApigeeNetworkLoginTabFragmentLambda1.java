/*
 * A Runnable that calls hide on the given fragment's pd and then shows an alert in the given
 * activity, with OK as its only added action. classId 0 selects the missing-required-scopes title
 * and message, and any other value selects the generic Auth0 error strings. Both branches differ
 * only in their string resources.
 */
package com.zalnolin.dmx;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;

public final class DMPApigeeNetworkLoginTabFragmentLambda1 implements Runnable {
    private final Activity activity;
    private final DMPApigeeNetworkLoginTabFragment fragment;
    private final int classId;

    public DMPApigeeNetworkLoginTabFragmentLambda1(DMPApigeeNetworkLoginTabFragment fragment, FragmentActivity activity, int classId) {
        this.classId = classId;
        this.fragment = fragment;
        this.activity = activity;
    }

    /**
     * Reads fragment.pd, so the fragment's view must already have been created when this runs.
     */
    public final void run() {
        switch (classId) {
            case 0:
                fragment.pd.hide();

                FMSAlertController fMSAlertController = new FMSAlertController(
                        activity,
                        R.string.dmp_auth0_required_scopes_missing_title,
                        R.string.dmp_auth0_required_scopes_missing_message,
                        3
                );
                // OK is the only action added here, and it is built with a null third argument.
                fMSAlertController.actions.add(
                        new FMSAlertAction(R.string.fms_ok, 1, null)
                );
                fMSAlertController.show();
                break;
            // Every classId other than 0 lands here; for example, both 1 and -1 show the generic
            // Auth0 error.
            default:
                fragment.pd.hide();

                FMSAlertController fMSAlertController2 = new FMSAlertController(
                        activity,
                        R.string.auth0_error_title,
                        R.string.auth0_error_message,
                        3
                );
                fMSAlertController2.actions.add(
                        new FMSAlertAction(R.string.fms_ok, 1, null)
                );
                fMSAlertController2.show();
                break;
        }
    }
}
