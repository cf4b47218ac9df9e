/*
 * Signs in from a launch URL. tryTokenLogin reads the activity's data URL: if the last path
 * segment is "pua", it only stores the cust query parameter as loginHint; for any other last
 * segment it hands the URL to makeSignIn. makeSignIn sends that segment to the server for
 * validation and reacts through a listener: on success it records telemetry and analytics, updates
 * the account and asks the activity to update its launch state; on failure it logs the error and
 * shows an alert. The progress dialog is shared: initProgressDialog must run first for makeSignIn
 * to show it, and the outcomes that dismiss it do so only while the activity is still alive.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.syvirex.dmp.DMPConfig;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.DMPValidateLoginTokenResponseListener;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.device.DeviceInfo;
import com.syvirex.dmp.net.DMPProtocol;
import com.syvirex.dmp.net.request.DMPValidateLoginTokenRequest;
import com.syvirex.dmp.net.response.DMPValidateLoginTokenResponse;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;

public class SYVIREXAuthenticationFragment extends DMPBaseAuthenticationFragment
{
    /**
     * Null until initProgressDialog runs; makeSignIn shows it only when it exists.
     */
    ProgressDialog pd;
    /**
     * These singletons are captured when the fragment is constructed.
     */
    DeviceInfo deviceInfo = DeviceInfo.getInstance();
    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
    DMPTelemetry telemetry = DMPTelemetry.getInstance();
    /**
     * Set only when launched with a URL whose last path segment is "pua"; otherwise it keeps its
     * previous value.
     */
    protected String loginHint;

    protected void tryTokenLogin()
    {
        DMPMainActivity activity = (DMPMainActivity) getActivity();

        if (activity != null)
        {
            // Locks the screen to portrait, following the sensor between normal and upside-down
            // portrait.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            // Null when the activity was not opened with a URL, in which case nothing happens.
            String dataString = activity.getIntent().getDataString();

            if (dataString != null)
            {
                FMSLog.i("DMPAuthenticationFragment.onCreateView(): we were launched with a url");

                Uri uri = Uri.parse(dataString);

                // For example, a path ending in pua with query cust=abc gives the segment "pua"
                // and a loginHint of "abc".
                String lastPathSegment = uri.getLastPathSegment();

                if (lastPathSegment != null)
                {
                    if (lastPathSegment.equals("pua"))
                    {
                        loginHint = uri.getQueryParameter("cust");
                    }
                    else
                    {
                        // Any other last segment is treated as a login token; the whole URL is
                        // passed on, and makeSignIn parses it again.
                        makeSignIn(dataString);
                    }
                }
            }
        }
    }

    public void makeSignIn(String url)
    {
        if (pd != null)
        {
            pd.show();
        }
        // The token is the URL's last path segment; it is null if the URL has no path.
        String lastPathSegment = Uri.parse(url).getLastPathSegment();

        // The request carries the token, the fixed type "access-link" and this device's ID.
        DMPValidateLoginTokenRequest validateRequest = new DMPValidateLoginTokenRequest(lastPathSegment,"access-link", deviceInfo.getDeviceID());

        DMPValidateLoginTokenResponseListener responseListener = new DMPValidateLoginTokenResponseListener()
        {
            @Override
            public void validateLoginTokenWasSuccessful(DMPValidateLoginTokenRequest request, DMPValidateLoginTokenResponse response)
            {
                DMPMainActivity activity = (DMPMainActivity) getActivity();

                // The response may arrive after the activity is gone, so nothing is updated in
                // that case.
                if (activity != null && activity.isDestroyed() == false)
                {
                    String auth0UrlString =  accountHelper.getAuth0AccessToken(); // retrieve it before updating authentication

                    FMSLog.i("DMPAuthenticationFragment.validateLoginTokenWasSuccessful");

                    // A response without an expiry is treated as a failure for analytics only: the
                    // dialog is dismissed, but no alert is shown and the login state does not
                    // change.
                    if (!TextUtils.isEmpty(response.authen_expires_on))
                    {
                        dismissProgressDialog();

                        // telemetry: log an authentication success event
                        telemetry.addTelemetryEntry("dm-auth-success", DMPConfig.authenticationStyleToString(0), "success");

                        // analytics: log a mobile authentication succeeded event
                        DMPMainActivity.logMobileAuthenticationSucceededEvent(auth0UrlString, response.access_token, null, "token");

                        // tell the account helper to update with the response from the server
                        accountHelper.updateAuthentication(response, "fmstoken");

                        // this should cause an update of the fragment that's currently onscreen, which should clean up the authentication fragment and put the main fragment onscreen
                        activity.runOnUiThread(() ->
                        {
                            FMSLog.i("DMPAuthenticationFragment.validateLoginTokenWasSuccessful: updating launch state");

                            activity.updateLaunchState();
                        });
                    }
                    else
                    {
                        dismissProgressDialog();

                        // analytics: log a mobile authentication failed event
                        DMPMainActivity.logMobileAuthenticationFailedEvent(auth0UrlString, "response.authen_expires_on was empty", "token");
                    }
                }
            }

            @Override
            public void validateLoginTokenDidFail(DMPValidateLoginTokenRequest request, FMSWebserviceCommonResponsePayload payload)
            {
                DMPMainActivity activity = (DMPMainActivity) getActivity();

                // analytics: log a mobile authentication failed event
                DMPMainActivity.logMobileAuthenticationFailedEvent(accountHelper.getAuth0AccessToken(),payload.error.description, "token");

                if (activity != null && activity.isDestroyed() == false)
                {
                    dismissProgressDialog();

                    // telemetry: log an authentication failure event
                    telemetry.addTelemetryEntry("dm-auth-failed", "signin", "Request failure, message: " + payload.error.description);

                    activity.runOnUiThread(() ->
                    {
                        FMSAlertController alert = new FMSAlertController(activity, activity.getString(R.string.error_), payload.error.description, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

                        // The OK action has no handler, so it only closes the alert.
                        alert.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null));

                        alert.show();
                    });
                }
            }
        };

        // Sending is asynchronous, and the result arrives through the listener above.
        DMPProtocol.sendValidateLoginTokenRequest(validateRequest, responseListener);
    }

    /**
     * Reuses an existing dialog and reapplies the settings on each call. The dialog spins
     * indefinitely and cannot be cancelled by the user.
     */
    protected void initProgressDialog()
    {
        // create the progress dialog if we need to
        if (pd == null) {
            pd = new ProgressDialog(getFragmentActivity());
        }

        // set up the progress dialog
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.dialog_authenticating));
        pd.setTitle(null);
    }

    protected void dismissProgressDialog()
    {
        // Dismisses only a dialog that is currently showing, so calling this when nothing is shown
        // does nothing.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }
}
