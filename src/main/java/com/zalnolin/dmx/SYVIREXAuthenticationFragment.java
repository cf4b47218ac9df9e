/*
 * Drives the sign-in screen. It inflates the login layout and wires buttons that each start an
 * Auth0 web login through the hosting MCMainActivity, each with a different option map. It also
 * reacts to the URL the activity was launched with. A launch URL whose last path segment is "pua"
 * supplies a login hint from its "cust" query parameter, and any other last segment is sent as a
 * login token for validation. The loginHint field is shared state: onViewCreated fills it, and
 * onResume, which the fragment lifecycle runs afterwards, uses it to start a hinted login and then
 * clears it.
 */
package com.zalnolin.dmx;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuHostHelper;

import com.amplitude.api.AmplitudeClient$$ExternalSyntheticLambda0;
import com.amplitude.api.MiddlewareRunner;
import com.auth0.android.Auth0;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.moblcontent.MCValidateLoginTokenResponseListener;
import com.zalnolin.moblcontent.net.MCProtocol;
import com.zalnolin.moblcontent.net.request.MCValidateLoginTokenRequest;
import com.zalnolin.moblcontent.net.response.MCValidateLoginTokenResponse;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.MCMainActivity$$ExternalSyntheticLambda7;
import com.zalnolin.moblcontent.ui.fragments.MCAuthenticationFragment;
import com.google.firebase.messaging.Store;

import io.sentry.hints.SessionStartHint;

import java.util.HashMap;

/**
 * Each override calls the MCAuthenticationFragment version first, then adds this screen's
 * behavior.
 */
public class SYVIREXAuthenticationFragment extends MCAuthenticationFragment {

    /**
     * Note under the sign-in buttons. Its text depends on whether an SSO connection is stored.
     */
    public TextView textViewNote;
    /**
     * Pending hint for a hinted web login. onResume uses any non-empty value and then resets it to
     * null.
     */
    public String loginHint;
    /**
     * Indeterminate, non-cancelable dialog for token validation. onViewCreated creates it if it is
     * still null and reuses it across view recreation.
     */
    public ProgressDialog pd;
    public View statusBarPadding;
    /**
     * Supplies the device ID sent with token validation requests.
     */
    public final MiddlewareRunner deviceInfo = MiddlewareRunner.getInstance$1();
    /**
     * Receives the validated token response and supplies the domain URL logged with authentication
     * events.
     */
    public final Auth0 accountHelper = Auth0.getInstance();
    /**
     * Records the success and failure telemetry entries for token sign-in.
     */
    public final SessionStartHint telemetry = SessionStartHint.getInstance();
    /**
     * Gives the stored "SSOConnection" value. A non-empty value hides Guest Access.
     */
    public final MenuHostHelper ssoConnectionPref;

    {
        // Binds ssoConnectionPref to the "SSOConnection" key of the shared Store's backing store,
        // the same key onViewCreated reads directly for the connection option.
        Store store = Store.getInstance();
        ssoConnectionPref = new MenuHostHelper(store.store, "SSOConnection", null, 23);
    }

    // region Overrides
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The parent's returned view is discarded, and only the inflated login layout is used.
        super.onCreateView(inflater, container, savedInstanceState);

