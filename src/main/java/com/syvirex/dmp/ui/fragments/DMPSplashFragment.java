/*
 * Shows the splash layout and, on each resume, works through the first-launch prompts in order:
 * first the mobile data prompt, then the automatic updates prompt, then neither. Each prompt's
 * flag is saved before its alert appears. Each button stores the user's choice and then calls
 * updateLaunchState on the main activity. Once both prompts have been shown, a background thread
 * waits one second and then runs updateLaunchState on the UI thread.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;

public class DMPSplashFragment extends DMPBaseFragment {

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_splash_screen, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        DMPMainActivity activity = (DMPMainActivity) getFragmentActivity();
        if(activity != null) {

            DMPUserSettings instance = DMPUserSettings.getInstance();
            // The else-if chain shows at most one alert per onResume, so the automatic updates
            // prompt only comes on a later resume.
            if(!instance.wasInitialMobileDataPromptDisplayed()) {
                int title = R.string.dmp_initial_mobile_data_alert_title;
                int message = R.string.dmp_initial_mobile_data_alert_message;
                FMSAlertController alert = new FMSAlertController(activity, title, message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                int actionTitle = R.string.dmp_initial_mobile_data_alert_enable;
                // Either button stores the mobile data setting first, so updateLaunchState sees
                // the new value when it recomputes the launch state.
                FMSAlertAction action = new FMSAlertAction(actionTitle, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, a -> {
                    FMSUtils.setMobileDataEnabled(true);
                    activity.updateLaunchState();
                });
                alert.actions.add(action);
                int cancelTitle = R.string.dmp_initial_mobile_data_alert_disable;
                action = new FMSAlertAction(cancelTitle, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, a -> {
                    FMSUtils.setMobileDataEnabled(false);
                    activity.updateLaunchState();
                });
                alert.actions.add(action);
                // Marked before show, so a later onResume skips this prompt even if the alert
                // closed without a button being pressed.
                instance.setInitialMobileDataPromptDisplayed(true);
                alert.show();
            } else if(!instance.wasInitialDisableAutomaticUpdatesPromptDisplayed()) {
                int title = R.string.dmp_initial_automatic_updates_alert_title;
                int message = R.string.dmp_initial_automatic_updates_alert_message;
                // Shown as an action sheet, unlike the mobile data alert.
                FMSAlertController alert = new FMSAlertController(
                        activity,
                        title,
                        message,
                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet
                );
                int actionTitle = R.string.dmp_initial_automatic_updates_alert_disable;
                // The default-style action turns automatic updates off, and the cancel-style
                // action below keeps them on.
                FMSAlertAction action = new FMSAlertAction(actionTitle, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, new FMSAlertAction.FMSAlertActionHandler() {
                    @Override
                    public void handler(FMSAlertAction a) {
                        instance.setDisableAutomaticUpdates(true);
                        activity.updateLaunchState();
                    }
                });
                alert.actions.add(action);
                int cancelTitle = R.string.dmp_initial_automatic_updates_alert_enable;
                action = new FMSAlertAction(cancelTitle, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, new FMSAlertAction.FMSAlertActionHandler() {
                    @Override
                    public void handler(FMSAlertAction a) {
                        instance.setDisableAutomaticUpdates(false);
                        activity.updateLaunchState();
                    }
                });
                alert.actions.add(action);
                // Marked before show for the same reason as the mobile data flag.
                instance.setInitialDisableAutomaticUpdatesPromptDisplayed(true);

                alert.show();
            } else {
                // The sleep runs off the UI thread, so the splash stays up about one second
                // without blocking; an interrupt only cuts the wait short, and updateLaunchState
                // is posted back with runOnUiThread.
                new Thread(() -> {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }
                    activity.runOnUiThread(activity::updateLaunchState);
                }).start();
            }
        }
    }
}
