package com.syvirex.dmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.ui.fragments.DMPAuthenticationFragment;
import com.zalnolin.fmslib.ui.FMSFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DMPSignInRefusedTest {

    // the replacement server refuses every sign-in (README: Start)
    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void refusedInstitutionalNetworkSignInKeepsTheLoginScreenAndShowsTheAppsMessage() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launch(DMPAuthenticationFragment.class);

        View connect = activity.getWindow().getDecorView().findViewById(R.id.btn_institutional_network_tab_connect);
        assertNotNull("the network tab's connect button", connect);
        connect.performClick();

        AlertDialog alert = waitForAlert(activity.getString(R.string.auth0_error_title));
        assertEquals(activity.getString(R.string.auth0_error_message), String.valueOf(shadowOf(alert).getMessage()));
        assertTrue(activity.getRootFragment() instanceof DMPAuthenticationFragment);
    }

    @Test
    public void refusedAccessLinkKeepsTheLoginScreenAndShowsTheRefusal() throws Exception {
        // an access link dmp://.../<token> opens the app, which validates the token (source access-link)
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dmp://signin/not-a-valid-token"));
        link.setClass(RuntimeEnvironment.getApplication(), DMPMainActivity.class);
        DMPMainActivity activity = DMPTestLauncher.launch(link, DMPAuthenticationFragment.class);

        AlertDialog alert = waitForAlert(activity.getString(R.string.error_));
        String message = String.valueOf(shadowOf(alert).getMessage());
        System.out.println("The access-link refusal says: " + message);
        assertTrue(message.length() > 0 && !"null".equals(message));
        assertTrue(activity.getRootFragment() instanceof DMPAuthenticationFragment);
    }

    private static AlertDialog waitForAlert(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest.isShowing() && title.equals(String.valueOf(shadowOf(latest).getTitle()))) {
                return latest;
            }
        }
        throw new AssertionError("no alert titled: " + title);
    }
}
