/*
 * Fragment for the institutional network login tab: onCreateView inflates the layout, and
 * onViewCreated binds the content and error panels, the web view and two note texts, then wires
 * both the connect and try-again buttons to btnConnect. btnConnect checks connectivity through
 * DateUtils; on success it calls show on pd and starts a background thread that gets the host
 * MCMainActivity plus a success and a failure callback, and on failure it swaps the content panel
 * for the error panel. The view fields set in onViewCreated are read later by btnConnect and
 * onDestroy, so those run only after the view exists.
 */
package com.zalnolin.dmx;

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
import androidx.room.QueryInterceptorDatabaseLambda1;
import androidx.work.impl.WorkerWrapperLambda0;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.google.android.gms.tasks.zzr;

import io.sentry.DateUtils;
import io.sentry.HubLambda2;

/**
 * Institutional network login tab fragment
 */
public class DMPApigeeNetworkLoginTabFragment extends Fragment {
    // Class variables
    public LinearLayout ll_main;
    public RelativeLayout rl_error;
    public WebView webView;
    public zzr pd;

    /**
     * Constructor
     */
    public DMPApigeeNetworkLoginTabFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View rootView = inflater.inflate(R.layout.fragment_login_auth0_network_tab, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // pd is assigned only in onViewCreated, so it stays null if the view was never created.
        if (pd != null ){
            pd.hide();
        }
        webView.stopLoading();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ll_main = (LinearLayout)view.findViewById(R.id.ll_institutional_network_tab_main_content);
        rl_error = (RelativeLayout)view.findViewById(R.id.rl_institutional_network_tab_error_msg);

        TextView textViewNote = (TextView)view.findViewById(R.id.tv_note_institutional_network_tab);
        webView = (WebView)view.findViewById(R.id.wv_ip_authen);
        TextView textViewTryAgainNote = (TextView)view.findViewById(R.id.tv_note__try_again_institutional_network_tab);

        view.findViewById(R.id.btn_institutional_network_tab_connect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnConnect();
            }
        });

        view.findViewById(R.id.btn_institutional_network_tab_try_again).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnConnect();
            }
        });

        // The fragment instance can outlive its view, so an existing pd is reused when the view is
        // created again instead of being replaced.
        if (pd == null) {
            pd = new zzr(getActivity());
        }

        // Both notes use the same string resource, parsed as HTML so that markup in the resource
        // shows as styled text.
        textViewNote.setText(Html.fromHtml(getString(R.string.tv_note_network)));
        textViewTryAgainNote.setText(Html.fromHtml(getString(R.string.tv_note_network)));
    }

    public final void btnConnect() {
        // Proceeds only when isMobileDataConnected is false and isWiFiConnected is true; for
        // example, Wi-Fi alone starts a login, while mobile data, with or without Wi-Fi, shows the
        // error panel.
        if (!DateUtils.isMobileDataConnected() && DateUtils.isWiFiConnected()) {
            pd.show();
            // getActivity returns null once the fragment is detached, and the cast assumes the
            // host is an MCMainActivity.
            MCMainActivity activity = (MCMainActivity) getActivity();
            if (activity != null) {
                // Both callback objects are given this fragment, so the background work can report
                // back to it; the integer arguments are passed as they stand.
                WorkerWrapperLambda0 successCallback = new WorkerWrapperLambda0(this, 22, activity);
                HubLambda2 failureCallback = new HubLambda2(2, this);

                // Attempt the network login on a background thread
                if (DateUtils.isOnline()) {
                    FMSLog.i("MCMainActivity.attemptApigeeNetworkLogin");
                    // The login work runs on a new thread to keep it off the UI thread; if
                    // isOnline is false, no thread is started.
                    new Thread(new QueryInterceptorDatabaseLambda1(activity, successCallback, failureCallback, 9)).start();
                }
            }
        } else {
            // Hides the main content and shows the error panel in its place.
            ll_main.setVisibility(View.GONE);
            rl_error.setVisibility(View.VISIBLE);
        }
    }
}
