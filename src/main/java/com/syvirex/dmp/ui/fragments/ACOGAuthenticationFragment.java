/*
 * Login screen for ACOG members that opens either on top of another fragment or directly in
 * DMPMainActivity. The login button is enabled only while both fields are non-empty. On click it
 * posts the email and password as JSON to a URL from resources through FMSRestClient. The response
 * callback logs analytics and then either shows a failure alert on the UI thread or stores the
 * membership data and finishes. Guest access instead saves an expiry time in preferences and
 * finishes the same way. Finishing dismisses back to the presenting fragment or acts on the
 * activity, and fragment arguments can hide the guest-access link and the close button.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.acog.ACOGMember;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.net.FMSRestClient;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.util.Date;

import org.json.JSONObject;

/**
 * ACOG Authentication fragment. It can either be presented from another fragment or be added to a
 * DMPMainActivity directly
 */
public class ACOGAuthenticationFragment extends DMPBaseAuthenticationFragment {

    /**
     * Run after a successful login or guest access; it must be set before the user finishes, and
     * when it is null and there is no presenting fragment the activity's launch state is updated
     * instead.
     */
    private Runnable successRunnable;

    /**
     * Preference key whose value is the guest-access end time in epoch milliseconds, as written by
     * the guest-access action.
     */
    public static final String kPreferenceGuestAccessExpiry = "ACOGGuestAccessExpiry";
    /**
     * Argument keys read in onViewCreated; a missing key reads as false, so the link and the close
     * button stay visible.
     */
    public static final String kDisableGuestAccess = "disableGuestAccess";
    public static final String kDisableCancelButton = "disableCancelButton";
    /**
     * Preference key that is removed on each successful login and on guest access.
     */
    public static final String kForceAccountKeepAlive = "forceAccountKeepAlive";

    FMSTextView lookUpEmailTextView;
    FMSTextView forgotPasswordTextView;
    FMSTextView loginHelpTextView;
    FMSTextView requestNewVerificationEmailTextView;
    FMSTextView createFreeAccountTextView;
    FMSTextView guestAccessTextView;

    FMSEditText emailEditText;
    FMSEditText passwordEditText;

    FMSButton loginButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.acog_login_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emailEditText = (FMSEditText) view.findViewById(R.id.email);
        passwordEditText = (FMSEditText) view.findViewById(R.id.password);

        loginButton = (FMSButton) view.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Reads the fields when the button is clicked, not when the button was enabled.
                Editable email = emailEditText.getText();
                Editable password = passwordEditText.getText();
                final String emailString = email.toString();

                FMSAnalyticsManager.addEntry("acog_auth_login_attempted", "email_address", emailString);

                JSONObject loginJSONObject = new JSONObject();
                // A failure here is only logged, and the request is still sent with whatever
                // fields were put.
                try {
                    loginJSONObject.put("username", emailString);
                    loginJSONObject.put("password", password.toString());
                } catch (Exception e) {
                    FMSLog.e("JSON error", e);
                }

