/*
 * Shows the token sign-in screen. It inflates its own layout, wires a button that opens the
 * token-request page from resources in a Custom Tab tinted with the primary color, and then tries
 * a token login through the inherited tryTokenLogin.
 */
package com.syvirex.dmp.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSLog;

public class NRCAuthenticationFragment extends SYVIREXAuthenticationFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FMSLog.i("NRCAuthenticationFragment.onCreateView()");

        return inflater.inflate(R.layout.fragment_nrc_authenticate, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnDynamedAccess = view.findViewById(R.id.btn_dynamed_access);
        btnDynamedAccess.setOnClickListener(buttonView -> {
            // The tap is ignored if the fragment is no longer attached.
            DMPMainActivity activity = (DMPMainActivity) getFragmentActivity();
            if (activity != null) {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(getResources().getColor(R.color.dmpPrimaryColor));
                builder.build().launchUrl(activity, Uri.parse(getString(R.string.dmp_get_a_token_url)));
            }
        });

        // Runs each time the view is created, after the button is wired.
        tryTokenLogin();
    }
}