        FMSLog.i("SYVIREXAuthenticationFragment.onCreateView()");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_login_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checks the launch intent on each resume. Clearing its data after a "pua" match stops
        // the same link from setting the hint again, both on later resumes and in a recreated
        // view.
        MCMainActivity activity = (MCMainActivity) getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            Uri launchUri = intent.getData();
            if (launchUri != null) {
                String lastPathSegment = launchUri.getLastPathSegment();
                if (lastPathSegment != null) {
                    if (lastPathSegment.equals("pua")) {
                        loginHint = launchUri.getQueryParameter("cust");
                        intent.setData(null);
                    }
                }
            }
        }

        // Example: a link ending in /pua?cust=abc leaves loginHint as "abc", so this starts a
        // "login" web auth with login_hint=abc. The reset to null runs even without an activity,
        // so the hint is used at most once.
        if (!TextUtils.isEmpty(loginHint)) {
            HashMap<String, String> authOptions = new HashMap<>();
            authOptions.put("login_hint", loginHint);
            MCMainActivity mainActivity = (MCMainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.auth0WebAuth("login", authOptions);
            }
            loginHint = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Guest Access button
        if (TextUtils.isEmpty(ssoConnectionPref.get_2())) {

            // Only reached when no SSO connection is stored.
            FMSButton btnGuestAccess = view.findViewById(R.id.btn_guest_access);

            btnGuestAccess.setOnClickListener(new DMXDynaAIHistoryView$1(this, 6));
        } else { // An SSO connection is set, don't show Guest Access
            // Hides the whole Guest Access container, not just the button.
            view.findViewById(R.id.ll_guest_access).setVisibility(View.GONE);
        }

        statusBarPadding = view.findViewById(R.id.statusBarPadding);
        ImageView dmpLogo = view.findViewById(R.id.dmpLogo);

        MCMainActivity activity = (MCMainActivity)getActivity();
        if (activity != null) {
            // The scheme and host of the launch URL are not checked. Only its last path segment
            // selects the action.
            String uriString = activity.getIntent().getDataString();

            if (uriString != null) {
                FMSLog.i("SYVIREXAuthenticationFragment.onCreateView(): we were launched with a url");

                Uri launchUri = Uri.parse(uriString);
                String lastPathSegment = launchUri.getLastPathSegment();

                if (lastPathSegment != null) {
                    if (lastPathSegment.equals("pua")) {

                        // Only recorded here. onResume starts the hinted login.
                        loginHint = launchUri.getQueryParameter("cust");

                    } else {

                        // Shows the dialog only when an earlier view creation already built it. On
                        // a first creation pd is still null at this point.
                        if (pd != null) {
                            pd.show();
                        }

                        Uri parsedUri = Uri.parse(uriString);
                        // Any last segment other than "pua" is taken as the token. For example,
                        // .../link/abc123 sends "abc123".
                        String longLivedToken = parsedUri.getLastPathSegment();
                        String deviceId = deviceInfo.getDeviceID();
                        String productIdentifier = "access-link";

                        // The request carries the token, the fixed product identifier
                        // "access-link" and this device's ID.
                        MCValidateLoginTokenRequest request = new MCValidateLoginTokenRequest(longLivedToken, productIdentifier, deviceId);

                        MCProtocol.sendValidateLoginTokenRequest(request, new MCValidateLoginTokenResponseListener() {
                            @Override
                            public void validateLoginTokenWasSuccessful(MCValidateLoginTokenResponse response) {
                                MCMainActivity activity = (MCMainActivity) getActivity();
                                // The reply can arrive after the screen is gone, so it is ignored
                                // unless the activity still exists and is not destroyed.
                                if ((activity != null) && (!activity.isDestroyed())) {
                                    String organizationUrl = ((MenuHostHelper) accountHelper.domainUrl).get_2();
                                    FMSLog.i("SYVIREXAuthenticationFragment.validateLoginTokenWasSuccessful");

                                    // A non-empty authen_expires_on is the success test. An empty
                                    // one dismisses the dialog and logs a failed event, with no
                                    // telemetry entry and no update to the stored authentication.
                                    if (!TextUtils.isEmpty(response.authen_expires_on)) {
                                        if (pd != null && pd.isShowing()) {
                                            pd.dismiss();
                                        }
                                        // Order on success: telemetry, a succeeded event with the
                                        // access token and method "token", an update of the stored
                                        // authentication, and then the activity's follow-up on the
                                        // UI thread.
                                        telemetry.addTelemetryEntry("dm-auth-success", "accessLink", "success");
                                        MCMainActivity.logMobileAuthenticationSucceededEvent(organizationUrl, response.access_token, null, "token");
                                        accountHelper.updateAuthentication(response);
                                        activity.runOnUiThread(new MCMainActivity$$ExternalSyntheticLambda7(activity, 1));
                                    } else {
                                        if (pd != null && pd.isShowing()) {
                                            pd.dismiss();
                                        }
                                        MCMainActivity.logMobileAuthenticationFailedEvent(organizationUrl, "response.authen_expires_on was empty", "token");
                                    }
                                }
                            }

                            @Override
                            public void validateLoginTokenDidFail(FMSWebserviceCommonResponsePayload responsePayload) {

                                MCMainActivity activity = (MCMainActivity) getActivity();

                                // The failure event is logged before the activity check, so it is
                                // recorded even when the screen is gone.
                                String organizationUrl = ((MenuHostHelper) accountHelper.domainUrl).get_2();
                                MCMainActivity.logMobileAuthenticationFailedEvent(organizationUrl, responsePayload.error.description, "token");

                                if ((activity != null) && (!activity.isDestroyed())) {
                                    if ((pd != null) && (pd.isShowing())) {
                                        pd.dismiss();
                                    }

                                    telemetry.addTelemetryEntry("dm-auth-failed", "signin", "Request failure, message: " + responsePayload.error.description);

                                    // The follow-up built from this listener, the activity and the
                                    // failure payload runs on the UI thread.
                                    activity.runOnUiThread(new AmplitudeClient$$ExternalSyntheticLambda0(this, activity, responsePayload, 9));
                                }
                            }

                        });
                    }
                }
            }
        }

        if (pd == null) {
            pd = new ProgressDialog(getFragmentActivity());
        }
        // Indeterminate and non-cancelable, so the user cannot dismiss it while validation runs. A
        // null title leaves only the authenticating message.
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.dialog_authenticating));
        pd.setTitle(null);

        textViewNote = view.findViewById(R.id.tv_note_auth0_tab);

        // Read once per view creation and captured by the click handler, so a connection stored
        // later takes effect only when the view is recreated.
        final String connection = Store.getInstance().store.getString("SSOConnection", "");

        view.findViewById(R.id.btn_login_auth0_tab_connectionless).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any pending hint so a later resume does not start a second, hinted login.
                loginHint = null;
                HashMap<String, String> authOptions = new HashMap<>();
                // With no stored connection the login starts with an empty options map.
                if (!TextUtils.isEmpty(connection)) {
                    authOptions.put("connection", connection);
                }
                MCMainActivity activity = (MCMainActivity) getActivity();
                if (activity != null) {
                    activity.auth0WebAuth("login", authOptions);
                }
            }
        });

        // With a stored SSO connection only the work-account note is shown. Otherwise the
        // ACP and OpenAthens buttons are wired up and shown when enabled.
        if (!TextUtils.isEmpty(connection)) {
            textViewNote.setText(R.string.sign_in_with_your_work_account);
        } else {

            view.findViewById(R.id.btn_acp_auth0_tab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACP login always passes connection "acp".
                    String acpConnection = "acp";
                    HashMap<String, String> authOptions = new HashMap<>();
                    if (!TextUtils.isEmpty(acpConnection)) {
                        authOptions.put("connection", acpConnection);
                    }
                    MCMainActivity activity = (MCMainActivity) getActivity();
                    if (activity != null) {
                        activity.auth0WebAuth("login", authOptions);
                    }
                }
            });

            view.findViewById(R.id.btn_openathens_auth0_tab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> authOptions = new HashMap<>();
                    // This local shadows the field, so the pending hint is left unchanged.
                    // OpenAthens login sends login_hint from this string, connection "dispatcher"
                    // and acr_values "shib".
                    String loginHint = getString(R.string.dmp_openathens_login_hint);
                    authOptions.put("login_hint", loginHint);
                    String connection = "dispatcher";
                    authOptions.put("connection", connection);
                    String acrValues = "shib";
                    authOptions.put("acr_values", acrValues);

                    MCMainActivity activity = (MCMainActivity) getActivity();
                    if (activity != null) {
                        activity.auth0WebAuth("login", authOptions);
                    }
                }
            });

            // The note string holds HTML markup and is rendered through Html.fromHtml.
            String textToShow = getString(R.string.tv_note_auth0);
            textViewNote.setText(Html.fromHtml(textToShow));

            // When arguments exist, their "login_hint" replaces the field. Without that key the
            // field becomes null, which drops a hint taken from a "pua" link above.
            Bundle arguments = getArguments();
            if (arguments != null) {
                loginHint = arguments.getString("login_hint", null);
            }

            // Each extra button becomes visible only when its resource flag is true. The null
            // checks cover layouts that lack the button.
            if (getResources().getBoolean(R.bool.dmp_auth0_sign_in_show_acp)) {
                FMSButton btnAcp = view.findViewById(R.id.btn_acp_auth0_tab);
                if (btnAcp != null) {
                    btnAcp.setVisibility(View.VISIBLE);
                }
            }
            if (getResources().getBoolean(R.bool.dmp_auth0_sign_in_show_openathens)) {
                FMSButton btnOpenAthens = view.findViewById(R.id.btn_openathens_auth0_tab);
                if (btnOpenAthens != null) {
                    btnOpenAthens.setVisibility(View.VISIBLE);
                }
            }
        }

        Resources resources = getResources();

        // In fullscreen builds a padding view takes the system status bar's height, so the content
        // starts below the bar.
        if (resources.getBoolean(R.bool.fms_fullscreen_app)) {
            statusBarPadding.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams layoutParams = statusBarPadding.getLayoutParams();

            // Looks up the platform's "status_bar_height" dimension by name. Its size is read in
            // pixels, the unit the layout params expect.
            int status_bar_height_id = resources.getIdentifier("status_bar_height", "dimen", "android");
            int status_bar_height = resources.getDimensionPixelSize(status_bar_height_id);
            layoutParams.height = status_bar_height;

            statusBarPadding.setLayoutParams(layoutParams);
        }
    }
    // endregion
}