                final String url = getString(R.string.acog_authenticate_url);
                Request request = new Request.Builder()
                        .url(url)
                        .header("Accept", "application/json")
                        .addHeader("Content-Type", "application/json; charset=UTF-8")
                        .addHeader("CONNECTION", "keep-alive")
                        .addHeader("X-Accept", "application/json")
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), loginJSONObject.toString()))
                        .build();

                FMSRestClient client = new FMSRestClient();
                // notifyOfLoginFailure posts its alert to the UI thread, so failures can be
                // reported from whatever thread runs this callback.
                client.sendRequest(request, (Response response) -> {
                    try {
                        final String responseString;
                        // Try-with-resources closes the body once it has been read into a string.
                        try (ResponseBody body = response.body()) {
                            responseString = body.string();
                        }
                        FMSLog.v("login response: " + responseString);
                        JSONObject json = new JSONObject(responseString);

                        // A success value of 0 means the server rejected the login, and the
                        // server's reason text is logged and shown to the user.
                        if (json.getInt("success") == 0) {
                            JSONObject failure = new JSONObject();
                            failure.put("member_expired", false);
                            failure.put("reason", json.getString("reason"));
                            failure.put("email_address", emailString);

                            FMSAnalyticsManager.addEntry("acog_auth_login_failed", failure);

                            final String failureReason = json.getString("reason");
                            notifyOfLoginFailure(failureReason);
                        } else {
                            // Throws if the field is missing, which lands in the catch below and
                            // shows the generic error.
                            Boolean memberExpired = json.getBoolean("member_expired");

                            // An expired member counts as a failed login even though the server
                            // reported success.
                            if (memberExpired) {
                                JSONObject failure = new JSONObject();
                                failure.put("member_expired", memberExpired);
                                failure.put("email_address", emailString);

                                FMSAnalyticsManager.addEntry("acog_auth_login_failed", failure);

                                final String failureReason = "This ACOG member account has expired";
                                notifyOfLoginFailure(failureReason);
                            } else {
                                FMSAnalyticsManager.addEntry("acog_auth_login_succeeded", "email_address", emailString);
                                // Membership data is stored and the keep-alive flag is cleared
                                // before the screen finishes.
                                ACOGMember.member().updateMembershipInformation(emailString, json);
                                FMSPreferences.removePreference(FMSPreferences.DEFAULT_PREFERENCES_NAME, ACOGAuthenticationFragment.kForceAccountKeepAlive);
                                dismissOrUpdateLaunchState();
                            }
                        }
                    } catch (Exception e) {
                        FMSAnalyticsManager.addEntry("acog_auth_login_error", "email_address", emailString);
                        final String failureReason = "An error occurred";
                        notifyOfLoginFailure(failureReason);
                    }
                });
            }
        });
        // Starts disabled; only the shared TextWatcher below enables it.
        loginButton.setEnabled(false);   // May not login until the fields are filled in

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable email = emailEditText.getText();
                Editable password = passwordEditText.getText();

                // Enable the login button only after everything is filled in
                // Username and password should not have whitespace trimmed automatically.
                loginButton.setEnabled(!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing
            }
        };
        // One watcher serves both fields, so an edit in either one checks both again.
        emailEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);

        lookUpEmailTextView = (FMSTextView) view.findViewById(R.id.lookUpEmailTextView);
        lookUpEmailTextView.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // getActivity can be null once the fragment is detached, and then the click does
                // nothing.
                DMPMainActivity activity = (DMPMainActivity) getActivity();
                if (activity != null) {
                    activity.showWebBrowser(Uri.parse(activity.getString(R.string.acog_login_look_up_email_url)));
                }
            }
        });

        forgotPasswordTextView = (FMSTextView) view.findViewById(R.id.forgotPasswordTextView);
        forgotPasswordTextView.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                DMPMainActivity activity = (DMPMainActivity) getActivity();
                if (activity != null) {
                    activity.showWebBrowser(Uri.parse(activity.getString(R.string.acog_login_reset_password_url)));
                }
            }
        });

        loginHelpTextView = (FMSTextView) view.findViewById(R.id.loginHelpTextView);
        loginHelpTextView.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                DMPMainActivity activity = (DMPMainActivity) getActivity();
                if (activity != null) {
                    activity.showWebBrowser(Uri.parse(activity.getString(R.string.acog_login_help_url)));
                }
            }
        });

        requestNewVerificationEmailTextView = (FMSTextView) view.findViewById(R.id.requestNewVerificationEmailTextView);
        requestNewVerificationEmailTextView.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                DMPMainActivity activity = (DMPMainActivity) getActivity();
                if (activity != null) {
                    activity.showWebBrowser(Uri.parse(activity.getString(R.string.acog_request_new_verification_email_url)));
                }
            }
        });

        createFreeAccountTextView = (FMSTextView) view.findViewById(R.id.createFreeAccountTextView);
        createFreeAccountTextView.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                ACOGCreateAccountFragment nextFragment = new ACOGCreateAccountFragment();
                present(nextFragment, true, null);
            }
        });

        guestAccessTextView = (FMSTextView) view.findViewById(R.id.guestAccessTextView);
        guestAccessTextView.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Captured so the alert action can read resources from the same activity later.
                final Activity activity = getActivity();
                FMSAlertController alertController = new FMSAlertController(activity, R.string.acog_login_guest_access_alert_title, R.string.acog_login_guest_access_alert_message,
                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                alertController.addAction(new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
                alertController.addAction(new FMSAlertAction(R.string.acog_login_guest_access_alert_continue, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, (FMSAlertAction action) -> {
                    final Date now = new Date();
                    // The integer resource is in seconds and is turned into milliseconds; a value
                    // of 3600 would give now plus 3,600,000 ms.
                    final long guestDuration = 1000L * activity.getResources().getInteger(R.integer.acog_login_guest_access_seconds);
                    final long nextDate = now.getTime() + guestDuration;

                    // Saves an absolute time, not a duration, so the expiry holds across restarts.
                    FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, ACOGAuthenticationFragment.kPreferenceGuestAccessExpiry, nextDate);
                    FMSPreferences.removePreference(FMSPreferences.DEFAULT_PREFERENCES_NAME, ACOGAuthenticationFragment.kForceAccountKeepAlive);
                    dismissOrUpdateLaunchState();
                }));
                alertController.show();
            }
        });

        final Bundle args = getArguments();
        final boolean disableGuestAccess = args.getBoolean(ACOGAuthenticationFragment.kDisableGuestAccess);
        final boolean disableCancelButton = args.getBoolean(ACOGAuthenticationFragment.kDisableCancelButton);

        if (disableGuestAccess) {
            guestAccessTextView.setVisibility(View.GONE);
        }

        ImageView closeButton = (ImageView) view.findViewById(R.id.closeButton);

        // When disabled the button is hidden and gets no click listener.
        if (disableCancelButton) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    dismiss(true, null);
                }
            });
        }
    }

    /**
     * With a presenting fragment the runnable goes to dismiss. Without one, the activity is acted
     * on only if it is a DMPMainActivity, and the runnable replaces updateLaunchState rather than
     * adding to it.
     */
    private void dismissOrUpdateLaunchState() {
        if (presentingFragment != null) {
            dismiss(true, successRunnable);
        } else {
            final FragmentActivity activity = getActivity();
            if (activity instanceof DMPMainActivity) {
                DMPMainActivity dmpActivity = (DMPMainActivity) activity;

                if (successRunnable != null) {
                    successRunnable.run();
                } else {
                    dmpActivity.updateLaunchState();
                }
            }
        }
    }

    /**
     * Shows nothing if the fragment is no longer attached to an activity.
     */
    private void notifyOfLoginFailure(final String errorMessage) {
        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(() -> {
                FMSAlertController alertController = new FMSAlertController(activity, "Authentication Failed", errorMessage,
                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                alertController.addAction(new FMSAlertAction(android.R.string.ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
                alertController.show();
            });
        }
    }

    /**
     * Must be called before login or guest access finishes to take effect.
     */
    public void setSuccessRunnable(Runnable successRunnable) {
        this.successRunnable = successRunnable;
    }
}
