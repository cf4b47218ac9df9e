/*
 * Sign-in tab that starts web authentication through the main activity with a "login" action and a
 * map of parameters. The plain, ACP and CMA buttons send an optional login hint, while the
 * OpenAthens button sends a fixed hint, connection and acr value. The ACP, CMA and OpenAthens
 * buttons are shown only when their resource flags are true. A login hint from the fragment
 * arguments, or from a launch link whose last path segment is "pua", starts sign-in automatically
 * in onResume, once.
 */
package com.syvirex.dmp.ui.fragments.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.ui.FMSButton;

import java.util.HashMap;

public class DMPAuth0SignInTabFragment extends Fragment {

    TextView textViewNote;
    /**
     * Pending hint consumed by onResume; set from the arguments or from a launch link.
     */
    private String loginHint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_auth0_tab, container,false);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v, b);

        textViewNote = (TextView) v.findViewById(R.id.tv_note_auth0_tab);

        v.findViewById(R.id.btn_login_auth0_tab_connectionless).setOnClickListener(view -> {
            // An empty hint adds no login_hint entry, so this starts sign-in without parameters.
            this.auth0WebAuth("");
        });

        v.findViewById(R.id.btn_acp_auth0_tab).setOnClickListener(view -> {
            this.auth0WebAuth("acp");
        });

        v.findViewById(R.id.btn_cma_auth0_tab).setOnClickListener(view -> {
            this.auth0WebAuth("cma");
        });

        // OpenAthens sign-in sends a hint from resources, connection "dispatcher" and acr_values
        // "shib".
        v.findViewById(R.id.btn_openathens_auth0_tab).setOnClickListener(view -> {

            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put(
                "login_hint",
                getString(R.string.dmp_openathens_login_hint)
            );

            parameters.put(
                "connection",
                "dispatcher"
            );

            parameters.put(
                "acr_values",
                "shib"
            );

            this.auth0WebAuth(parameters);
        });

        //sets up the html
        textViewNote.setText( Html.fromHtml( this.getString( R.string.tv_note_auth0 )));

        Bundle arguments = getArguments();
        if(arguments != null) {
            // Only stored here; the automatic sign-in happens in onResume.
            loginHint = arguments.getString("login_hint", null);
        }

        if(getResources().getBoolean(R.bool.dmp_auth0_sign_in_show_acp)) {
            FMSButton button = (FMSButton) v.findViewById(R.id.btn_acp_auth0_tab);
            if(button != null) {
                button.setVisibility(View.VISIBLE);
            }
        }

        if(getResources().getBoolean(R.bool.dmp_auth0_sign_in_show_cma)) {
            FMSButton button = (FMSButton) v.findViewById(R.id.btn_cma_auth0_tab);
            if(button != null) {
                button.setVisibility(View.VISIBLE);
            }
        }

        if(getResources().getBoolean(R.bool.dmp_auth0_sign_in_show_openathens)) {
            FMSButton button = (FMSButton) v.findViewById(R.id.btn_openathens_auth0_tab);
            if(button != null) {
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    private void auth0WebAuth(HashMap<String, Object> parameters) {
        DMPMainActivity activity = (DMPMainActivity)getActivity();
        if (activity != null) {
            // Always passes null as the first argument and "login" as the action.
            activity.auth0WebAuth(null, "login", parameters);
        }
    }

    private void auth0WebAuth(String loginHint) {
        HashMap<String, Object> parameters = new HashMap<>();
        // A null or empty hint is left out; for example "acp" gives a map holding only login_hint
        // set to "acp".
        if(!TextUtils.isEmpty(loginHint)) {
            parameters.put("login_hint", loginHint);
        }
        auth0WebAuth(parameters);
    }

    @Override
    public void onResume() {
        super.onResume();
        DMPMainActivity activity = (DMPMainActivity)getActivity();
        if(activity != null) {
            Intent intent = activity.getIntent();
            Uri data = intent.getData();
            if(data != null) {
                String dataString = data.getLastPathSegment();
                // A link such as one ending in /pua?cust=abc sets the hint to "abc"; a link
                // without cust sets it to null, so no sign-in starts.
                if (dataString != null && dataString.equals("pua")) {
                    String customerID = data.getQueryParameter("cust");
                    loginHint = customerID;
                    // Clears the intent data so later resumes do not read the same link again.
                    intent.setData(null);
                }
            }
        }

        if(!TextUtils.isEmpty(loginHint)) {
            String hint = loginHint;
            // Cleared before the call, so the sign-in starts only once even if the fragment
            // resumes again.
            loginHint = null;
            auth0WebAuth(hint);
        }
    }
}
