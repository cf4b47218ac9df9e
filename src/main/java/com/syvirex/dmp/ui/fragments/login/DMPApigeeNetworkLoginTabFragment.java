/*
 * Tab for signing in through the device's network connection. The connect and try-again buttons
 * both call btnConnect, which starts network authentication only when Wi‑Fi is connected and
 * mobile data is not; otherwise it swaps the main content for the error panel. startIpAuthen shows
 * a progress indicator and passes two callbacks to the main activity's network login: success
 * updates the launch state and records this tab as the last one used, and failure shows an
 * expired-access or generic alert. The progress indicator is created once in onViewCreated and
 * dismissed in onDestroy.
 */
package com.syvirex.dmp.ui.fragments.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPAuthenticationFragment;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;

public class DMPApigeeNetworkLoginTabFragment extends Fragment {

    /**
     * Created by initProgressDialog in onViewCreated; startIpAuthen and the alert methods expect
     * it to exist.
     */
    FMSActivityIndicator pd;

    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
    LinearLayout ll_main;
    TextView textViewNote;
    TextView textViewNoteTryAgain;
    RelativeLayout rl_error;
    WebView webView;
    DMPTelemetry telemetry = DMPTelemetry.getInstance();

    public DMPApigeeNetworkLoginTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_auth0_network_tab, container,false);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v, b);


        ll_main = v.findViewById(R.id.ll_institutional_network_tab_main_content);
        rl_error = v.findViewById(R.id.rl_institutional_network_tab_error_msg);
        textViewNote = (TextView) v.findViewById(R.id.tv_note_institutional_network_tab);
        webView = v.findViewById(R.id.wv_ip_authen);
        textViewNoteTryAgain =  v.findViewById(R.id.tv_note__try_again_institutional_network_tab);

        // Both buttons run the same check, so try-again simply repeats the connect attempt.
        v.findViewById(R.id.btn_institutional_network_tab_connect).setOnClickListener(view -> btnConnect());
        v.findViewById(R.id.btn_institutional_network_tab_try_again).setOnClickListener(view -> btnConnect());

        initProgressDialog();
        // Called once with the layout's WebView, after the indicator exists.
        setupWebView(webView);

        //sets up the html
        textViewNote.setText( Html.fromHtml( this.getString( R.string.tv_note_network )));
        textViewNoteTryAgain.setText( Html.fromHtml( this.getString(R.string.tv_note_network)));
    }

    public void btnConnect() {
        // Wi‑Fi on with mobile data off starts authentication; Wi‑Fi on with mobile data also on,
        // or no Wi‑Fi, shows the error panel instead.
        if (!FMSUtils.isMobileDataConnected() && FMSUtils.isWiFiConnected()) {
            startIpAuthen();
        } else {
            showTryAgainBtn();
        }
    }

    /**
     * Hook for subclasses; the base class leaves the WebView untouched.
     */
    protected void setupWebView(WebView webView) {
        // No setup by default; subclasses may override
    }


    protected void startIpAuthen() {

        // Shown before the login call, and hidden in both callbacks.
        pd.show();
        DMPMainActivity activity = (DMPMainActivity)getActivity();
        if (activity != null) {
            activity.attemptApigeeNetworkLogin(
                    () -> { // success
                        pd.hide();
                        activity.updateLaunchState();
                        // Remember the network tab as the last used authentication tab
                        FMSPreferences.setPreferenceString(
                                FMSPreferences.DEFAULT_PREFERENCES_NAME,
                                DMPAuthenticationFragment.kLastAuthenticationTabType,
                                DMPAuthenticationFragment.tabTypeToString(1)
                        );
                    },
                    expired -> { // failure
                        pd.hide();

                        // The expired flag chooses the missing-scopes alert; otherwise the generic
                        // sign-in error is shown.
                        if (expired) {
                            showExpiredErrorMessage();
                        } else {
                            showDefaultErrorMessage();
                        }
                    });
        }
    }

    protected void showExpiredErrorMessage() {

        final Activity activity = getActivity();

        if (activity != null) {
            // Posts to the UI thread, so the dismiss and the alert run there whichever thread
            // calls this method.
            activity.runOnUiThread(() -> {
                pd.dismiss();
                FMSAlertController alert = new FMSAlertController(
                        activity,
                        R.string.dmp_auth0_required_scopes_missing_title,
                        R.string.dmp_auth0_required_scopes_missing_message,
                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                alert.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null));
                alert.show();
            });
        }
    }

    protected void showDefaultErrorMessage() {

        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(() -> {
                pd.dismiss();
                FMSAlertController alert = new FMSAlertController(
                        activity,
                        R.string.auth0_error_title,
                        R.string.auth0_error_message,
                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                alert.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null));
                alert.show();
            });
        }
    }

    protected void showTryAgainBtn() {
        // Replaces the main content with the error panel; nothing in this class switches it back.
        ll_main.setVisibility(View.GONE);
        rl_error.setVisibility(View.VISIBLE);
    }


    /**********************
     *    HOUSEKEEPING    *
     **********************/
    protected void initProgressDialog() {
        // The null check lets repeated calls reuse one indicator.
        if (pd == null) {
            pd = new FMSActivityIndicator(getActivity());
        }
    }

    protected void dismissProgressDialog() {
        if (pd != null) {
            pd.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        dismissProgressDialog();
        // Stops any page still loading in the WebView before teardown.
        webView.stopLoading();

        super.onDestroy();
    }

}
