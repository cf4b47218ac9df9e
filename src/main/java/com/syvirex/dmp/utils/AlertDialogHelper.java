/*
 * Builds and shows the app's alert dialogs from string resources. Every helper ends in the
 * eight-argument showAlertDialog, which posts to the activity's UI thread and builds an
 * FMSAlertController with one default button and an optional cancel-style button. The named
 * helpers differ only in title, message, button text and listeners. The no-connection, timeout,
 * feedback and close-app helpers call the activity's onBackPressed on tap, so dismissing the alert
 * also leaves the screen. One lazily created instance holds the application reference used to
 * resolve strings.
 */
package com.syvirex.dmp.utils;

import android.app.Activity;
import android.view.View;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;

public class AlertDialogHelper {

    /**
     * Created on the first getInstance call and reused afterwards; the private constructor leaves
     * this as the only way to obtain the helper.
     */
    private static AlertDialogHelper instance;

    DMPApplication application = DMPApplication.getInstance();
    DMPUserSettings userSettings = DMPUserSettings.getInstance();

    public static AlertDialogHelper getInstance() {
        if (instance == null)
            instance = new AlertDialogHelper();
        return instance;
    }

    private AlertDialogHelper() {
    }

    /**
     * Tapping close calls onBackPressed; the negative title is null, so no second button is added.
     */
    public void showNoConnectionOnFirstRunError(Activity activity) {
        showAlertDialog(activity, application.getString(R.string.error_), application.getString(R.string.error_connection_cant_fatchUpdates), application.getString(R.string.app_button_title_close), null, v -> activity.onBackPressed(), null, v -> activity.onBackPressed());
    }

    public void showTimeOutNoConnectionOnFirstRunError(Activity activity) {
        showAlertDialog(activity, application.getString(R.string.error_time_out), application.getString(R.string.error_time_out_connection_cant_fatchUpdates), application.getString(R.string.app_button_title_close), null, v -> activity.onBackPressed(), null, v -> activity.onBackPressed());
    }

    public void showErrorMessage(Activity activity, String msg) {
        showErrorMessage(activity, application.getString(R.string.error_), msg);
    }

    public void showErrorMessage(Activity activity, String title, String msg) {
        showAlertDialog(activity, title, msg, application.getString(R.string.app_button_title_close), null, null, null);
    }

    public void showFeedbackSuccessMessage(Activity activity) {
        showAlertDialog(activity, application.getString(R.string.feedback_send_success_head), application.getString(R.string.feedback_send_success_msg), application.getString(R.string.app_button_title_ok), null, v -> activity.onBackPressed(), null);
    }

    /**
     * The caller's listener runs when OK is tapped and receives a null View, as do all listeners
     * fired by showAlertDialog.
     */
    public void showMessage(Activity activity, String title, String message, View.OnClickListener onClickListener) {
        AlertDialogHelper.getInstance().showAlertDialog(activity, title, message, application.getString(R.string.app_button_title_ok), null, onClickListener, null);
    }

    public void showErrorMessageAndCloseApp(Activity activity, String message) {
        showAlertDialog(activity, application.getString(R.string.error_), message, application.getString(R.string.app_button_title_close), null, v -> activity.onBackPressed(), null, v -> activity.onBackPressed());
    }

    /**
     * Fills the expiry format resource with an amount, a unit word and the app name. For
     * daysRemaining 3 the amount is the integer 3 with "days"; for 1 it is 1 with "day"; for 0 or
     * below it is the less-than-a-day string with "day".
     */
    public void showAuthenticateWillExpireAlert(Activity activity, final int daysRemaining) {

        Object timeLeft = application.getString(R.string.auth_less_than_aday);
        if (daysRemaining > 0) {
            timeLeft = daysRemaining;
        }

        // The unit word is a literal rather than a resource, so it stays English whatever the
        // locale.
        String days = "day";
        if (daysRemaining > 1) {
            days = "days";
        }

        String alertMsg = String.format(application.getString(R.string.auth_expiration_msg), timeLeft, days, application.getString(R.string.app_name));

        AlertDialogHelper.getInstance().showAlertDialog(activity, application.getString(R.string.app_name), alertMsg, application.getString(R.string.app_button_title_ok), null, null, null);
    }

    public void showAlertDialog(Activity activity, String title, String message, String positiveBtnTitle, String negativeBtnTitle, View.OnClickListener positiveClickListener, View.OnClickListener neutralClickListener) {
        showAlertDialog(activity, title, message, positiveBtnTitle, negativeBtnTitle, positiveClickListener, neutralClickListener, null);
    }

    /**
     * Everything runs inside runOnUiThread, so this may be called from any thread, and the dialog
     * appears only once the UI thread runs the posted work. The default action calls
     * positiveClickListener when it is set. The cancel-style action is added only when
     * negativeBtnTitle is non-null and calls neutralClickListener.
     */
    public void showAlertDialog(Activity activity, String title, String message, String positiveBtnTitle, String negativeBtnTitle, View.OnClickListener positiveClickListener, View.OnClickListener neutralClickListener, View.OnClickListener negativeClickListener) {

        activity.runOnUiThread(()-> {
            FMSAlertController alertController = new FMSAlertController(activity, title, message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            alertController.addAction(new FMSAlertAction(positiveBtnTitle, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> {
                if (positiveClickListener != null)
                    positiveClickListener.onClick(null);
            }));
            if (negativeBtnTitle != null) {
                alertController.addAction(new FMSAlertAction(negativeBtnTitle, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, action -> {
                    if (neutralClickListener != null)
                        neutralClickListener.onClick(null);
                }));
            }
            alertController.show();
        });
    }
}
